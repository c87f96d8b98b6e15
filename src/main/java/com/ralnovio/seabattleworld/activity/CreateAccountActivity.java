/*
 * Collects a nickname, email and password on a sign-up screen, validates them, and registers the
 * account with the server. A tap on the sign-up button runs the checks in SignUpClickListener and
 * then shows a confirmation dialog. Its OK button either requests fine location permission, with
 * onRequestPermissionsResult continuing, or calls createAccount directly. createAccount writes
 * device details and default settings to the default shared preferences, sends the request through
 * ServerRequests2, and handles the reply on the main thread through the handler created in
 * onCreate.
 */
package com.ralnovio.seabattleworld.activity;

import android.Manifest;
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.server.AchievementSync;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests2;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.LocationUtils;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.widget.BackButton;

import java.io.IOException;
import java.util.Locale;

public class CreateAccountActivity extends Activity {

    private EditText nicknameField;

    private EditText emailField;

    private EditText passwordField;

    private EditText passwordAgainField;

    private Button signUpButton;

    private RelativeLayout rootLayout;

    /**
     * Bound to the main looper in onCreate. The server callback posts through it so that
     * preference, achievement and dialog work runs on the UI thread.
     */
    private Handler handler;

    private BackButton backButton;

    private TextView signupInfoText;

    /**
     * Ties the location permission request to the matching case in onRequestPermissionsResult.
     */
    private final static int PERMISSION_REQUEST_CODE = 100;

    /**
     * Uses handler and the input fields, so it must run after onCreate. It is reached from the
     * confirmation dialog's OK button or from the permission result.
     */
    private void createAccount() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The password field's window token is used to hide the soft keyboard, since the
        // confirmation dialog is shown after the user has been typing.
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

        // Sets default chat, sound and notification preferences for the new account. Nothing is
        // stored until the commit below.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("chat", false);
        editor.putBoolean("chat_check", false);
        editor.putBoolean("sound", true);
        editor.putBoolean("push_sound", true);
        editor.putBoolean("selectSafeMode", true);
        editor.putBoolean("push_notification", true);
        editor.putBoolean("push_notification_check", true);

        String softwareversion;
        try {
            softwareversion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            // If the package lookup fails, appVersion is left unwritten, and the request below
            // then reads it back as an empty string.
            editor.putString("appVersion", softwareversion);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // For example, release "13" on SDK 33 gives "13 (API 33)".
        String osVersionInfo = Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
        String deviceInfo = Build.BRAND + " " + Build.MODEL;

        editor.putString("osVersion", osVersionInfo);
        editor.putString("deviceName", deviceInfo);

        try {
            LocationUtils.getInstance().startLocationUpdates(this, 0);
            String loc = LocationUtils.getInstance().getCountryCode();
            // A null or "XX" country from LocationUtils falls back to the device country code, as
            // an IOException does.
            if(loc == null || loc.equals("XX")) {
                editor.putString("locale", AppUtils.getDeviceCountryCode());
            } else {
                editor.putString("locale", loc);
            }
        } catch (IOException e) {
            editor.putString("locale", AppUtils.getDeviceCountryCode());
        }
        // The commit runs before the request below reads appVersion, osVersion and deviceName back
        // from the same preferences.
        editor.commit();

        // Read now: the fields are gone once the screen is destroyed before the reply arrives.
        final String nickname = nicknameField.getText().toString();
        // Lowercasing with Locale.ROOT keeps the result independent of the device language. The
        // request sends the email lowercased the same way.
        final String email = emailField.getText().toString().toLowerCase(Locale.ROOT);
        final String password = passwordField.getText().toString();
        // The registration_id preference defaults to "0" when absent. The uppercased device
        // country code is sent here, separately from the stored "locale" value.
        ServerRequests2.registerUser(this, emailField.getText().toString()
                .toLowerCase(Locale.ROOT), this.passwordField.getText().toString(), nicknameField
                .getText().toString(), PreferenceManager.getDefaultSharedPreferences(this).getString("registration_id", "0"),
                PreferenceManager.getDefaultSharedPreferences(this).getString("appVersion", ""),
                PreferenceManager.getDefaultSharedPreferences(this).getString("osVersion", ""),
                PreferenceManager.getDefaultSharedPreferences(this).getString("deviceName", ""),
                AppUtils.getDeviceCountryCode().toUpperCase(), new ResponseListener() {

                    @Override
                    public void onFailure(String error) {
                        // The callback can arrive off the UI thread, so the work is posted to the
                        // main looper.
                        handler.post(new Runnable() {

                            public void run() {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CreateAccountActivity.this).edit();
                                editor.putString("nickname", nickname);
                                editor.putString("email", email);
                                editor.putString("password", password);

                                editor.putBoolean("set_auto_transition_on_startup", false);
                                editor.commit();

                                AchievementSync achievementSync = new AchievementSync();
                                achievementSync.resetAchievements(getApplicationContext());
                                // The preference writes and the achievement reset happen even when
                                // the screen is gone. Only the dialog is skipped, because it needs
                                // a live activity window.
                                if (isDestroyed())
                                    return;

                                AlertDialog dlg = new AlertDialog.Builder(CreateAccountActivity.this).setTitle(
                                        R.string.registration_succeeded).setIcon(R.mipmap.ic_launcher).setCancelable(false)
                                        .setMessage(R.string.your_account_was_created_succesfully).setPositiveButton(
                                                R.string.ok, new DialogInterface.OnClickListener() {

                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The dialog is not cancelable, so this button is
                                                        // the only way it closes and ends the screen.
                                                        finish();
                                                    }
                                                }).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(ServerException error) {

                    }
                });
    }

    /**
     * Inflates the layout, wires the back and sign-up buttons, and sizes the inputs relative to
     * the screen width.
     */
    private void initViews() {
        setContentView(R.layout.createaccount);

        rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

        backButton = (BackButton) findViewById(R.id.backButton);
        backButton.attach(this);

        this.emailField = (EditText) findViewById(R.id.email_address);
        this.nicknameField = (EditText) findViewById(R.id.nickname);
        this.passwordField = (EditText) findViewById(R.id.password);
        this.passwordField.setTypeface(Typeface.DEFAULT);
        // Masks typed characters while keeping the default typeface. The repeat-password field
        // below gets the same treatment.
        this.passwordField.setTransformationMethod(new PasswordTransformationMethod());
        this.passwordAgainField = (EditText) findViewById(R.id.password_again);
        this.passwordAgainField.setTypeface(Typeface.DEFAULT);
        this.passwordAgainField.setTransformationMethod(new PasswordTransformationMethod());

        signUpButton = (Button) findViewById(R.id.sign_up);
        signUpButton.setOnClickListener(new SignUpClickListener());

        signupInfoText = (TextView) findViewById(R.id.signup_info_tv);

        DisplayMetrics displaymetrics = MenuViewFactory.getDisplayMetrics(this);
        // On a screen 1080 pixels wide, each field gets (int)(1080 * 0.9) = 972 pixels. The button
        // below gets (int)(1080 * 0.91) = 982 pixels.
        MenuViewFactory.setEditTextWidth(emailField, (int) (displaymetrics.widthPixels * 0.9));
        MenuViewFactory.setEditTextWidth(nicknameField, (int) (displaymetrics.widthPixels * 0.9));
        MenuViewFactory.setEditTextWidth(passwordField, (int) (displaymetrics.widthPixels * 0.9));
        MenuViewFactory.setEditTextWidth(passwordAgainField, (int) (displaymetrics.widthPixels * 0.9));

        MenuViewFactory.setRelativeButtonWidth(signUpButton, (int) (displaymetrics.widthPixels * 0.91));

        MenuViewFactory.setRelativeTextViewWidth(signupInfoText, (int) (displaymetrics.widthPixels * 0.9));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler(Looper.getMainLooper());

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This runs before rootLayout is set to null, because it needs the layout reference. The
        // fields are nulled afterwards, which is why createAccount captures their text before the
        // request.
        AppUtils.unbindDrawables(rootLayout);
        this.emailField = null;
        this.nicknameField = null;
        this.passwordField = null;
        this.passwordAgainField = null;
        this.signUpButton = null;
        this.rootLayout = null;
        this.signupInfoText = null;
    }

    private class LoginClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            startActivity(new Intent("com.ralnovio.seabattleworld.activity.LOGIN"));
            finish();
        }

    }

    private class SignUpClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Checks run in a fixed order: email, nickname, password, then the password match. The
            // first failure shows a dialog and stops the click.
            if (!AppUtils.isValidEmail(emailField.getText().toString())) {
                AppUtils.showMessageDialog(CreateAccountActivity.this, getString(R.string.illegal_email),
                        getString(R.string.please_enter_a_valid_email_address));
                return;
            }

            String nickname = nicknameField.getText().toString();
            if (nickname.equals("")) {
                AppUtils.showMessageDialog(CreateAccountActivity.this, getString(R.string.illegal_nickname),
                        getString(R.string.you_must_enter_a_nickname));
                return;
            }

            // better use regex?
            if (nickname.length() < 1 || nickname.length() > 16 || !AppUtils.isValidText(nickname)) {
                AppUtils.showMessageDialog(CreateAccountActivity.this, getString(R.string.illegal_nickname),
                        getString(R.string.your_nickname_must_be_between));
                return;
            }

            String psw = passwordField.getText().toString();
            if (psw.equals("")) {
                AppUtils.showMessageDialog(CreateAccountActivity.this, getString(R.string.illegal_password),
                        getString(R.string.you_must_enter_a_password_for_your_account));
                return;
            }

            // better use regex?
            if (psw.length() < 5 || psw.length() > 32 || !AppUtils.isValidText(psw)) {
                AppUtils
                        .showMessageDialog(
                                CreateAccountActivity.this,
                                getString(R.string.illegal_password),
                                getString(R.string.your_password_must_be_between_));
                return;
            }

            // Compares the current text of both password fields exactly, case included.
            if (!passwordField.getText().toString().equals(passwordAgainField.getText().toString())) {
                AppUtils.showMessageDialog(CreateAccountActivity.this, getString(R.string.illegal_password),
                        getString(R.string.entered_passward_no_match));
                return;
            }

            AlertDialog alert = new AlertDialog.Builder(CreateAccountActivity.this).setTitle(
                    getString(R.string.important_information)).setIcon(R.mipmap.ic_launcher).setMessage(
                    getString(R.string.nickname_eula_information, PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                            .getInt("nick_change_days", 1))).setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // If location permission is already granted, the account is created at
                            // once. Otherwise the flow resumes in onRequestPermissionsResult.
                            if (ContextCompat.checkSelfPermission(CreateAccountActivity.this,
                                    Manifest.permission.ACCESS_FINE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED) {

                                ActivityCompat.requestPermissions(CreateAccountActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        PERMISSION_REQUEST_CODE);
                            } else {
                                createAccount();
                            }
                        }

                    }).setNegativeButton(R.string.cancel, null).show();

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request code sent from the confirmation dialog is handled here.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                }

                // createAccount runs whether or not the permission was granted. A denied or
                // cancelled request still proceeds, and the location lookup inside uses its
                // fallback paths.
                createAccount();
            }
        }
    }

}
