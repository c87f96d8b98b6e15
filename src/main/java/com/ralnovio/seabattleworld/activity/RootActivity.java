/*
 * Runs the startup checks that gate entry to the game: a license check (skipped when debug is
 * enabled), EULA acceptance, server address lookup, a minimum-version check, account and
 * banned-version checks from the game configuration, and then an automatic login with stored
 * credentials. Each server step is asynchronous; its onFailure callback carries the reply text and
 * posts the next step onto the main-thread handler, so the steps run in this order. Results are
 * kept in default SharedPreferences. One progress dialog, created in connectToServer, spans the
 * chain until a branch dismisses it and opens the main menu, the root menu or the user agreement
 * screen, or just finishes.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.ads.AdProviders;
import com.ralnovio.seabattleworld.network.ServerClient;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests2;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.utils.GameConfigParser;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.utils.ProfilePictureLoader;

import java.util.Locale;

public class RootActivity extends Activity {

	private static final String TAG = RootActivity.class.getSimpleName();
	private LicenseCheckerCallback licenseCallback;
	private LicenseChecker licenseChecker;
	private ImageView logoView;
	private Button connectButton;
	/**
	 * Main-looper handler, created in onCreate only when a network is available; callbacks post
	 * onto it so preference and UI work runs on the main thread, and most callbacks finish the
	 * activity if it is still null.
	 */
	private Handler handler;
	/**
	 * Shown non-cancelable by connectToServer and dismissed by whichever later branch ends the
	 * chain.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Validates the stored credentials. A reply of exactly two pipe-separated parts, email then
	 * nickname, counts as success: the email is saved lowercased, the profile picture is requested
	 * for that saved email, and the main menu opens. A reply of any other shape sends the user to
	 * the root menu. Both paths finish this activity.
	 */
	private void login(String email, String password) {
		ServerRequests2.validateUser(this, email, password, new ResponseListener() {
			@Override
			public void onResponse(ServerException exception) {
				// onResponse receives a ServerException and only closes the dialog, leaving the
				// activity on screen.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onFailure(final String response) {
				if (handler == null) {
					finish();
					return;
				}
				handler.post(new Runnable() {
					public void run() {
						if (AppConstants.debugEnabled) {
							System.out.println(response);
						}
						String[] chunks = response.split("\\|");
						if (chunks.length == 2) {
							SharedPreferences.Editor editor = PreferenceManager
									.getDefaultSharedPreferences(RootActivity.this).edit();
							editor.putString("email", chunks[0].toLowerCase(Locale.ROOT));
							editor.putString("nickname", chunks[1]);
							editor.commit();
							ProfilePictureLoader pictureLoader = new ProfilePictureLoader(RootActivity.this.getApplicationContext());
							pictureLoader.getProfilePicture(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""));
							if (progressDialog != null) {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}
							startActivity(new Intent("com.ralnovio.seabattleworld.activity.MAINMENU"));
							finish();
						} else {
							if (progressDialog != null) {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}
							startActivity(new Intent("com.ralnovio.seabattleworld.activity.ROOTMENU"));
							finish();
						}
					}
				});
			}
		});
	}

	/**
	 * Receives the license result; allow and dontAllow return early once the activity is
	 * finishing, so no server call or dialog is started on a closing screen.
	 */
	private class LicenseCallback implements LicenseCheckerCallback {

		@Override
		public void allow(int policyReason) {
			if (isFinishing()) {
				return;
			}
			connectToServer();
		}

		@Override
		public void dontAllow(int policyReason) {
			if (isFinishing()) {
				return;
			}
			// Reason 291 shows the retry-later message, 561 the update message, and any other
			// reason the contact-support message; none of these continue to the server.
			if (policyReason != 291) {
				if (policyReason != 561) {
					AppUtils.showMessageDialog(RootActivity.this, getString(R.string.contact_support_if_remains));
				} else {
					AppUtils.showMessageDialog(RootActivity.this, getString(R.string.you_need_to_download_an_update));
				}
			} else {
				AppUtils.showMessageDialog(RootActivity.this, getString(R.string.retry_later));
			}
		}

		@Override
		public void applicationError(int errorCode) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "errorCode: " + errorCode);
			}
			AppUtils.showMessageDialog(RootActivity.this, getString(R.string.you_need_to_download_an_update));
		}
	}

	/**
	 * Without the stored EULA flag the user is sent to the agreement screen and this activity
	 * closes. Otherwise the dialog is shown and the server address is fetched; the reply is set on
	 * the shared ServerClient and saved under two preference keys before checkVersion runs.
	 */
	private void connectToServer() {
		boolean userEulaAccepted = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("user_eula_accepted", false);
		if (userEulaAccepted) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setCancelable(false);
			progressDialog.show();
			ServerRequests2.fetchServerIp(this, new ResponseListener() {
				@Override
				public void onResponse(ServerException exception) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}

				@Override
				public void onFailure(final String response) {
					if (handler == null) {
						finish();
						return;
					}
					handler.post(new Runnable() {
						public void run() {
							if (AppConstants.debugEnabled) {
								System.out.println("connectToWBG::response " + response);
							}
							ServerClient.getInstance().setServerIp(response);
							SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
									.edit();
							editor.putString("fe_server_ip", response);
							editor.putString("android_server_ip", response);
							editor.commit();
							checkVersion();
						}
					});
				}
			});
		} else {
			Intent intent = new Intent("com.ralnovio.seabattleworld.activity.USER_AGREEMENT");
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Compares the installed versionName, parsed as a float, with the second part of a two-part
	 * pipe-separated reply. Example: installed 1.5 and a reply ending in 1.6 compare below zero,
	 * so the update message is shown and the chain stops; a required 1.5 or lower continues to
	 * verifyAccountStatus. The allow_http preference is passed through to the request.
	 */
	private void checkVersion() {
		boolean useHttp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("allow_http", false);
		ServerRequests2.getRequiredAppVersion(this, useHttp, new ResponseListener() {
			@Override
			public void onResponse(ServerException exception) {
			}

			@Override
			public void onFailure(final String response) {
				handler.post(new Runnable() {
					public void run() {
						try {
							if (AppConstants.debugEnabled) {
								Log.d(TAG, "response: " + response);
							}
							String[] chunks = response.split("\\|");
							if (chunks.length == 2) {
								PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
								float version = Float.parseFloat(pInfo.versionName);
								float requiredVersion = Float.parseFloat(chunks[1]);
								if (Float.compare(version, requiredVersion) < 0) {
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									AppUtils.showMessageDialog(RootActivity.this, getString(R.string.you_need_to_download_an_update));
									return;
								}
								verifyAccountStatus();
								return;
							}
						} catch (StringIndexOutOfBoundsException e) {
							if (AppConstants.debugEnabled) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							if (AppConstants.debugEnabled) {
								e.printStackTrace();
							}
						}
						// Reached only when the reply did not have two parts or parsing threw; the
						// activity closes without opening another screen.
						if (progressDialog != null) {
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						}
						finish();
					}
				});
			}
		});
	}

	/**
	 * Loads the game configuration for the stored email. GameConfigParser writes it into
	 * preferences, and this method then reads back the blocked flag, the banned version list and
	 * the feature flags from there.
	 */
	private void verifyAccountStatus() {
		String email = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", "");
		ServerRequests2.loadGameConfiguration(this, email, new ResponseListener() {
			@Override
			public void onResponse(ServerException exception) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				finish();
			}

			@Override
			public void onFailure(final String response) {
				if (handler == null) {
					finish();
					return;
				}
				handler.post(new Runnable() {
					public void run() {
						// onResponse may already have finished the activity, in which case the
						// reply is ignored.
						if (isFinishing()) {
							return;
						}
						GameConfigParser.parseConfiguration(getApplicationContext(), response);
						SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = sharedPreferences.edit();
						boolean accountBlocked = sharedPreferences.getBoolean("blocked", false);
						// A blocked account clears every preference, stored credentials included,
						// before returning to the root menu.
						if (accountBlocked) {
							editor.clear();
							editor.commit();
							if (progressDialog != null) {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}
							startActivity(new Intent("com.ralnovio.seabattleworld.activity.ROOTMENU"));
							finish();
						} else {
							// The banned flag is reset first, so a value from an earlier run does
							// not stay set once this version is no longer listed.
							editor.putBoolean("is_banned_version", false);
							editor.commit();
							// The list is pipe-separated; an unset list splits into one empty
							// entry, which the loop skips. Example: list 1.4|1.5 with installed
							// 1.5 sets the flag and stops the loop. An entry that fails to parse
							// is skipped and the loop goes on.
							String[] bannedVersions = sharedPreferences.getString("banned_version_list", "").split("\\|");
							if (bannedVersions.length > 0) {
								try {
									PackageInfo pInfo = getPackageManager()
											.getPackageInfo(getPackageName(), 0);
									float version = Float.parseFloat(pInfo.versionName);
									int i = 0;
									while (i < bannedVersions.length) {
										try {
											if (!bannedVersions[i].equals("") && Float.compare(version, Float.parseFloat(bannedVersions[i])) == 0) {
												editor.putBoolean("is_banned_version", true);
												editor.commit();
												break;
											}
										} catch (NumberFormatException e) {
											if (AppConstants.debugEnabled) {
												e.printStackTrace();
											}
										}
										i++;
									}
								} catch (PackageManager.NameNotFoundException e) {
									if (AppConstants.debugEnabled) {
										e.printStackTrace();
									}
									AppUtils.showMessageDialog(RootActivity.this, getString(R.string.sea_battle_world),
											"An error have occurded while loading data. Please try later.");
									if (progressDialog != null) {
										if (progressDialog.isShowing()) {
											progressDialog.dismiss();
										}
									}
									return;
								}
							}
							boolean isBannedVersion = sharedPreferences.getBoolean("is_banned_version", false);
							if (isBannedVersion) {
								AppUtils.showMessageDialog(RootActivity.this, getString(R.string.you_need_to_download_an_update));
								if (progressDialog != null) {
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
								}
								return;
							}
							// Copies the server-provided android_ flags into differently named
							// keys.
							editor.putBoolean("hundredgames", sharedPreferences.getBoolean("android_hundredgames", false));
							editor.putBoolean("removedelay", sharedPreferences.getBoolean("android_removedelay", false));
							editor.putBoolean("pair_statistics", sharedPreferences.getBoolean("android_pairstats", false));
							editor.putBoolean("premiumApp", sharedPreferences.getBoolean("android_premium", false));
							editor.commit();
							String email = PreferenceManager.getDefaultSharedPreferences(RootActivity.this.getApplicationContext()).getString("email", "");
							String password = PreferenceManager.getDefaultSharedPreferences(RootActivity.this.getApplicationContext()).getString("password", "");
							// Auto-login needs both email and password stored; otherwise the root
							// menu opens.
							if (!email.equals("") && !password.equals("")) {
								RootActivity.this.login(email, password);
								return;
							}
							if (progressDialog != null) {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}
							startActivity(new Intent("com.ralnovio.seabattleworld.activity.ROOTMENU"));
							finish();
						}
					}
				});
			}
		});
	}

	/**
	 * The logo's base size is 639 by 165 scaled by density and screen class: tablets 0.9, large
	 * screens 1.2, others 1.1. Example: density 2 on a tablet gives 1150 by 297 pixels after the
	 * int casts. The connect button spans 91 percent of the screen width and starts disabled; in
	 * this class it is enabled only by the no-network dialog.
	 */
	public void initViews() {
		setContentView(R.layout.root);
		float scaleFactor;
		if (AppUtils.isTablet(getApplicationContext())) {
			scaleFactor = 0.9f;
		} else if (AppUtils.isLargeScreen(getApplicationContext())) {
			scaleFactor = 1.2f;
		} else {
			scaleFactor = 1.1f;
		}
		DisplayMetrics metrics = MenuViewFactory.getDisplayMetrics(this);
		logoView = (ImageView) findViewById(R.id.logo);
		logoView.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "logotype"));
		MenuViewFactory.setRelativeImageViewSize(logoView, (int) (metrics.density * 639 * scaleFactor), (int) (metrics.density * 165 * scaleFactor));
		connectButton = (Button) findViewById(R.id.connect);
		MenuViewFactory.setRelativeButtonWidth(connectButton, (int) (((double) metrics.widthPixels) * 0.91d));
		connectButton.setEnabled(false);
		connectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Pressing connect disables the button against repeat taps and closes the
				// activity.
				connectButton.setEnabled(false);
				finish();
			}
		});
	}

	/**
	 * With a network, resets the upgrade and logout flags and the ad banner counter, rewrites the
	 * stored email in lowercase, builds the license checker, starts the chain and cancels all of
	 * this app's notifications. Without a network only the error dialog is shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		if (AppUtils.isNetworkAvailable(this)) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("systemUpgradeNeeded", false);
			editor.putBoolean("logout", false);
			AdProviders.resetAdBannerCounter(getBaseContext());
			String lowerCasedEmail = sharedPreferences.getString("email", "").toLowerCase(Locale.ROOT);
			if (lowerCasedEmail != null) {
				editor.putString("email", lowerCasedEmail);
			}
			editor.commit();
			// Created before the license check or connectToServer starts, since their callbacks
			// post onto it.
			handler = new Handler(Looper.getMainLooper());
			String androidId = Settings.Secure.getString(getContentResolver(), "android_id");
			licenseCallback = new LicenseCallback();
			// The license policy is keyed with this device's Android ID and the package name.
			licenseChecker = new LicenseChecker(getApplicationContext(), new ServerManagedPolicy(this, new AESObfuscator(AppConstants.KEY_DATA, getPackageName(), androidId)), AppConstants.LICENSE_PUBLIC_KEY);
			// Debug builds skip the license check and go straight to connectToServer.
			if (AppConstants.debugEnabled) {
				connectToServer();
			} else {
				licenseChecker.checkAccess(licenseCallback);
			}
			((NotificationManager) getSystemService("notification")).cancelAll();
			return;
		}
		// The dialog's OK button enables and shows the connect button, the only way out of this
		// screen when offline.
		new AlertDialog.Builder(this).setTitle(R.string.communication_error).setIcon((int) R.mipmap.ic_launcher).setMessage(R.string.no_internet_connection).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				connectButton.setEnabled(true);
				connectButton.setVisibility(View.VISIBLE);
			}
		}).show();
	}
}
