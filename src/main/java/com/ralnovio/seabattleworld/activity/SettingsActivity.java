/*
 * Lists four settings rows: account, friends, blocked users and other. Each row opens another
 * screen when tapped. onCreate builds the rows once, and onResume closes the screen if the stored
 * email or password is empty, or rebuilds the rows when the premiumApp preference is true. The
 * account row chooses the guest or the regular account screen from the stored email.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.utils.Preferences;
import com.ralnovio.seabattleworld.widget.BackButton;

public class SettingsActivity extends Activity {

	private static final String	TAG	= SettingsActivity.class.getSimpleName();

	private LinearLayout		settingsList;

	private BackButton			backButton;

	private RelativeLayout		rootLayout;

	/**
	 * Has a side effect: when either the stored email or password is empty it also calls finish(),
	 * so callers only need to hide the window.
	 */
	private boolean isLoggedIn() {
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", "").equals("") || PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "").equals("")) {

			finish();
			return false;
		}

		return true;
	}

	private void initViews() {

		setContentView(R.layout.settings);

		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

		settingsList = (LinearLayout) findViewById(R.id.settingsList);
		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.attach(this);
	}

	private void addAccountRow() {

		// Row height is 45 dp converted to pixels, for example 45 * 2.0 = 90 px at density 2.0.
		settingsList.addView(MenuViewFactory.createRankingView(getApplicationContext(), MenuViewFactory.MenuPosition.MIDDLE, (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), "settings_account", (int) (45 * MenuViewFactory.getDisplayMetrics(SettingsActivity.this).density), getString(R.string.account), getString(R.string.manage_your_rw_account), new OpenAccountListener()));
	}

	private void addBlockedUsersRow() {

		settingsList.addView(MenuViewFactory.createRankingView(getApplicationContext(), MenuViewFactory.MenuPosition.MIDDLE, (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), "blocked_user", (int) (45 * MenuViewFactory.getDisplayMetrics(SettingsActivity.this).density), getString(R.string.block_list), getString(R.string.manage_blocklist), new OpenBlockedUsersListener()));
	}

	private void addFriendsRow() {

		settingsList.addView(MenuViewFactory.createRankingView(getApplicationContext(), MenuViewFactory.MenuPosition.MIDDLE, (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), "settings_friends", (int) (45 * MenuViewFactory.getDisplayMetrics(SettingsActivity.this).density), getString(R.string.friends), getString(R.string.manage_your_friends), new OpenFriendsListener()));
	}

	private void addOtherRow() {

		// Added last in both onCreate and onResume, so it is the only row created with the BOTTOM
		// position.
		settingsList.addView(MenuViewFactory.createRankingView(getApplicationContext(), MenuViewFactory.MenuPosition.BOTTOM, (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), "settings_other", (int) (45 * MenuViewFactory.getDisplayMetrics(SettingsActivity.this).density), getString(R.string.other), getString(R.string.manage_miscellaneous_settings), new OpenPreferencesListener()));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Detaches the back button, unbinds drawables under the root layout and removes the rows
	 * before the fields are nulled.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (backButton != null) {
			backButton.detach();
		}

		AppUtils.unbindDrawables(rootLayout);

		if (settingsList != null) {
			settingsList.removeAllViews();
		}

		backButton = null;
		settingsList = null;
		rootLayout = null;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();

		addAccountRow();
		addFriendsRow();
		addBlockedUsersRow();
		addOtherRow();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (AppConstants.debugEnabled) {
			Log.d(TAG, "onResume");
		}

		// Skips the login check when the screen is already closing, for example after an earlier
		// finish().
		if (this.isFinishing()) {
			return;
		}

		// closes the screen if the user isn't logged in
		if (!isLoggedIn()) {

			if (AppConstants.debugEnabled) {
				Log.d(TAG, "checkAppValidation false");
			}

			// Hides the window while the finish() called inside isLoggedIn takes effect.
			setVisible(false);
		} else {// checks whether the user has bought the app
			if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("premiumApp", false)) {

				// The list is cleared first, because otherwise the rows from onCreate would appear
				// twice.
				settingsList.removeAllViews();

				addAccountRow();
				addFriendsRow();
				addBlockedUsersRow();
				addOtherRow();

			}

		}

	}

	private class OpenFriendsListener implements View.OnClickListener {
		public void onClick(final View v) {
			final Intent myIntent = new Intent("com.ralnovio.seabattleworld.activity.FRIENDS");
			myIntent.putExtra("FROM_ACTIVITY", "settings");
			startActivity(myIntent);
		}
	}

	private class OpenAccountListener implements View.OnClickListener {
		public void onClick(final View v) {
			// A guest email opens the guest account screen, and any other email opens the regular
			// account settings.
			if (AppUtils.isGuestEmail(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("email", ""))) {
				startActivity(new Intent("com.ralnovio.seabattleworld.activity.GUESTACCOUNTSETTINGS"));
			} else {
				startActivity(new Intent("com.ralnovio.seabattleworld.activity.ACCOUNTSETTINGS"));
			}

		}
	}

	private class OpenPreferencesListener implements View.OnClickListener {
		public void onClick(final View v) {
			startActivity(new Intent(SettingsActivity.this, Preferences.class));
		}
	}

	private class OpenBlockedUsersListener implements View.OnClickListener {
		public void onClick(final View v) {
			startActivity(new Intent("com.ralnovio.seabattleworld.activity.BLOCKED_USERS"));
		}
	}

}
