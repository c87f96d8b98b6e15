package com.ralnovio.seabattleworld.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.network.ServerClient;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * helper class for downloading profile picture from the server.
 */
public class ProfilePictureLoader {

	private static final String TAG = "ProfilePictureDownload";
	public static final String JPG_EXTENSION = ".jpg";
	/**
	 * Both cached images and the download gate use this age limit in hours.
	 */
	private static final double STALE_HOURS = 12;
	private final Context context;
	private ProfileLoadListener listener = null;
	private final HashMap<String, Long> requestTimes = new HashMap<String, Long>();
	private final ArrayList<String> pendingUrls = new ArrayList<String>();
	protected boolean downloading = false;
	private long lastDownloadTime = 0;
	private boolean encryptionEnabled = true;

	/**
	 * Constructor with listener and context
	 *
	 * @param context the context
	 * @param listener the listener
	 */
	public ProfilePictureLoader(final Context context, final ProfileLoadListener listener) {
		this.context = context;
		this.listener = listener;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// If the preference was never set, encryption is on.
		encryptionEnabled = pref.getBoolean("enable_encryption", true);
	}

	/**
	 * Constructor with context.
	 *
	 * @param context the context
	 */
	public ProfilePictureLoader(final Context context) {
		this.context = context;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		encryptionEnabled = pref.getBoolean("enable_encryption", true);
	}

	/**
	 * Profile load listener.
	 */
	public interface ProfileLoadListener {

		/**
		 * On success.
		 *
		 * @param userId the user id
		 */
		void onSuccess(String userId);

		/**
		 * On failure.
		 *
		 * @param userId the user id
		 */
		void onFailure(String userId);
	}

	/**
	 * Download task to download the images in the background, and notify the listener after each saved download.
	 */
	private static class DownloadTask extends AsyncTask<String, String, String> {

		/**
		 * Weak, so a pending task does not keep the loader alive. If the loader has been
		 * collected, the task does nothing.
		 */
		private final WeakReference<ProfilePictureLoader> loaderRef;

		/**
		 * Constructor with loader
		 *
		 * @param loader the loader
		 */
		public DownloadTask(ProfilePictureLoader loader) {
			loaderRef = new WeakReference<ProfilePictureLoader>(loader);
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... arg0) {
			ProfilePictureLoader loader = this.loaderRef.get();

			if (loader == null) {
				return null;
			}

			if (AppConstants.debugEnabled) {
				Log.d(TAG, "Start Load images in background");
			}

			// This keeps taking ids until the queue is empty, including ids queued while the task
			// runs.
			while (true) {
				String url;
				synchronized (loader) {
					if (loader.pendingUrls.size() == 0) {
						// Cleared under the same lock as the empty check, so an id queued meanwhile
						// is either taken by this run or starts a new one.
						loader.downloading = false;
						break;
					}
					url = loader.pendingUrls.remove(0);
				}
				Bitmap result = ServerClient.getInstance().loadAccountPicture(url, loader.encryptionEnabled);

				synchronized (loader) {
					loader.requestTimes.remove(url);
					// Every id in a run is stamped with the run's start time, not its own finish time.
					// Later age checks count from that start.
					loader.requestTimes.put(url, loader.lastDownloadTime);
				}

				if (result != null) {
					if (AppConstants.debugEnabled) {
						Log.d(TAG, "Server image found");
					}
					// The listener hears only about images that were downloaded and saved; other
					// outcomes notify nobody.
					if (BitmapCache.getInstance().saveBitmap(loader.context, AppUtils.getPictureCacheKey(url), result)) {
						loader.notifyListenerSuccess(url);
					}
				}
			}

			// Cleared in the loop as well as in onPostExecute, so a loader that is still reachable can
			// start a new run.
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			ProfilePictureLoader loader = this.loaderRef.get();

			if (loader == null) {
				return;
			}

			loader.downloading = false;
		}

	}

	/**
	 * Start download.
	 */
	private synchronized void startDownload() {
		// Only one task runs at a time. A run is refused if the previous one began less than 12
		// hours ago; queued ids stay queued until then or until lastDownloadTime is reset to 0.
		if (!downloading) {
			downloading = true;

			if (lastDownloadTime > 0) {
				double Hours = (System.currentTimeMillis() - lastDownloadTime) / (double) (60 * 60 * 1000);

				if (Hours < STALE_HOURS) {
					downloading = false;
					return;
				}
			}

			// remember when this download run started
			lastDownloadTime = DateUtils.utcCalendar().getTimeInMillis();
			new DownloadTask(this).execute();
		}
	}

	/**
	 * Notify listener success. Called from the background thread.
	 *
	 * @param userId the user id
	 */
	private void notifyListenerSuccess(final String userId) {
		if (this.listener != null) {
			this.listener.onSuccess(userId);
		}
	}

	/**
	 * Notify listener failure.
	 *
	 * @param userId the user id
	 */
	private void notifyListenerFailure(final String userId) {
		if (this.listener != null) {
			this.listener.onFailure(userId);
		}
	}

	/**
	 * Gets the profile picture.
	 *
	 * @param userId the user id
	 * @return the profile picture
	 */
	public synchronized Bitmap getProfilePicture(final String userId) {
		// Returns the cached bitmap if it is fresh. Otherwise it queues userId for a download and
		// returns the cached bitmap, a fresh file's bitmap, or null. The listener reports when a
		// new image is saved.
		final Bitmap result = BitmapCache.getInstance().getFromCache(AppUtils.getPictureCacheKey(userId));

		Long requestTime = null;

		if (result != null) {
			// userId is the value queued and later passed to the server client as the url, so it
			// is also the requestTimes key.
			if (requestTimes.containsKey(userId)) {
				requestTime = requestTimes.get(userId);
			} else {
				File fl = context.getFileStreamPath(AppUtils.getPictureCacheKey(userId) + JPG_EXTENSION);
				if ((fl != null) && (fl.exists())) {
					requestTime = fl.lastModified();
				} else {
					// 999999999 ms after the epoch is only about 11.6 days in, so it is always
					// older than STALE_HOURS and forces a refresh.
					requestTime = (long) 999999999;
				}
			}

			Date lastMod = new Date(requestTime.longValue());
			double calc = (double) (System.currentTimeMillis() - lastMod.getTime());
			double ageInHours = calc / (60 * 60 * 1000);

			if (ageInHours >= STALE_HOURS) {
				if (AppConstants.debugEnabled) {
					System.out.println("it's old");
				}

				if (!pendingUrls.contains(userId)) {
					pendingUrls.add(userId);
				}
			} else {
				return result;
			}
		} else {
			File fl = context.getFileStreamPath(AppUtils.getPictureCacheKey(userId) + JPG_EXTENSION);

			if ((fl != null) && (fl.exists())) {
				requestTime = fl.lastModified();

				Date lastMod = new Date(requestTime.longValue());
				double calc = (double) (System.currentTimeMillis() - lastMod.getTime());
				double ageInHours = calc / (60 * 60 * 1000);

				if (ageInHours >= STALE_HOURS) {
					// Already queued, so this returns null without starting another run.
					if (pendingUrls.contains(userId)) {
						return result;
					}

					pendingUrls.add(userId);
				} else {
					Bitmap bmp = null;

					try {
						bmp = BitmapFactory.decodeFile(fl.getAbsolutePath());
					} catch (OutOfMemoryError err) {
						if (AppConstants.debugEnabled) {
							err.printStackTrace();
						}
					}

					if (bmp != null) {
						BitmapCache.getInstance().putInCache(AppUtils.getPictureCacheKey(userId), bmp);
						return bmp;
					} else {
						if (!pendingUrls.contains(userId)) {
							pendingUrls.add(userId);
						}
					}
				}
			} else {
				if (pendingUrls.contains(userId)) {
					return result;
				} else {
					// A never-seen id resets the gate so that startDownload will not refuse the
					// run.
					lastDownloadTime = 0;
					pendingUrls.add(userId);
				}
			}
		}

		// Reached only after userId has been queued or found already queued.
		startDownload();

		return result;
	}

}
