/*
 * Downloads the user's unlocked achievements and replaces the local AchievementStore contents with
 * them. syncAchievements reads the allow_http preference and issues the request. Its reply
 * callback clears the store, unlocks each pipe-separated entry, then notifies the optional
 * SyncCallback. resetAchievements only clears the store.
 */
package com.ralnovio.seabattleworld.server;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests2;
import com.ralnovio.seabattleworld.storage.AchievementStore;

public class AchievementSync {

	public void syncAchievements(final Activity activity, String email, final SyncCallback callback) {

		boolean allowHttpImage = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("allow_http", false);
		ServerRequests2.getAchievements(activity, email, allowHttpImage, new ResponseListener() {

			@Override
			public void onResponse(ServerException ex) {
				// A ServerException reply is reported to the caller as a failure.
				if (callback != null)
					callback.onFailure();
			}

			@Override
			public void onFailure(String responseData) {
				// While the activity is finishing, nothing is stored and the callback is never
				// called.
				if (activity.isFinishing()) {
					return;
				}
				String obj[] = responseData.split("\\|");
				// split drops trailing empty strings, so a reply made only of pipes gives zero
				// entries and leaves the store untouched, while an empty reply gives one empty
				// entry.
				if (obj.length > 0) {

					AchievementStore store = new AchievementStore(activity.getApplicationContext());
					// Clearing first makes the store mirror the server list exactly, instead of
					// merging with older unlocks.
					store.clear();
					for (int i = 0; i < obj.length; i++) {
						if (AppConstants.debugEnabled) {
							System.out.println("Achievement: " + obj[i]);
						}
						store.unlock(obj[i]);
					}

				}

				if (callback != null)
					callback.onSuccess();
			}
		});

	}

	public void resetAchievements(Context context) {
		AchievementStore store = new AchievementStore(context);
		store.clear();
	}

	public interface SyncCallback {

		public void onSuccess();

		public void onFailure();

	}
}
