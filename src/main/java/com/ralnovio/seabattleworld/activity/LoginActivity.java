/*
 * Shows a login form that accepts either an email address or a nickname plus a password, checks
 * the input locally and sends it to the server through ServerRequests2, with the shared
 * LoginCallback handling the reply. When the reply splits into an email|nickname pair, the
 * activity may first request fine location permission. saveCredentials then writes the account and
 * default settings to the default SharedPreferences, sends client info and starts ProfileLoadTask.
 * That task caches the account picture and syncs achievements, and on success tryAutoLogin loads
 * the game configuration, applies block and banned-version checks, copies feature flags and
 * finishes. pendingEmail and pendingNickname carry the pair across the permission request and
 * survive recreation through the saved instance state.
 */
package com.ralnovio.seabattleworld.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.server.AchievementSync;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerClient;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests2;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.BitmapCache;
import com.ralnovio.seabattleworld.utils.GameConfigParser;
import com.ralnovio.seabattleworld.utils.LocationUtils;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.utils.ProfilePictureLoader;
import com.ralnovio.seabattleworld.widget.BackButton;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class LoginActivity extends Activity {

	private static final String TAG = "LoginActivity";
	private RelativeLayout rootLayout;
	private BackButton backButton;
	private EditText emailField;
	private EditText passwordField;
	private Button resetPasswordButton;
	private Button loginButton;
	private Handler mainHandler;

	// Location permission handling
	private static final int PERMISSION_REQUEST_CODE = 100;
	/**
	 * Hold the server's email and nickname while the permission dialog is open, so
	 * onRequestPermissionsResult can finish saving them; onCreate restores them after a
	 * recreation.
	 */
	private String pendingEmail;
	private String pendingNickname;
	private ProfileLoadTask profileTask;
	/**
	 * One callback instance serves both the email and the nickname login requests.
	 */
	private final LoginCallback loginCallback = new LoginCallback();

	private class LoginClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View v) {
			// Hides the keyboard first so any validation dialog below is not covered.
			final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);

			boolean useEmailLogin = true;
			if (emailField.getText().toString().equals("")) {
				AppUtils.showMessageDialog(LoginActivity.this, getString(R.string.illegal_email), getString(R.string.please_enter_a_valid_email_address));
				return;
			} else if (!emailField.getText().toString().contains("@")) {
				useEmailLogin = false;
			} else {
				emailField.setText(emailField.getText().toString().toLowerCase(Locale.ROOT));
				if (!AppUtils.isValidEmail(emailField.getText().toString())) {
					AppUtils.showMessageDialog(LoginActivity.this, getString(R.string.illegal_email), getString(R.string.please_enter_a_valid_email_address));
					return;
				}
			}

			// Password checks apply to both login kinds.
			if (passwordField.getText().toString().equals("")) {
				AppUtils.showMessageDialog(LoginActivity.this, getString(R.string.illegal_password), getString(R.string.you_must_enter_a_password_for_your_account));
				return;
			} else if (!AppUtils.isValidPassword(passwordField.getText().toString())) {
				AppUtils.showMessageDialog(LoginActivity.this, getString(R.string.illegal_password), getString(R.string.your_password_must_be_between_));
				return;
			}
			final LoginActivity ctx = LoginActivity.this;
			// For nickname input this also lowercases the nickname before it is sent.
			final String email = emailField.getText().toString().toLowerCase(Locale.ROOT);

			if (useEmailLogin) {
				ServerRequests2.validateUser(ctx, email, passwordField.getText().toString(), loginCallback);
			} else {
				// login via nickname and get email
				ServerRequests2.loginWithNickname(ctx, email, passwordField.getText().toString(),
						 loginCallback);
			}
		}

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Server callbacks post their UI work through this main-looper handler.
		mainHandler = new Handler(getMainLooper());
		if (savedInstanceState != null) {
			pendingEmail = savedInstanceState.getString("pendingEmail");
			pendingNickname = savedInstanceState.getString("pendingNickname");
		}
		initViews();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("pendingEmail", pendingEmail);
		outState.putString("pendingNickname", pendingNickname);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppUtils.unbindDrawables(rootLayout);
		rootLayout = null;
		emailField = null;
		resetPasswordButton = null;
		loginButton = null;
		passwordField = null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST_CODE) {
			// Saving goes ahead whether or not permission was granted; saveCredentials uses the
			// device country code when location gives no usable code. The password comes from the
			// field as it is now.
			boolean locationPermissionGranted = grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			// Permission result available, continue with saving credentials
			saveCredentials(pendingEmail, pendingNickname, passwordField.getText().toString());
		}
	}

	/**
	 * Loads the game configuration for the stored email. The error callback only logs and
	 * finishes, while the data callback runs the checks below on the main thread.
	 */
	private void tryAutoLogin() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		final String myUserId = pref.getString("email", "");
		ServerRequests2.loadGameConfiguration(this, myUserId, new ResponseListener() {

			@Override
			public void onResponse(final ServerException exception) {
				Log.d(TAG, exception.getMessage());
				finish();
			}

			@Override
			public void onFailure(final String data) {
				if (mainHandler == null) {
					finish();
					return;
				}
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						// Skips the work if the activity is already closing by the time the post
						// runs.
						if (isFinishing()) {
							return;
						}
						// Parsing runs before the blocked and banned-version checks below read
						// preferences.
						GameConfigParser.parseConfiguration(getApplicationContext(), data);
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor prefEditor = pref.edit();
						boolean isBlocked = pref.getBoolean("blocked", false);
						// A blocked account wipes every stored preference and returns to the root
						// menu.
						if (isBlocked) {
							prefEditor.clear();
							prefEditor.commit();
							startActivity(new Intent("com.ralnovio.seabattleworld.activity.ROOTMENU"));
							finish();
							return;
						} else {
							// The flag is reset before it is recomputed, so a true value from an
							// earlier run does not persist.
							prefEditor.putBoolean("is_banned_version", false);
							String bannedVersions = pref.getString("banned_version_list", "");
							// The list is pipe-separated and compared as floats; with "1.2|1.50"
							// and versionName "1.5", the second entry matches and the version
							// counts as banned. Empty entries, such as the one produced by an
							// empty list, are skipped.
							String[] bannedVersionList = bannedVersions.split("\\|");
							if (bannedVersionList.length > 0) {
								try {
									PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
									float currentVersion = Float.parseFloat(pInfo.versionName);
									for (String bannedVersion : bannedVersionList) {
										if (bannedVersion.equals("")) {
											continue;
										}
										if (Float.compare(currentVersion, Float.parseFloat(bannedVersion)) == 0) {
											prefEditor.putBoolean("is_banned_version", true);
											break;
										}
									}
								} catch (PackageManager.NameNotFoundException e) {
									if (AppConstants.debugEnabled) {
										e.printStackTrace();
									}
									AppUtils.showMessageDialog(LoginActivity.this, getString(R.string.sea_battle_world), "An error have occurded while loading data. Please try later.");
									return;
								}
							}

						}
						// Editor changes become visible to pref only after commit, so this must
						// happen before is_banned_version is read back.
						prefEditor.commit();
						boolean isBannedVersion = pref.getBoolean("is_banned_version", false);
						if (isBannedVersion) {
							// On a banned version the dialog is shown and the activity stays open
							// instead of finishing.
							AppUtils.showMessageDialog(LoginActivity.this, getString(R.string.you_need_to_download_an_update));
							return;
						} else {
							// upgrade existing configuration with new values
							prefEditor.putBoolean("hundredgames", pref.getBoolean("android_hundredgames", false));
							prefEditor.putBoolean("removedelay", pref.getBoolean("android_removedelay", false));
							prefEditor.putBoolean("pair_statistics", pref.getBoolean("android_pairstats", false));
							prefEditor.putBoolean("premiumApp", pref.getBoolean("android_premium", false));
							prefEditor.commit();
							new ProfilePictureLoader(getApplicationContext())
									.getProfilePicture(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""));
						}
						finish();
					}
				});
			}
		});
	}

	/**
	 * Stores the account and resets settings to defaults, then sends client info read back from
	 * the committed preferences, then starts the profile load. Callers pass the lowercased email
	 * from the server reply.
	 */
	private void saveCredentials(final String email, final String nickname, final String password) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
		SharedPreferences.Editor e = pref.edit();
		e.putString("email", email);
		e.putString("nickname", nickname);
		e.putString("password", password);
		e.putBoolean("chat", false);
		e.putBoolean("chat_check", false);
		e.putBoolean("sound", true);
		e.putBoolean("push_sound", true);
		e.putBoolean("selectSafeMode", true);
		e.putBoolean("push_notification", true);
		e.putBoolean("push_notification_check", true);
		e.putBoolean("set_auto_transition_on_startup", true);
		e.putLong("latestConfigurationDownload", 0);
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			e.putString("appVersion", pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e2) {
		}
		// Produces strings such as "13 (API 33)" and "Brand Model".
		String os = Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
		String deviceName = Build.BRAND + " " + Build.MODEL;
		e.putString("osVersion", os);
		e.putString("deviceName", deviceName);
		try {
			// The location country code is used unless it is null or "XX" or the lookup throws;
			// each of those cases falls back to the device country code.
			LocationUtils.getInstance().startLocationUpdates(LoginActivity.this, 0);
			String countryCode = LocationUtils.getInstance().getCountryCode();
			if (countryCode == null || countryCode.equals("XX")) {
				e.putString("locale", AppUtils.getDeviceCountryCode());
			} else {
				e.putString("locale", countryCode);
			}
		} catch (Exception ex) {
			e.putString("locale", AppUtils.getDeviceCountryCode());
		}
		e.commit();
		// After a nickname login, the field is replaced with the nickname returned by the server.
		if (!emailField.getText().toString().contains("@")) {
			emailField.setText(nickname);
		}
		// Values are read back after commit, so the locale sent is the one chosen above, with "XX"
		// only if none was stored.
		sendClientInfo(PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).getString("email", ""),
				PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).getString("password", ""),
				PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).getString("locale", "XX"),
				PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).getString("appVersion", ""),
				PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).getString("deviceName", ""),
				PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).getString("osVersion", ""));
		loadProfile(email);
	}

	private void sendClientInfo(final String userId, final String password, final String locale, final String appVersion, final String deviceModel,
			final String androidVersion) {
		ServerRequests2.updateUser(this, userId, password, locale, appVersion, deviceModel, androidVersion);
	}

	/**
	 * Inflates the layout, binds the listeners and sizes the controls from the screen width. On a
	 * 1080px wide screen the text fields get 972px and the buttons 982px.
	 */
	private void initViews() {
		this.setContentView(R.layout.login);
		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.attach(this, "com.ralnovio.seabattleworld.activity.ROOTMENU");
		emailField = (EditText) findViewById(R.id.email_address);
		passwordField = (EditText) findViewById(R.id.password);
		passwordField.setTypeface(Typeface.DEFAULT);
		passwordField.setTransformationMethod(new PasswordTransformationMethod());
		loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(new LoginClickListener());
		resetPasswordButton = (Button) findViewById(R.id.resetpassword);
		resetPasswordButton.setOnClickListener(new PasswordResetClickListener());
		final DisplayMetrics mDisplayMetrics = MenuViewFactory.getDisplayMetrics(this);
		MenuViewFactory.setEditTextWidth(emailField, (int) (mDisplayMetrics.widthPixels * 0.90));
		MenuViewFactory.setEditTextWidth(passwordField, (int) (mDisplayMetrics.widthPixels * 0.90));
		MenuViewFactory.setRelativeButtonWidth(loginButton, (int) (mDisplayMetrics.widthPixels * 0.91));
		MenuViewFactory.setRelativeButtonWidth(resetPasswordButton, (int) (mDisplayMetrics.widthPixels * 0.91));
		TextView textViewCreateAccount = (TextView) findViewById(R.id.create_account_tv);
		MenuViewFactory.setRelativeTextViewWidth(textViewCreateAccount, (int) (mDisplayMetrics.widthPixels * 0.91));
		textViewCreateAccount.setOnClickListener(new CreateAccountClickListener());
	}

	private class CreateAccountClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View v) {
			// Opening account creation also closes this screen.
			startActivity(new Intent("com.ralnovio.seabattleworld.activity.CREATE_ACCOUNT"));
			finish();
		}

	}

	private class PasswordResetClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View v) {
			// Password reset is opened on top of this screen without closing it.
			startActivity(new Intent(getApplicationContext(), PasswordResetActivity.class));
		}

	}

	/**
	 * Starts the picture download for the account, showing a progress dialog while it runs.
	 */
	public void loadProfile(String userId) {
		String cacheFile = AppUtils.getPictureCacheKey(userId);
		ProgressDialog progressDialog = new ProgressDialog(this);
		profileTask = new ProfileLoadTask(this, cacheFile, userId, progressDialog);
		// The task ignores its parameters, so an empty array is passed.
		profileTask.execute(new String[0]);
	}

	/**
	 * Holds the activity and dialog through weak references, so a pending download does not keep a
	 * destroyed activity alive. Each callback checks whether they are still there.
	 */
	static class ProfileLoadTask extends AsyncTask<String, String, Bitmap> {

		private final WeakReference<LoginActivity> activityRef;
		private final WeakReference<ProgressDialog> dialogRef;
		private final String cacheKey;
		private final String email;

		public ProfileLoadTask(LoginActivity activity, String cacheKey, String email, ProgressDialog dialog) {
			this.activityRef = new WeakReference<>(activity);
			this.dialogRef = new WeakReference<>(dialog);
			this.cacheKey = cacheKey;
			this.email = email;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			LoginActivity activity = activityRef.get();
			// Returns no picture when the activity is gone or closing, so nothing is downloaded.
			if (activity == null || activity.isFinishing()) {
				return null;
			}
			// Encryption is on unless the enable_encryption preference turns it off.
			return ServerClient.getInstance().loadAccountPicture(email,
					PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_encryption", true));
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			ProgressDialog progressDialog = dialogRef.get();
			final LoginActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			// If the dialog has been collected, nothing further runs, achievement sync included.
			if (progressDialog == null) {
				return;
			}
			progressDialog.dismiss();
			if (activity.isFinishing()) {
				return;
			} else {
				if (result != null) {
					// The bitmap goes into the memory cache only after it is saved to disk, and a
					// null result skips caching but still continues to the achievement sync.
					if (BitmapCache.getInstance().saveBitmap(activity, cacheKey, result)) {
						BitmapCache.getInstance().putInCache(cacheKey, result);
					}
				}

				// Achievements are reset and then synced for the stored email. Success continues
				// to tryAutoLogin, and failure goes to the root menu.
				AchievementSync achievementSync = new AchievementSync();
				achievementSync.resetAchievements(activity.getApplicationContext());
				achievementSync.syncAchievements(activity,
						PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("email", ""), new AchievementSync.SyncCallback() {

							@Override
							public void onSuccess() {
								activity.tryAutoLogin();
							}

							@Override
							public void onFailure() {
								activity.startActivity(new Intent("com.ralnovio.seabattleworld.activity.ROOTMENU"));
								activity.finish();
							}
						});

			}
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the download and shows the dialog only while both
			// references are still set.
			LoginActivity activity = activityRef.get();
			ProgressDialog progressDialog = dialogRef.get();
			if (activity != null && progressDialog != null) {
				progressDialog.setMessage(activity.getString(R.string.downloading_profile_data));
				progressDialog.show();
			}
		}
	}

	/**
	 * The data callback carries the login result and moves its handling onto the main thread
	 * through mainHandler.
	 */
	private class LoginCallback implements ResponseListener {

		@Override
		public void onResponse(ServerException exception) {
		}

		@Override
		public void onFailure(final String data) {

			mainHandler.post(new Runnable() {

				@Override
				public void run() {

					// Drops the result if the activity closed while the request was in flight.
					if (isFinishing() || isDestroyed()) {
						return;
					}
					if (AppConstants.debugEnabled) {
						System.out.println(data);
					}
					String[] emailNicknamePair = data.split("\\|");
					if (emailNicknamePair.length == 2) {
						// Without location permission the pair is parked in the pending fields and
						// saving continues in onRequestPermissionsResult; otherwise it is saved at
						// once.
						if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
								!= PackageManager.PERMISSION_GRANTED) {
							pendingEmail = emailNicknamePair[0].toLowerCase(Locale.ROOT);
							pendingNickname = emailNicknamePair[1];
							ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
						} else {
							saveCredentials(emailNicknamePair[0].toLowerCase(Locale.ROOT), emailNicknamePair[1], passwordField.getText().toString());
						}
					} else {
						AppUtils.showMessageDialog(LoginActivity.this, getString(R.string.sea_battle_world),
								getString(R.string.could_not_connect_try_later));
					}
				}
			});

		}
	}

}
