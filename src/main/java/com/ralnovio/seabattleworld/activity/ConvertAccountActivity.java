/*
 * Collects an email, nickname and password to turn the current guest account into a registered
 * one. A tap on the convert button runs ConvertClickListener's checks in order and stops at the
 * first failed one with a message dialog. Once all checks pass, a confirmation dialog appears. Its
 * Continue button writes default settings, device details and a country code to the default shared
 * preferences, then submitConversion sends the request through ServerRequests2. The listener's
 * onFailure callback posts to the main-thread handler, which stores the new credentials and shows
 * a dialog leading to account settings.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests2;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.LocationUtils;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.widget.BackButton;

import java.io.IOException;
import java.util.Locale;

public class ConvertAccountActivity extends Activity {
	
	private RelativeLayout	relativeLayout;
	
	private EditText		emailField;
	private EditText		nicknameField;
	private EditText		passwordField;
	private EditText		passwordAgainField;
	
	private Button			convertButton;
	
	private TextView		signupInfoText;
	
	private BackButton	backButton;

	private Handler handler;
	
	/**
	 * Each check returns early, so a tap shows at most one error dialog and reaches the
	 * confirmation dialog only when every field is acceptable.
	 */
	private class ConvertClickListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			
			// Validate all input text fields
			if(!AppUtils.isValidEmail(emailField.getText().toString())) {
					AppUtils.showMessageDialog(
							ConvertAccountActivity.this, 
							getString(R.string.illegal_email), 
							getString(R.string.please_enter_a_valid_email_address));
				return;
			}
			
			// Letter case does not matter here: "GuestSailor" lowercases to "guestsailor" and is
			// refused.
			if(nicknameField.getText().toString().toLowerCase().startsWith("guest")) {
				AppUtils.showMessageDialog(
						ConvertAccountActivity.this, 
						getString(R.string.illegal_nickname), 
						getString(R.string.your_nickname_is_empty));
				return;
			}
			
			String nickNameStr = nicknameField.getText().toString();
			if(nickNameStr.equals("")) {
				AppUtils.showMessageDialog(
						ConvertAccountActivity.this, 
						getString(R.string.illegal_nickname), 
						getString(R.string.you_must_enter_a_nickname));
				return;
			}
			
			// Accepts 1 to 16 characters that also pass AppUtils.isValidText, so a 17-character
			// name is refused here.
			if(nickNameStr.length() < 1 || nickNameStr.length() > 16 || !AppUtils.isValidText(nickNameStr)) {
				AppUtils.showMessageDialog(
						ConvertAccountActivity.this, 
						getString(R.string.illegal_nickname), 
						getString(R.string.your_nickname_must_be_between));
				return;
			}
			
			String passStr = passwordField.getText().toString();
			if(passStr.equals("")) {
				AppUtils.showMessageDialog(
						ConvertAccountActivity.this, 
						getString(R.string.illegal_password), 
						getString(R.string.you_must_enter_a_password_for_your_account));
				return;
			}
			
			// Passwords need 5 to 32 characters: "abcd" (4) fails, while "abcde" passes if
			// isValidText accepts its characters.
			if(passStr.length() < 5 || passStr.length() > 32 || !AppUtils.isValidText(passStr)) {
				AppUtils.showMessageDialog(
						ConvertAccountActivity.this, 
						getString(R.string.illegal_password), 
						getString(R.string.your_password_must_be_between_));
				return;	
			}
			
			// Both password fields must match exactly, including letter case.
			if(!passwordField.getText().toString().equals(passwordAgainField.getText().toString())) {
				AppUtils.showMessageDialog(
						ConvertAccountActivity.this, 
						getString(R.string.illegal_password), 
						getString(R.string.entered_passward_no_match));
				return;
			}
			
			// The message is formatted with the nick_change_days preference, which defaults to 1
			// when unset. Cancel closes the dialog without saving or sending anything.
			new AlertDialog.Builder(ConvertAccountActivity.this).
					setTitle(getString(R.string.important_information)).
					setIcon(R.mipmap.ic_launcher).
					setMessage(getString(R.string.nickname_eula_information, PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("nick_change_days",1))).
					setPositiveButton("Continue", new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int id) {
			            	// These defaults are committed before the request is sent, so they
			            	// stay stored whatever the server replies.
			            	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ConvertAccountActivity.this).edit();
							editor.putBoolean("chat", false);
						    editor.putBoolean("chat_check", false);
						    editor.putBoolean("sound", true);
						    editor.putBoolean("push_sound", true);
						    editor.putBoolean("selectSafeMode", true);
						    editor.putBoolean("push_notification", true);
						    editor.putBoolean("push_notification_check", true);
						    
						    // If the package name cannot be resolved, appVersion is left as it was
						    // and the remaining settings are still saved.
						    try {
								String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
								editor.putString("appVersion", version);
							} catch (PackageManager.NameNotFoundException e) {}
						    
						    String osVer = Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"; //API Level
						    String devModel = Build.BRAND + " " + Build.MODEL; //Device Name
						    editor.putString("osVersion", osVer); 
						    editor.putString("deviceName", devModel); 

						    // A null or "XX" country from LocationUtils, or an IOException, falls
						    // back to the device's country code, so each of these cases writes a
						    // locale.
						    try {
								LocationUtils.getInstance().startLocationUpdates(ConvertAccountActivity.this, 0);
								String country2 = LocationUtils.getInstance().getCountryCode();
							    if(country2 == null || country2.equals("XX")) {
							    	editor.putString("locale", AppUtils.getDeviceCountryCode()); 
							    }
							    else {
							    	editor.putString("locale", country2); 							    	
							    }
							} catch(IOException ioe) {
						    	editor.putString("locale", AppUtils.getDeviceCountryCode()); 	
							}
							    
						    // commit writes synchronously, so the preferences are stored before
						    // the request starts.
						    editor.commit();
						    submitConversion();
			            }}).
					setNegativeButton(R.string.cancel, null).
					show(); 
		}
	}
	
	private class BackClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			startActivity(new Intent("com.ralnovio.seabattleworld.activity.LOGIN"));
			finish();
		}		
	}
	
	/**
	 * Sends the stored guest email and password together with the new email, password and
	 * nickname.
	 */
	private void submitConversion() {
		// A null nickname is sent when the field matches the stored one ignoring case. For
		// example, stored "Captain" and typed "captain" give null, while "Captain2" is sent as
		// typed.
		String nicknameToSave = nicknameField.getText().toString().equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("nickname", "")) ? null : nicknameField.getText().toString();
		
		// Read now: the fields are gone once the screen is destroyed before the reply arrives.
		final String nickname = nicknameField.getText().toString();
		final String email = emailField.getText().toString().toLowerCase(Locale.ROOT);
		final String password = passwordField.getText().toString();
		ServerRequests2.convertGuestUser(this, 
				  PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("email", ""), 
				  PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("password", ""), 
				  emailField.getText().toString().toLowerCase(Locale.ROOT), 
				  passwordField.getText().toString(), 
				  nicknameToSave, 
				  new ResponseListener() {
					@Override
					public void onResponse(ServerException ex){}
					@Override
					public void onFailure(String text) {
						// Posting to the main-looper handler moves the preference writes and
						// dialog creation onto the UI thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ConvertAccountActivity.this);
								SharedPreferences.Editor editor = sharedPrefs.edit();
								// The captured credentials are saved before the destroyed check,
								// so they are stored even when the screen is already gone.
								editor.putString("nickname", nickname);
							    editor.putString("email", email);
							    editor.putString("password", password);
							    editor.commit();
							    // No dialog is built on a destroyed activity, but the credentials
							    // saved above remain.
							    if (isDestroyed())
							    	return;
								
							    // The dialog cannot be cancelled, so the only way on is OK, which
							    // opens account settings and closes this screen.
							    TextView messageTV = (TextView)
								new AlertDialog.Builder(ConvertAccountActivity.this) 
						        .setTitle("Conversion Succeeded") 
						        .setIcon(R.mipmap.ic_launcher) 
						        .setCancelable(false) 
						        .setMessage("Your guest account was successfully converted into a registered account. Thank you for registering!") 
						        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { 
					            @Override
					            public void onClick(DialogInterface dialog, int id) { 
					               startActivity(new Intent("com.ralnovio.seabattleworld.activity.ACCOUNTSETTINGS"));
					               finish();
					         } 
					        }).show().findViewById(android.R.id.message);
						    // Centres the text by finding the shown dialog's built-in message
						    // view.
						    messageTV.setGravity(Gravity.CENTER);
				    }});
			}});		
	}
	
	/**
	 * Binds the views, masks both password fields while keeping the default typeface, and sizes
	 * the controls relative to screen width.
	 */
	private void initViews() {
		setContentView(R.layout.convertaccount);	
		
		relativeLayout = (RelativeLayout)findViewById(R.id.relativeLayout);

		backButton = (BackButton)findViewById(R.id.backButton);
		// attach receives the guest account settings action string as its target.
		backButton.attach(this, "com.ralnovio.seabattleworld.activity.GUESTACCOUNTSETTINGS");
		
		emailField= (EditText)findViewById(R.id.email_address);
		nicknameField = (EditText)findViewById(R.id.nickname);
		passwordField = (EditText)findViewById(R.id.password);
		passwordField.setTypeface(Typeface.DEFAULT);
		passwordField.setTransformationMethod(new PasswordTransformationMethod());
		passwordAgainField = (EditText)findViewById(R.id.password_again);
		passwordAgainField.setTypeface(Typeface.DEFAULT);
		passwordAgainField.setTransformationMethod(new PasswordTransformationMethod());

		convertButton = (Button)findViewById(R.id.convert_account);
		convertButton.setOnClickListener(new ConvertClickListener());
		
		signupInfoText = (TextView)findViewById(R.id.signup_info_tv);

		DisplayMetrics dsm = MenuViewFactory.getDisplayMetrics(this);

		// The fields and info text take 90% of the screen width and the button takes 91%. On a
		// 1080-pixel-wide screen that is 972 and 982 pixels after truncation.
		MenuViewFactory.setEditTextWidth(emailField, (int)(dsm.widthPixels*0.90)); 	
		MenuViewFactory.setEditTextWidth(nicknameField, (int)(dsm.widthPixels*0.90));
		MenuViewFactory.setEditTextWidth(passwordField, (int)(dsm.widthPixels*0.90));
		MenuViewFactory.setEditTextWidth(passwordAgainField, (int)(dsm.widthPixels*0.90));
		
		MenuViewFactory.setRelativeButtonWidth(convertButton, (int)(dsm.widthPixels*0.91));	

		MenuViewFactory.setRelativeTextViewWidth(signupInfoText, (int)(dsm.widthPixels*0.90));
		
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String nick = sharedPrefs.getString("nickname", "");
		// A stored nickname is prefilled only when it does not start with "guest", so guests begin
		// with an empty nickname field.
		if(!nick.toLowerCase().startsWith("guest")) {
			nicknameField.setText(nick);
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// The handler is created before any request can start, because the network callbacks post
    	// to it.
    	handler = new Handler(Looper.getMainLooper());
        initViews();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
		// Views are released here. A reply arriving later uses the values captured in
		// submitConversion, not these fields.
		AppUtils.unbindDrawables(relativeLayout);
		
		emailField= null;
		nicknameField = null;
		passwordField = null;
		passwordAgainField = null;
		
		convertButton = null;
		relativeLayout = null;
		signupInfoText = null;
	}    
}
