/*
 * Shows the settings screen for a guest account with two rows. One is a picture row that opens
 * account conversion; the other is the nickname, which opens nickname change if enough days have
 * passed since the last change. The rows are rebuilt in onResume after the container is cleared,
 * so a nickname changed on another screen appears on return. onCreate must set inflater and run
 * initViews first, because the row builders use inflater and settingsContainer. onStart closes the
 * screen when the stored email or password is empty.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.utils.DateUtils;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.widget.BackButton;
import com.ralnovio.seabattleworld.widget.LogoutButton;

public class GuestAccountSettingsActivity extends Activity {
	
	private static final String TAG = "GuestAccountSettingsActivity";
	
	private LinearLayout settingsContainer;
	private BackButton backButton;
	private LogoutButton logoutButton;
	private LayoutInflater inflater;
	private RelativeLayout relativeLayout;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		initViews();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (!isFinishing()) {
			finishIfNotLoggedIn();
		}
	}
	
	private void finishIfNotLoggedIn() {
		String email = PreferenceManager.getDefaultSharedPreferences(GuestAccountSettingsActivity.this).getString("email", "");
		String password = PreferenceManager.getDefaultSharedPreferences(GuestAccountSettingsActivity.this).getString("password", "");
		if (email.equals("") || password.equals("")) {
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (backButton != null) {
			backButton.detach();
		}
		DrawableCache.getInstance().clearCache();
		AppUtils.unbindDrawables(relativeLayout);
		if (settingsContainer != null) {
			settingsContainer.removeAllViews();
		}
		settingsContainer = null;
		backButton = null;
		logoutButton = null;
		relativeLayout = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (settingsContainer != null) {
			settingsContainer.removeAllViews();
		}
		// Order sets the on-screen order: picture row, an empty spacer line, then nickname.
		addPictureRow();
		addSpacer();
		addNicknameRow();
	}
	
	private ImageView userImage;
	
	/**
	 * The nickname shown comes from the "nickname" preference, default empty. The header height is
	 * fixed at 45 dp, e.g. 90 px at density 2.0.
	 */
	private void addNicknameRow() {
		View passwordLayout = inflater.inflate(R.layout.account_change_textbox, null);
		RelativeLayout layout = (RelativeLayout) passwordLayout.findViewById(R.id.background);
		layout.setBackgroundResource(R.drawable.hole_gradient_rounded);
		
		TextView titleText = (TextView) passwordLayout.findViewById(R.id.header);
		titleText.setText(getString(R.string.nickname));

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
		params.height = (int) (45 * MenuViewFactory.getDisplayMetrics(this).density);
		titleText.setLayoutParams(params);
		titleText.requestLayout();
		
		TextView textView = (TextView) passwordLayout.findViewById(R.id.accountText);
		textView.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("nickname", ""));
		passwordLayout.setOnClickListener(new NicknameClickListener());
		settingsContainer.addView(passwordLayout);
	}
	
	private void addPictureRow() {
		View pictureLayout = inflater.inflate(R.layout.change_picture, null);
		RelativeLayout layout = (RelativeLayout) pictureLayout.findViewById(R.id.background);
		layout.setBackgroundResource(R.drawable.bottom_rounded);
		
		userImage = (ImageView) pictureLayout.findViewById(R.id.userImage);
		Drawable drawable = DrawableCache.getInstance().getDrawable(GuestAccountSettingsActivity.this, "user");
		userImage.setImageDrawable(drawable);
		
		ViewGroup.LayoutParams params = userImage.getLayoutParams();
		// Base factor is larger than on the friends rows. With density 2.0, large gives 60*2.0*1.4
		// = 168 px, medium 156 px, otherwise 144 px.
		double factor = 1.2;
		if (AppUtils.isLargeScreen(this.getApplicationContext())) {
			factor = 1.4;
		}
		else if (AppUtils.isMediumScreen(getApplicationContext())) {
			factor = 1.3;
		}
		params.height = (int) ((double) (60 * MenuViewFactory.getDisplayMetrics(this).density) * factor);
		params.width = (int) ((double) (60 * MenuViewFactory.getDisplayMetrics(this).density) * factor);
		userImage.setLayoutParams(params);
		userImage.requestLayout();
		
		TextView title = (TextView) pictureLayout.findViewById(R.id.title);
		title.setText("Convert to Registered Account");

		pictureLayout.setOnClickListener(new ConvertAccountClickListener());
		// The tag holds the stored email, or an empty string when none is saved.
		pictureLayout.setTag(PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""));
		settingsContainer.addView(pictureLayout);
	}
	
	private void addSpacer() {
		TextView textView = new TextView(GuestAccountSettingsActivity.this);
		textView.setText("");
		settingsContainer.addView(textView);
	}
	
	private class NicknameClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The allowed interval is the "nick_change_days" preference, default 1 day, converted
			// to minutes for the check. For example, 3 days gives 3*24*60 = 4320 minutes. With no
			// saved "last_nick_change_days" the timestamp defaults to 0, which is checked against
			// that limit.
			int days = PreferenceManager.getDefaultSharedPreferences(GuestAccountSettingsActivity.this).getInt("nick_change_days", 1);
			boolean timeHasPassed = DateUtils.isOlderThanMinutes(PreferenceManager.getDefaultSharedPreferences(GuestAccountSettingsActivity.this).getLong("last_nick_change_days", 0), (days * 24 * 60));
			if (timeHasPassed) {
				Intent intent = new Intent("com.ralnovio.seabattleworld.activity.CHANGE_NICKNAME");
				startActivity(intent);
			}
			else {
				AppUtils.showMessageDialog(GuestAccountSettingsActivity.this, "Change Nick", "Sorry, but you may only change your nickname once every "+days+" day period.");
			}
		}
	}
	
	private class ConvertAccountClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent("com.ralnovio.seabattleworld.activity.CONVERTACCOUNT");
			startActivity(intent);
			// Finishing after the launch means back from the conversion screen does not return to
			// the guest settings.
			finish();
		}
	}
	
	private void initViews() {
		setContentView(R.layout.guestaccountsettings);
		relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.attach(this);
		settingsContainer = (LinearLayout) findViewById(R.id.accountSettings);
		logoutButton = (LogoutButton) findViewById(R.id.logout);
		logoutButton.attach(GuestAccountSettingsActivity.this);
	}
}
