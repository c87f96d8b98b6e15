/*
 * Shows the user agreement text with two buttons. One opens the EULA document through an
 * ACTION_VIEW intent. The other records acceptance in default shared preferences and relaunches
 * the app's launch activity as a fresh task. Back does nothing while eulaAccepted is false, its
 * initial value.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;

public class UserAgreementActivity extends Activity {

    private static final String TAG = UserAgreementActivity.class.getSimpleName();

    private RelativeLayout rootLayout;
    private TextView infoView;
    private Button viewEulaButton;
    private Button agreeButton;

    private LayoutInflater layoutInflater;
    /**
     * Gates onBackPressed; starts false.
     */
    private boolean eulaAccepted = false;

    /**
     * Initializes all views for this activity.
     */
    private void initViews() {
        setContentView(R.layout.user_agreement);
        rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        infoView = (TextView) findViewById(R.id.user_agreement_info);
        viewEulaButton = (Button) findViewById(R.id.view_eula);
        viewEulaButton.setOnClickListener(new ViewEulaClickListener());
        agreeButton = (Button) findViewById(R.id.agree);
        agreeButton.setOnClickListener(new AgreeClickListener());

        DisplayMetrics metrics = MenuViewFactory.getDisplayMetrics(UserAgreementActivity.this);
        // Text and both buttons take 90% of the screen width; for example, 720 px becomes 648 px.
        MenuViewFactory.setRelativeTextViewWidth(infoView, (int) (metrics.widthPixels * 0.90));
        MenuViewFactory.setRelativeButtonWidth(viewEulaButton, (int) (metrics.widthPixels * 0.90));
        MenuViewFactory.setRelativeButtonWidth(agreeButton, (int) (metrics.widthPixels * 0.90));
    }

    @Override
    public void onBackPressed() {
        // Back is passed to default handling only once eulaAccepted is true; otherwise the press
        // is swallowed.
        if (eulaAccepted) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutInflater = (LayoutInflater) UserAgreementActivity.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.unbindDrawables(rootLayout);
        rootLayout = null;
    }

    private class AgreeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            // Both buttons are disabled first so repeated taps cannot write the preferences or
            // start the launch intent twice.
            viewEulaButton.setEnabled(false);
            agreeButton.setEnabled(false);

            final Context context = getApplicationContext().getApplicationContext();
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // Sets user_eula_accepted true and user_eula_accepted_stored false. commit writes
            // synchronously, so the relaunched activity reads the new values.
            e.putBoolean("user_eula_accepted_stored", false);
            e.putBoolean("user_eula_accepted", true);
            e.commit();
            
            // Create an Intent that can start the Main Activity.
            Intent intent = getBaseContext().getPackageManager().
                    getLaunchIntentForPackage(getBaseContext().getPackageName());
            // setFlags replaces any flags from getLaunchIntentForPackage. CLEAR_TASK together with
            // NEW_TASK removes the existing task, so the launch activity starts as root and back
            // cannot return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    private class ViewEulaClickListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            // Starting a new Intent
            Intent nextScreen = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.gamestudio.example/bw/eula/EULA.pdf"));
            // The document opens in whatever app handles the view intent; this activity stays
            // underneath.
            startActivity(nextScreen);
        }
    }
}
