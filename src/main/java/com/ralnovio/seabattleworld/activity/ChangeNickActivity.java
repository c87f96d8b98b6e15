/*
 * Lets a signed-in player pick a new nickname. onCreate creates a main-looper Handler, builds the
 * views and prefills the field with the stored nickname; guests also see an extra information
 * text. Saving runs local checks in order, each stopping with a message dialog, then shows an
 * agreement dialog that names the change interval. Only on agreement is the request sent; a reply
 * of "2" reports the name taken, and any other reply stores the new nickname and the change time,
 * then shows a dialog that closes the screen.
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

public class ChangeNickActivity extends Activity {
    private EditText newNickname;
    private BackButton backButton;
    private Button saveButton;
    private Handler handler;
    private TextView guestNickInfo;
    private RelativeLayout relativeLayout;

    /**
     * Finishes when the stored email or password is empty or missing, since both default to "".
     */
    private void checkCredentials(){
        if(PreferenceManager.getDefaultSharedPreferences(this).getString("email", "").equals("")||
                PreferenceManager.getDefaultSharedPreferences(this).getString("password", "").equals(""))
            finish();
    }
    @Override
    public void onStart() {
        super.onStart();
        if(!isFinishing())checkCredentials();
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        initViews();
        // Prefills the field with the current nickname, so the player edits it rather than
        // starting from blank.
        newNickname.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("nickname", ""));
    }

    private void initViews(){
        setContentView(R.layout.changenick);
        relativeLayout = (RelativeLayout)findViewById(R.id.relativeLayout);
        guestNickInfo = (TextView)findViewById(R.id.guest_nick_info);
        newNickname = (EditText)findViewById(R.id.new_nickname);
        saveButton = (Button)findViewById(R.id.save);
        saveButton.setOnClickListener(new SaveNickClickListener());
        backButton = (BackButton)findViewById(R.id.backButton);
        backButton.attach(this);
        DisplayMetrics screenSize = MenuViewFactory.getDisplayMetrics(this);

        // Only guest accounts, as judged by AppUtils from the stored email, get the extra
        // information text, sized to 91% of screen width.
        if(AppUtils.isGuestEmail(PreferenceManager.getDefaultSharedPreferences(ChangeNickActivity.this).getString("email", ""))){
            TextView textView = (TextView)findViewById(R.id.guest_nick_info);
            textView.setVisibility(View.VISIBLE);
            MenuViewFactory.setRelativeTextViewWidth(textView, (int)(screenSize.widthPixels * 0.91));
        }

        // The field takes 90% of the screen width, for example 972 pixels on a 1080-pixel-wide
        // display.
        MenuViewFactory.setEditTextWidth(newNickname, (int) (screenSize.widthPixels * 0.90));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(backButton!=null)
            backButton.detach();
        AppUtils.unbindDrawables(relativeLayout);
        backButton =null;
        guestNickInfo = null;
        newNickname =null;
        saveButton =null;
        relativeLayout = null;
    }

    private class SaveNickClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Checks run in order and the first failing one shows its dialog and returns, so no
            // request is sent for rejected input.
            if(newNickname.getText().toString().equals("")){

                AppUtils.showMessageDialog(ChangeNickActivity.this,getString(R.string.illegal_nickname),
                        getString(R.string.your_nickname_is_empty));
                return;
            }
            // The prefix test ignores case, so "GuestKing" and "guest1" are both rejected.
            if(newNickname.getText().toString().toLowerCase().startsWith("guest")){
                AppUtils.showMessageDialog(ChangeNickActivity.this,getString(R.string.illegal_nickname),
                        getString(R.string.your_nickname_is_empty));
                return;
            }
            
            String nickname = newNickname.getText().toString();
            if(nickname.equals("")){
                AppUtils.showMessageDialog(ChangeNickActivity.this,getString(R.string.illegal_nickname),
                        getString(R.string.you_must_enter_a_nickname));
                return;
            }
            // Matches the stored nickname without regard to case, so changing "bob" to "Bob" is
            // refused.
            if(nickname.equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(ChangeNickActivity.this.getBaseContext()).
                    getString("nickname", ""))){
                AppUtils.showMessageDialog(ChangeNickActivity.this,getString(R.string.illegal_nickname),
                        "This is already your nickname, update is not needed.");
                return;
            }
            // Accepts 1 to 16 characters that also pass AppUtils.isValidNickname; a 17-character
            // name fails here.
            if(nickname.length()<1||nickname.length()>16||!AppUtils.isValidNickname(nickname)){
                AppUtils.showMessageDialog(ChangeNickActivity.this,getString(R.string.illegal_nickname),
                        getString(R.string.your_nickname_must_be_between));
                return;
            }

            // The agreement text is formatted with nick_change_days, which falls back to 1 when
            // the preference was never stored.
            new AlertDialog.Builder(ChangeNickActivity.this).setTitle(R.string.important_information).setIcon(R.mipmap.ic_launcher)
                    .setMessage(getString(R.string.nickname_eula_information,
                            PreferenceManager.getDefaultSharedPreferences(ChangeNickActivity.this.getBaseContext()).getInt("nick_change_days", 1)))
                    .setPositiveButton(R.string.i_agree, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The field is read again when the player agrees, and that value is
                            // both sent and later saved.
                            final String requestedNickname = newNickname.getText().toString();
                            ServerRequests2.changeNickname(ChangeNickActivity.this,
                                    PreferenceManager.getDefaultSharedPreferences(ChangeNickActivity.this).getString("email", ""),
                                    PreferenceManager.getDefaultSharedPreferences(ChangeNickActivity.this).getString("password", ""),
                                    requestedNickname, new ResponseListener() {
                                        // The server's reply text arrives through onFailure below;
                                        // this callback does nothing.
                                        @Override
                                        public void onResponse(ServerException e) {

                                        }

                                        @Override
                                        public void onFailure(final String response) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Only "2" counts as a refusal; every other reply is
                                                    // treated as success.
                                                    if (response.equals("2")) {
                                                        AppUtils.showMessageDialog(ChangeNickActivity.this,getString(R.string.nickname_occupied),
                                                                getString(R.string.nickname_occupied_info));
                                                    } else {
                                                        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(ChangeNickActivity.this);
                                                        SharedPreferences.Editor editor = defaultPreferences.edit();
                                                        // The name sent with the request is what gets
                                                        // stored.
                                                        editor.putString("nickname", requestedNickname);
                                                        // Saves the current time in milliseconds under
                                                        // last_nick_change_days.
                                                        editor.putLong("last_nick_change_days", System.currentTimeMillis());
                                                        // commit writes synchronously, so the new nickname
                                                        // is saved before the success dialog appears.
                                                        editor.commit();
                                                        new AlertDialog.Builder(ChangeNickActivity.this)
                                                                .setTitle(R.string.succeeded).setIcon(R.mipmap.ic_launcher).setMessage(R.string.your_nickname_was_changed).
                                                                setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                                        // Pressing OK on the success dialog also closes this
                                                                        // screen.
                                                                        finish();
                                                                    }
                                                                })
                                                                .show();
                                                    }
                                                }
                                            });
                                        }
                                    });
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).show();
        }
    }
}
