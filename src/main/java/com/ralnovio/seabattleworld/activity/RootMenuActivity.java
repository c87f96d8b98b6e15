/*
 * Shows the start screen with create-account, login and guest buttons, and jumps to the main menu
 * whenever preferences already hold a non-empty email. Guest sign-up runs as a chain: a confirm
 * dialog, then a fine-location permission request if it is not yet granted, then
 * registerGuestAccount. That method sends device details and a random password to the server. The
 * reply arrives through onFailure and is posted to uiHandler, where it either shows an error
 * dialog or stores the account and default settings in shared preferences before opening the main
 * menu. The three buttons stay disabled throughout that chain and are re-enabled only on cancel or
 * on a "4" reply.
 */
package com.ralnovio.seabattleworld.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests2;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.utils.LocationUtils;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;

import java.io.IOException;
import java.util.Locale;

public class RootMenuActivity extends Activity {

	private static final int LOCATION_PERMISSION_REQUEST_CODE = 100; // Unique code for location permission

	private Button createAccountButton;
	private Button loginButton;
	private Button guestButton;
	private ImageView logoView;
	private ProgressDialog progressDialog;
	private static final String TAG = "RootMenuActivity";
	/**
	 * Bound to the main looper in onCreate, so server callbacks can post dialog and preference
	 * work onto the UI thread.
	 */
	private Handler uiHandler;

	/**
	 * Called once from onCreate. It inflates the layout, sizes the logo and buttons from display
	 * metrics, and wires the click and touch handlers.
	 */
	private void setupViews() {
		setContentView(R.layout.rootmenu);

		if (!AppUtils.isLargeScreen(getApplicationContext())) {
			AppUtils.isSmallScreen(getApplicationContext());
		}

		// Large screens shrink the logo and small ones enlarge it. For example, at density 2.0 on
		// a large screen the logo becomes 639*2*0.9 = 1150 by 165*2*0.9 = 297 pixels.
		final float scalefactor;
		if (AppUtils.isLargeScreen(getApplicationContext())) {
			scalefactor = 0.900f;
		} else if (AppUtils.isSmallScreen(getApplicationContext())) {
			scalefactor = 1.200f;
		} else {
			scalefactor = 1.100f;
		}

		final DisplayMetrics metrics = MenuViewFactory.getDisplayMetrics(this);

		logoView = (ImageView) findViewById(R.id.logo);
		logoView.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "logotype"));
		MenuViewFactory.setRelativeImageViewSize(logoView, (int) (639 * metrics.density * scalefactor), (int) (165 * metrics.density * scalefactor));

		createAccountButton = (Button) findViewById(R.id.create_account);
		// Buttons take 91% of the screen width and the text below takes 90%. On a 1080 px display,
		// 1080*0.91 = 982.8 truncates to 982 px.
		MenuViewFactory.setButtonWidth(createAccountButton, (int) (metrics.widthPixels * 0.91d));

		loginButton = (Button) findViewById(R.id.login);
		MenuViewFactory.setButtonWidth(loginButton, (int) (metrics.widthPixels * 0.91d));
		guestButton = (Button) findViewById(R.id.guest);
		MenuViewFactory.setButtonWidth(guestButton, (int) (metrics.widthPixels * 0.91d));

		final TextView createAccountTV = (TextView) findViewById(R.id.create_account_tv);
		MenuViewFactory.setTextViewWidth(createAccountTV, (int) (metrics.widthPixels * 0.9d));

		createAccountButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled before the account screen starts so a second tap cannot launch it
				// again. It is re-enabled after 3000 ms unless this activity is finishing.
				createAccountButton.setEnabled(false);
				startActivity(new Intent("com.ralnovio.seabattleworld.activity.CREATE_ACCOUNT"));

				// The no-argument Handler uses the current thread's looper, which is the main
				// thread here because clicks are delivered there.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {

						if (isFinishing()) {
							return;
						}

						// onDestroy nulls the button fields, so this check stops the delayed
						// runnable from touching a destroyed screen.
						if (createAccountButton != null) {
							createAccountButton.setEnabled(true);
						}

					}

				}, 3000);
			}

		});

		// Dims the button while it is pressed and restores it on release. Returning false lets the
		// click listener still receive the tap.
		createAccountButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					view.setAlpha(0.65f);
				}
				if(event.getAction() == MotionEvent.ACTION_UP){
					view.setAlpha(1);
				}
                return false;
            }
        });

		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the same 3-second re-enable as create-account, except the delay is
				// scheduled before the login screen starts.
				loginButton.setEnabled(false);

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {

						if (isFinishing()) {
							return;
						}

						if (loginButton != null) {
							loginButton.setEnabled(true);
						}

					}

				}, 3000);

				startActivity(new Intent("com.ralnovio.seabattleworld.activity.LOGIN"));
			}

		});

		loginButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					view.setAlpha(0.65f);
				}
				if(event.getAction() == MotionEvent.ACTION_UP){
					view.setAlpha(1);
				}
                return false;
            }
        });

		guestButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// All three buttons stay disabled while the guest dialog and registration run, so
				// no other sign-in path can start in the meantime.
				loginButton.setEnabled(false);
				createAccountButton.setEnabled(false);
				guestButton.setEnabled(false);

				AppUtils.showConfirmDialog(RootMenuActivity.this, "Playing as a guest means that you will not be able to use all features of the game, for example a personal profile picture or chat with other players. A guest account can however be converted into a registered account at any time.", "Play as Guest", "Cancel", new AppUtils.DialogCallback() {
					
					// Without fine-location permission, a request is made and registration
					// continues from onRequestPermissionsResult. Otherwise registration starts at
					// once.
					@Override
					public void onComplete() {
						
						if (ContextCompat.checkSelfPermission(RootMenuActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(RootMenuActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
						}else{
							registerGuestAccount();
						}
						
					}

					// Cancelling restores every button, each guarded against fields nulled by
					// onDestroy.
					@Override
					public void onCancel() {
						
						if (loginButton != null) {
							loginButton.setEnabled(true);
						}
						
						if (createAccountButton != null) {
							createAccountButton.setEnabled(true);
						}
						
						if (guestButton != null) {
							guestButton.setEnabled(true);
						}
						
					}


				});

			}
		});

		guestButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					view.setAlpha(0.65f);
				}
				if(event.getAction() == MotionEvent.ACTION_UP){
					view.setAlpha(1);
				}
                return false;
            }
        });

	}

	/**
	 * Shows a progress dialog and gathers the app version, OS and device strings and a country
	 * code. It then registers a guest with a fresh 10-character password, and the reply is handled
	 * on uiHandler.
	 */
	private void registerGuestAccount() {
			
			progressDialog = new ProgressDialog(RootMenuActivity.this);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
	
			// Stays null if the package lookup fails, and null is then sent as the version.
			String appVersion = null;
	
			try {
				final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				appVersion = pInfo.versionName;
			} catch (final PackageManager.NameNotFoundException e1) {
			}
	
			// Produces text such as "13 (API 33)"; the device name is the brand and model joined
			// by a space.
			final String osVersion = Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
			final String deviceName = Build.BRAND + " " + Build.MODEL;
	
			String locale;
	
			// The location-based country code is tried first, and an IOException falls back to the
			// device's own country code.
			try {
				LocationUtils.getInstance().startLocationUpdates(RootMenuActivity.this, 0);
				locale = LocationUtils.getInstance().getCountryCode();
			} catch (IOException e) {
				locale = AppUtils.getDeviceCountryCode();
			}
	
			// Kept in a final local so the reply handler stores the same password that was
			// registered.
			final String password = AppUtils.generateRandomString(10);
			final String deviceLocale = locale;
	
			// "0" is sent as the registration id when none has been stored yet.
			ServerRequests2.registerGuestUser(RootMenuActivity.this, password, locale,  PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("registration_id", "0"), appVersion, osVersion, deviceName, new ResponseListener() {
				
				// Only dismisses the progress dialog; it neither navigates nor re-enables the
				// buttons.
				@Override
				public void onResponse(ServerException e) {
					
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					
	
				}
	
				// The server's reply string arrives here and is posted to uiHandler so dialogs,
				// views and preferences are handled on the main looper.
				@Override
				public void onFailure(final String s) {
					
					uiHandler.post(new Runnable() {
						
						@Override
						public void run() {
							
							// Skips all handling if the screen closed while the reply was pending.
							if (isFinishing()) {
								return;
							}
				
				
							if (AppConstants.debugEnabled) {
								Log.d(TAG, s);
							}
				
							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}
				
							// A "3" reply shows the blocked message and leaves the buttons
							// disabled.
							if (s.equals("3")) {
								
								AppUtils.showMessageDialog(RootMenuActivity.this, "Device Blocked", "This device has been misusing Harborline Play and may no longer connect.");
								
							} else if (s.equals("4")) {
								
								// A "4" reply re-enables the buttons so another attempt can be
								// made later.
								AppUtils.showMessageDialog(RootMenuActivity.this, "Guest Account", "This device may not register another guest account right now. Please try again later.");
								
								if (loginButton != null) {
									loginButton.setEnabled(true);
								}
								
								if (createAccountButton != null) {
									createAccountButton.setEnabled(true);
								}
								
								if (guestButton != null) {
									guestButton.setEnabled(true);
								}
								
							} else {
				
								// Any other reply must split into exactly two parts on "|". For
								// example, "ABC|Captain" gives split[0] = "ABC", stored as "abc",
								// and split[1] = "Captain". Any other shape is reported as an
								// unknown response.
								final String[] split = s.split("\\|");
				
								if (split.length == 2) {
				
									// Stores the account together with the generated password and
									// the first-run defaults for chat, sound, notifications and
									// startup behaviour.
									final SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(RootMenuActivity.this).edit();
									prefsEditor.putString("email", split[0].toLowerCase(Locale.ROOT));
									prefsEditor.putString("nickname", split[1]);
									prefsEditor.putString("password", password);
									prefsEditor.putBoolean("chat", false);
									prefsEditor.putBoolean("chat_check", false);
									prefsEditor.putBoolean("sound", true);
									prefsEditor.putBoolean("push_sound", true);
									prefsEditor.putBoolean("selectSafeMode", true);
									prefsEditor.putBoolean("push_notification", true);
									prefsEditor.putBoolean("push_notification_check", true);
									prefsEditor.putLong("latestConfigurationDownload", 0);
									prefsEditor.putString("osVersion", osVersion);
									prefsEditor.putString("deviceName", deviceName);
									prefsEditor.putString("locale", deviceLocale);
									prefsEditor.putBoolean("set_auto_transition_on_startup", false);
									prefsEditor.putBoolean("guest_account_created", true);
				
									// commit writes synchronously, so the stored email is already
									// present when the main menu starts and when onResume here
									// checks it.
									prefsEditor.commit();
				
									startActivity(new Intent("com.ralnovio.seabattleworld.activity.MAINMENU"));
									finish();
				
								} else {
				
									AppUtils.showMessageDialog(RootMenuActivity.this, "Unknown Response", "An unknown response was received from Harborline Play servers. Please try again later.");
								}
				
							}
						}
						
					});
				}
	
		});
	
	}
		

	/**
	 * Nulling the buttons makes the pending delayed runnables skip them, and an open progress
	 * dialog is dismissed so it does not outlive the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.createAccountButton = null;
		this.loginButton = null;
		this.guestButton = null;
		this.logoView = null;
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
		this.progressDialog = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHandler = new Handler(Looper.getMainLooper());
		setupViews();
	}

	/**
	 * A non-empty stored email, as written by guest registration, sends the user straight to the
	 * main menu and closes this screen.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("email", "").equals("")) {
			startActivity(new Intent("com.ralnovio.seabattleworld.activity.MAINMENU"));
			finish();
		}

	}

	/**
	 * Guest registration proceeds whether the permission was granted or denied; only the request
	 * code decides whether anything happens.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				registerGuestAccount();
			}else{
				registerGuestAccount();
			}
		}
	}






}
