/*
 * Lets a signed-in player submit a new email address. onCreate creates a main-looper Handler,
 * builds the views and shows the current account email; each onStart closes the screen if stored
 * credentials are missing. Saving validates the input locally, sends it along with the stored
 * login email and password, and handles the reply on the main thread through the Handler. A reply
 * of "2" shows an occupied-address message; a reply of "1" saves the address under secondary_email
 * and shows a success dialog that closes the screen.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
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
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.widget.BackButton;

public class ChangeEmailActivity extends Activity{
    private EditText newEmail;
    private BackButton backButton;
    private Button saveButton;
    private Handler handler;
    private TextView currentEmail;
    private RelativeLayout relativeLayout;
    private TextView emailInfo;

    /**
     * Finishes when either stored email or password is empty; a key that was never written also
     * reads as "".
     */
    private void checkCredentials(){
        if(PreferenceManager.getDefaultSharedPreferences(this).getString("email", "").equals("")||
                PreferenceManager.getDefaultSharedPreferences(this).getString("password", "").equals(""))
            finish();
    }
    @Override
    public void onStart() {
        super.onStart();
        // Skipped while the activity is already finishing, so finish is not requested twice.
        if(!isFinishing())checkCredentials();
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        initViews();
        // Shows the account email from AppUtils, which must run after initViews has looked up
        // currentEmail.
        currentEmail.setText(AppUtils.getAccountEmail(getApplicationContext()));
    }

    private void initViews(){
        setContentView(R.layout.changeemail);
        relativeLayout = (RelativeLayout)findViewById(R.id.relativeLayout);
        newEmail = (EditText)findViewById(R.id.new_email);
        currentEmail = (TextView)findViewById(R.id.current_email);
        emailInfo = (TextView)findViewById(R.id.email_info);
        saveButton = (Button)findViewById(R.id.save);
        saveButton.setOnClickListener(new SaveEmailClickListener());
        backButton = (BackButton)findViewById(R.id.backButton);
        backButton.attach(this);
        DisplayMetrics screenSize = MenuViewFactory.getDisplayMetrics(this);
        // Both widths are 90% of the screen width; on a 1080-pixel-wide display that gives 972
        // pixels.
        MenuViewFactory.setEditTextWidth(newEmail, (int) (screenSize.widthPixels * 0.90));
        MenuViewFactory.setRelativeTextViewWidth(emailInfo, (int)(screenSize.widthPixels * 0.90));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(backButton!=null)
            backButton.detach();
        // The references are nulled after unbinding so the destroyed views are no longer held by
        // this activity.
        AppUtils.unbindDrawables(relativeLayout);
        backButton =null;
        newEmail =null;
        saveButton =null;
        relativeLayout = null;
    }

    private class SaveEmailClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // The address is checked before any request, so invalid input never reaches the
            // server.
            if(!AppUtils.isValidEmail(newEmail.getText().toString())){
                AppUtils.showMessageDialog(ChangeEmailActivity.this,getString(R.string.illegal_email), 
                	getString(R.string.please_enter_a_valid_email_address));
                return;
            }
            // Captured once in a final variable so the callback stores the same address that was
            // sent.
            final String email = newEmail.getText().toString();
            ServerRequests2.changeEmail(ChangeEmailActivity.this,
                    PreferenceManager.getDefaultSharedPreferences(ChangeEmailActivity.this).getString("email", ""),
                    PreferenceManager.getDefaultSharedPreferences(ChangeEmailActivity.this).getString("password", ""),
                    newEmail.getText().toString(), new ResponseListener() {
                        // The server's reply text is delivered through onFailure below; this
                        // callback does nothing.
                        @Override
                        public void onResponse(ServerException e) {

                        }

                        @Override
                        public void onFailure(final String response) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Only "2" and "1" are handled; any other reply leaves the
                                    // screen unchanged with no message.
                                    if(response.equals("2")){
                                        AppUtils.showMessageDialog(ChangeEmailActivity.this,getString(R.string.email_occupied),
                                            getString(R.string.nickname_occupied_info));
                                    }else if(response.equals("1")){
                                        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(ChangeEmailActivity.this);
                                        SharedPreferences.Editor editor = defaultPreferences.edit();
                                        // Stored as secondary_email, not email, so the credentials
                                        // used for later requests keep the current login address.
                                        editor.putString("secondary_email", email);
                                        editor.commit();
                                        // A dialog cannot be shown on an activity that is
                                        // finishing, so the success dialog is skipped in that
                                        // case.
                                        if(isFinishing())return;
                                        // The shown dialog's built-in message view is looked up so
                                        // its text can be centred.
                                        TextView textView = (TextView) new AlertDialog.Builder(ChangeEmailActivity.this)
                                                .setTitle(R.string.operation_succeeded).setIcon(R.mipmap.ic_launcher).setMessage(R.string.your_new_email).
                                                        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                // Closing the dialog with OK also closes this
                                                                // screen.
                                                                finish();
                                                            }
                                                        }).show()
                                                .findViewById(android.R.id.message);
                                        textView.setGravity(Gravity.CENTER);
                                    }
                                }
                            });
                        }
                    });
        }
    }
}
