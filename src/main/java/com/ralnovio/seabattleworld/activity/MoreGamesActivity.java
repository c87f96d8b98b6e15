/*
 * Shows two server-supplied lists of other apps as tappable rows, and each tap opens the row's
 * link through an ACTION_VIEW intent. onCreate inflates the layout, creates two main-looper
 * handlers and the icon loader, then starts both fetches. Each fetch listener posts to the main
 * thread, splits the returned text into lines and passes them to addAppButtons, which tags each
 * row with its image name. Icon loads report back through IconUpdater, which finds rows by that
 * tag. onStart closes the screen when no stored login exists, and onDestroy empties and nulls the
 * views so that late callbacks return early.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.AchievementRecord;
import com.ralnovio.seabattleworld.AchievementParser;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.utils.MenuViewFactory.MenuPosition;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.utils.BitmapCache;
import com.ralnovio.seabattleworld.utils.ProfilePictureLoader;
import com.ralnovio.seabattleworld.utils.ProfilePictureLoader.ProfileLoadListener;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.widget.BackButton;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerRequests2;

public class MoreGamesActivity extends Activity {
	private final static String TAG = "MoreGamesActivity";
	/**
	 * Holds the rows built from fetchApps, while recApps holds the rows built from
	 * getRecommendedApps inside recAppTable.
	 */
	private LinearLayout apps;
	private LinearLayout recApps;
	private LinearLayout recAppTable;
	private BackButton backButton;
	private RelativeLayout rootLayout;
	/**
	 * Both handlers post to the main looper. mainHandler carries list results and imageHandler
	 * carries icon results. onDestroy never nulls either of them, so the checks in the posted
	 * runnables are what stop late work.
	 */
	private Handler mainHandler;
	private Handler imageHandler;

	/**
	 * Set in the field initializer so that it already exists when onCreate passes it to the
	 * ProfilePictureLoader.
	 */
	private IconUpdater iconListener = new IconUpdater();
	private ProfilePictureLoader appImageLoader = null;

	/**
	 * Reading with a default of "" means a missing key and an empty value both finish the
	 * activity.
	 */
	private void ensureLoggedIn() {
		if (PreferenceManager.getDefaultSharedPreferences(this).getString(
				"email", "").equals("")
				|| PreferenceManager.getDefaultSharedPreferences(this)
						.getString("password", "").equals("")) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();

		mainHandler = new Handler(Looper.getMainLooper());
		imageHandler = new Handler(Looper.getMainLooper());
		appImageLoader = new ProfilePictureLoader(this, iconListener);

		loadAppLists();
	}

	/**
	 * A line that AchievementParser cannot parse is skipped. Any exception ends the loop, but rows
	 * that were already added stay in place.
	 */
	private void addAppButtons(LinearLayout buttons, String appList[]) {
		try {
			for (int i = 0; i < appList.length; i++) {
				final AchievementRecord appRec = AchievementParser
						.parseAchievement(appList[i]);

				if (appRec == null) {
					if (AppConstants.debugEnabled) {
						Log.d(TAG, "Not a valid WBGApp?");
					}
					continue;
				}

				// The position comes from the line's index in the raw list, not from how many rows
				// were added. With three lines, indices 0 and 1 get MIDDLE and index 2 gets
				// BOTTOM, and a single line gets BOTTOM.
				MenuPosition pos = MenuPosition.BOTTOM;
				if (appList.length > 1 && i + 1 < appList.length)
					pos = MenuPosition.MIDDLE;

				// Held in a final local so that the click listener can parse it as the URI to
				// view.
				final String b = appRec.getDate();

				// The icon is requested by image name and rounded with radius 20. The same name
				// becomes the row's tag at the setTag call below, which is how IconUpdater finds
				// this row later.
				Bitmap bmp = DrawableCache.roundCorners(appImageLoader
						.getProfilePicture(appRec.getImageName()), 20);

				// The icon size is 60 times the density, so density 2.0 gives 120 px. The next
				// argument truncates the density itself, so 1.5 becomes 1.
				View view = MenuViewFactory
						.createMoreGamesView(getApplicationContext(), pos,
								(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
								bmp, (int) (60.0f * (MenuViewFactory.getDisplayMetrics(this).density)),
								(int) MenuViewFactory.getDisplayMetrics(this).density, appRec.getName(), appRec
										.getDescription(), appRec.getDate(), appRec
										.getScore(),
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent i = new Intent(
												Intent.ACTION_VIEW, Uri
														.parse(b));
										startActivity(i);
									}

								});

				view.setTag(appRec.getImageName());

				buttons.addView(view);
				buttons.forceLayout();
			}
		} catch (Exception e) {
			if (AppConstants.debugEnabled) {
				e.printStackTrace();
			}
		}
	}

	private void initViews() {
		setContentView(R.layout.moregames);

		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		apps = (LinearLayout) findViewById(R.id.apps);
		recApps = (LinearLayout) findViewById(R.id.rec_apps);
		recAppTable = (LinearLayout) findViewById(R.id.rec_app_table);
		backButton = (BackButton) findViewById(R.id.backButton);

		backButton.attach(this);
	}

	/**
	 * Both requests start together, so the order in which the two lists arrive is not fixed. Each
	 * reads allow_http, which defaults to false.
	 */
	private void loadAppLists() {
		ServerRequests2.fetchApps(
						this,
						PreferenceManager.getDefaultSharedPreferences(
								getApplicationContext()).getBoolean("allow_http",
								false), new ResponseListener() {

							@Override
							public void onFailure(String msg) {
								// isFinishing is checked both before posting and inside the
								// runnable, because the activity can start finishing between the
								// two.
								if(isFinishing()) {
									return;
								}
								if (mainHandler == null) {
									return;
								}
								final String errorMessage = msg;
								mainHandler.post(new Runnable() {

									@Override
									public void run() {
										if(isFinishing()) {
											return;
										}
										
										if (AppConstants.debugEnabled) {
											Log.d(TAG, errorMessage);
										}
										// split always returns at least one element unless the
										// message is made only of newlines, which is the case this
										// length check excludes.
										String appList[] = errorMessage
												.split("\\n");
										if (appList.length > 0) {
											addAppButtons(apps,
													appList);
										}

										// After the list is shown, android_new_app is reset to 0
										// and disableNewGameIndicator is called with the stored
										// email and no listener.
										SharedPreferences.Editor editor = PreferenceManager
												.getDefaultSharedPreferences(
														getApplicationContext())
												.edit();
										editor.putInt("android_new_app", 0);
										editor.commit();

										ServerRequests2
												.disableNewGameIndicator(
														MoreGamesActivity.this,
														PreferenceManager
																.getDefaultSharedPreferences(
																		getApplicationContext())
																.getString(
																		"email",
																		""),
														null);

									}
								});

							}

							// A ServerException delivered here closes the screen.
							@Override
							public void onResponse(ServerException exception) {
								
								finish();
							}

						});

		ServerRequests2.getRecommendedApps(
						this,
						PreferenceManager.getDefaultSharedPreferences(
								getApplicationContext()).getBoolean("allow_http",
								false), new ResponseListener() {

							@Override
							public void onFailure(String msg) {
								if(isFinishing()) {
									return;
								}
								if (mainHandler == null) {
									return;
								}
								final String errorMessage = msg;
								mainHandler.post(new Runnable() {

									@Override
									public void run() {
										if(isFinishing()) {
											return;
										}
										if (AppConstants.debugEnabled) {
											Log.d(TAG, errorMessage);
										}
										String appList[] = errorMessage
												.split("\\n");
										// The recommended table is shown and filled only for more
										// than two lines, so a two-line message leaves it
										// untouched and adds no rows.
										if (appList.length > 2) {
											recAppTable
													.setVisibility(View.VISIBLE);
											addAppButtons(recApps,
													appList);
										}
									}
								});
							}

							@Override
							public void onResponse(ServerException exception) {
								finish();
								
							}
						});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (backButton != null) {
			backButton.detach();
		}
		DrawableCache.getInstance().clearCache();
		AppUtils.unbindDrawables(rootLayout);
		
		backButton = null;
		
		if (apps != null) {
			apps.removeAllViews();
		}
		if (recApps != null) {
			recApps.removeAllViews();
		}
		recApps = null;
		apps = null;
		rootLayout = null;
		iconListener = null;
		appImageLoader = null;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The login check runs on every start, not only on create, so a login cleared while the
		// screen was in the background still closes it.
		if (!isFinishing()) {
			ensureLoggedIn();
		}
	}

	/**
	 * onFailure is empty, so a row whose load fails keeps the bitmap it was built with.
	 */
	private class IconUpdater implements ProfileLoadListener {

		@Override
		public void onFailure(String nickname) {

		}

		@Override
		public void onSuccess(final String nickname) {
			if(isFinishing()) {
				return;
			}
			if (imageHandler == null) {
				return;
			}
			imageHandler.post(new Runnable() {

				@Override
				public void run() {
					// onDestroy nulls apps and recApps, so a runnable posted before destruction
					// stops here instead of touching removed views.
					if(isFinishing() || apps == null || recApps == null) {
						return;
					}
					
					// Only the first row whose tag equals the loaded name is updated, because of
					// the break. Rows with no tag are passed over.
					for (int i = 0; i < apps.getChildCount(); i++) {
						View view = apps.getChildAt(i);
						String tag = (String) view.getTag();
						if (tag == null) {
							continue;
						}
						if (tag.equals(nickname)) {
							ImageView imageView = (ImageView) view
									.findViewById(R.id.image);
							if (imageView != null) {
								ViewGroup.LayoutParams params = imageView
										.getLayoutParams();
								DisplayMetrics display = MenuViewFactory
										.getDisplayMetrics(MoreGamesActivity.this);
								// The size is scaled by 1.2 on a tablet, otherwise by 1.1 on a
								// large screen, otherwise by 1.0. A tablet at density 2.0 gets 60
								// × 2.0 × 1.2 = 144 px square.
								double factor = 1.0;

								if (AppUtils.isTablet((Context) MoreGamesActivity.this)) {
									factor = 1.2;
								} else if (AppUtils
										.isLargeScreen(getApplicationContext())) {
									factor = 1.1;
								}
								params.height = (int) (60.0f * display.density * factor);
								params.width = (int) (60.0f * display.density * factor);
								imageView.setLayoutParams(params);

								// The bitmap is read from BitmapCache under the key built from the
								// loaded name and rounded with radius 20. When the result is null,
								// the "world" drawable is used instead.
								Bitmap bmp = DrawableCache
										.roundCorners(
												BitmapCache
														.getInstance()
														.getFromCache(
																AppUtils.getPictureCacheKey(nickname)),
												20);
								if (bmp != null) {
									imageView.setImageBitmap(bmp);
								} else {
									Drawable drawable = DrawableCache
											.getInstance().getDrawable(
													MoreGamesActivity.this,
													"world");
									imageView.setImageDrawable(drawable);
								}

								imageView.requestFocus();
							}

							break;
						}
					}

					// The recommended list repeats the same lookup, sizing and image steps, so an
					// icon shared by both lists updates one row in each.
					for (int i = 0; i < recApps.getChildCount(); i++) {
						View view = recApps.getChildAt(i);
						String tag = (String) view.getTag();
						if (tag == null) {
							continue;
						}
						if (tag.equals(nickname)) {
							ImageView imageView = (ImageView) view
									.findViewById(R.id.image);
							if (imageView != null) {
								ViewGroup.LayoutParams params = imageView
										.getLayoutParams();
								DisplayMetrics display = MenuViewFactory
										.getDisplayMetrics(MoreGamesActivity.this);
								double factor = 1.0;

								if (AppUtils.isTablet((Context) MoreGamesActivity.this)) {
									factor = 1.2;
								} else if (AppUtils
										.isLargeScreen(getApplicationContext())) {
									factor = 1.1;
								}
								params.height = (int) (60.0f * display.density * factor);
								params.width = (int) (60.0f * display.density * factor);
								imageView.setLayoutParams(params);

								Bitmap bmp = DrawableCache
										.roundCorners(
												BitmapCache
														.getInstance()
														.getFromCache(
																AppUtils.getPictureCacheKey(nickname)),
												20);
								if (bmp != null) {
									imageView.setImageBitmap(bmp);
								} else {
									Drawable drawable = DrawableCache
											.getInstance().getDrawable(
													MoreGamesActivity.this,
													"world");
									imageView.setImageDrawable(drawable);
								}

								imageView.requestFocus();
							}

							break;
						}
					}
				}
			});

		}

	}
}
