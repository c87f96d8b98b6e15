/*
 * Lets a logged-in player change their account password. The save listener checks the three fields
 * against each other and against the password kept in default shared preferences. It then passes
 * the stored email, the old password, the new password and device details to
 * ServerRequests2.updateUserWithDialog. The completion work is posted through a main-looper
 * handler created in onCreate; it stores the new password and shows a confirmation dialog whose OK
 * button closes the screen. onStart closes the activity whenever the stored email or password is
 * empty, and onDestroy detaches the back button, unbinds the layout's drawables and drops the view
 * references.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.widget.BackButton;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerRequests2;

public class ChangePasswordActivity extends Activity {

    /**
     * Bound to the main looper in onCreate, so runnables posted from the server listener run on
     * the UI thread whatever thread delivers the callback.
     */
    private Handler handler;

    private RelativeLayout relativeLayout;
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText newPasswordAgainField;
    private Button saveButton;
    private BackButton backButton;

    private class SaveClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Checks run in this order and only the first failure is shown. The old password must
            // equal the stored preference exactly, and String.equals compares case-sensitively.
            if (oldPasswordField.getText().toString().equals("")) {
                AppUtils.showMessageDialog(ChangePasswordActivity.this,
                        getString(R.string.illegal_password), getString(R.string.you_must_enter_a_password_for_your_account));
            } else if (!oldPasswordField.getText().toString().equals(
                    PreferenceManager.getDefaultSharedPreferences(
                            ChangePasswordActivity.this).getString(
                            "password", ""))) {
                AppUtils.showMessageDialog(ChangePasswordActivity.this,
                        getString(R.string.illegal_password), getString(R.string.the_password_you_have_entered));

            } else if (!AppUtils.isValidPassword(
                    newPasswordField.getText().toString())) {
                AppUtils.showMessageDialog(ChangePasswordActivity.this,
                        getString(R.string.illegal_password), "Your password must be between 5 and 32 characters long and must only contain letters: a-Z, digits: 0-9 and/or special characters: !~@#$^-_.");
            }else if (oldPasswordField.getText().toString().equals(
                    newPasswordField.getText().toString())) {
                AppUtils.showMessageDialog(ChangePasswordActivity.this,
                        getString(R.string.illegal_password), getString(R.string.the_old_and_new_password_is_the_same));
            } else if (!newPasswordField.getText().toString().equals(
                    newPasswordAgainField.getText().toString())) {
                AppUtils.showMessageDialog(ChangePasswordActivity.this,
                        getString(R.string.illegal_password), getString(R.string.entered_passward_no_match));
            } else {
                // Read now: the field is gone once the screen is destroyed before the reply arrives.
                final String newPassword = newPasswordField.getText().toString();
                // The request carries the stored email and current password as credentials, plus
                // the new password. A missing registration_id is sent as '0', and missing version
                // or device values are sent as empty strings.
                ServerRequests2.updateUserWithDialog(ChangePasswordActivity.this,
                        PreferenceManager.getDefaultSharedPreferences(
                                ChangePasswordActivity.this).getString("email", ""),
                        PreferenceManager.getDefaultSharedPreferences(
                                ChangePasswordActivity.this).getString("password", ""),
                        newPasswordField.getText().toString(),
                        PreferenceManager.getDefaultSharedPreferences(
                                ChangePasswordActivity.this).getString("registration_id", "0"),
                        PreferenceManager.getDefaultSharedPreferences(
                                ChangePasswordActivity.this).getString("appVersion", ""),
                        PreferenceManager.getDefaultSharedPreferences(
                                ChangePasswordActivity.this).getString("osVersion", ""),
                        PreferenceManager.getDefaultSharedPreferences(
                                ChangePasswordActivity.this).getString("deviceName", ""),
                        new ResponseListener() {

                            // Left empty, so nothing on this screen reacts to this callback.
                            @Override
                            public void onResponse(final ServerException result) {

                            }

                            // The password change is applied from this callback: the posted
                            // runnable saves the new password and reports success.
                            @Override
                            public void onFailure(final String error) {

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        SharedPreferences.Editor editor = PreferenceManager
                                                .getDefaultSharedPreferences(
                                                        ChangePasswordActivity.this)
                                                .edit();
                                        editor.putString("password", newPassword);
                                        editor.commit();
                                        // The preference write above comes first, so the stored
                                        // password follows the server even when the screen was
                                        // closed before the reply. Only the dialog is skipped,
                                        // since a destroyed activity cannot show one.
                                        if (isDestroyed())
                                            return;
                                        // Not cancelable, so the only way out is OK, which
                                        // finishes the activity.
                                        new AlertDialog.Builder(
                                                ChangePasswordActivity.this)
                                                .setCancelable(false)
                                                .setTitle(R.string.succeeded)
                                                .setIcon(R.mipmap.ic_launcher)
                                                .setMessage(
                                                        R.string.your_account_password_was_changed)
                                                .setPositiveButton(
                                                        R.string.ok,
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                                ChangePasswordActivity.this
                                                                        .finish();
                                                            }
                                                        }).show();
                                    }
                                });
                            }
                        });
            }
        }

    }

    /**
     * Treats the user as logged out when either the stored email or the stored password is empty,
     * and closes the screen.
     */
    private void finishIfNotLoggedIn() {
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getString("email", "").equals("")
                || PreferenceManager.getDefaultSharedPreferences(this)
                .getString("password", "").equals("")) {
            this.finish();
        }
    }

    private void initViews() {
        this.setContentView(R.layout.changepassword);
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        oldPasswordField = (EditText) findViewById(R.id.old_password);
        oldPasswordField.setTypeface(Typeface.DEFAULT);
        oldPasswordField.setTransformationMethod(new PasswordTransformationMethod());
        newPasswordField = (EditText) findViewById(R.id.new_password);
        newPasswordField.setTypeface(Typeface.DEFAULT);
        newPasswordField.setTransformationMethod(new PasswordTransformationMethod());
        newPasswordAgainField = (EditText) findViewById(R.id.new_password_again);
        newPasswordAgainField.setTypeface(Typeface.DEFAULT);
        newPasswordAgainField.setTransformationMethod(new PasswordTransformationMethod());
        saveButton = (Button) findViewById(R.id.save);
        saveButton.setOnClickListener(new SaveClickListener());

        backButton = (BackButton) findViewById(R.id.backButton);
        backButton.attach(this);

        DisplayMetrics dm = MenuViewFactory.getDisplayMetrics(this);
        // Each field is sized to 90% of the display width; for example, a 1080 px wide screen
        // gives (int)(1080 * .9) = 972 px.
        MenuViewFactory.setEditTextWidth(oldPasswordField, (int) (dm.widthPixels * .9));
        MenuViewFactory.setEditTextWidth(newPasswordField, (int) (dm.widthPixels * .9));
        MenuViewFactory.setEditTextWidth(newPasswordAgainField, (int) (dm.widthPixels * .9));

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

        // Pairs with attach(this) in initViews; the guard covers a field that was never assigned.
        if (backButton != null) {
            backButton.detach();
        }
        AppUtils.unbindDrawables(relativeLayout);
        backButton = null;
        relativeLayout = null;

        // Views are dropped after unbinding. The pending success runnable never touches these
        // fields, so a late server reply still works after they are nulled.
        oldPasswordField = null;
        newPasswordField = null;
        newPasswordAgainField = null;
        saveButton = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Skips the login check when the activity is already finishing, so finish is not requested
        // again.
        if (isFinishing()) {
            return;
        }

        // Runs on every start, not only at creation, so returning to this screen after the stored
        // credentials were cleared closes it.
        finishIfNotLoggedIn();
    }
}
