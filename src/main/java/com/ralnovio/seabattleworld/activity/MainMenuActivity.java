/*
 * Runs the game's main menu screen. onCreate loads the twelve frames of the "new game" animation,
 * builds and sizes every view in initViews, then updateMenuState posts device registration and
 * shows the buttons, the optional message banner and a one-time guest welcome. Every onResume
 * calls checkVersion. It asks the server for the required app version, reads the reply in the
 * listener's onFailure callback on the main thread, and either shows an update dialog or calls
 * routeToNextScreen. routeToNextScreen reads stored flags to decide whether to keep the menu open,
 * open login, relaunch the app, or finish. The handler field is shared state: created in onCreate
 * and nulled in onDestroy, it tells late server callbacks whether the views still exist.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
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

public class MainMenuActivity extends Activity {

    /**
     * Log tag for the debug messages in routeToNextScreen and the error messages in
     * registerDevice.
     */
    private static final String TAG = MainMenuActivity.class.getSimpleName();
    private static final String ERROR_TAG = "error";
    /**
     * onActivityResult compares against this code; a cancelled result carrying it closes the menu.
     */
    static final int REQUEST_CODE_PLAY_SERVICES = 1001;

    /**
     * Handler bound to the main looper, created in onCreate and set to null in onDestroy.
     * Asynchronous callbacks treat null as "activity destroyed" and skip any view work.
     */
    private Handler handler;
    /**
     * Set by the first back press; once it is true, the next back press is passed to the platform
     * and leaves the screen.
     */
    private boolean exitPending = false;
    private boolean pendingFlag = false;

    private RelativeLayout rootLayout;
    private ImageButton versionButton;
    private ImageView playButton;
    private ImageView newGameView;
    private ImageView logoView;
    private ImageView rankingsButton;
    private ImageView upgradeButton;
    private ImageView settingsButton;
    private ImageButton helpButton;
    private ImageButton facebookButton;
    private ImageButton twitterButton;
    private ImageButton rssButton;
    private ImageButton moreGamesButton;
    private TextView messageView;

    /**
     * Animation frames filled in onCreate and read by createFrameAnimation; onDestroy sets this to
     * null, so a frame animation can only be built between those two calls.
     */
    private Drawable[] animationFrames;

    /**
     * Each of the screen listeners below starts its target with an implicit intent whose action
     * string the platform resolves to the activity declaring it.
     */
    private class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent("com.ralnovio.seabattleworld.activity.GAMES");
            MainMenuActivity.this.startActivity(intent);

        }
    }

    private class RankingsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent("com.ralnovio.seabattleworld.activity.RANKINGSMENU");
            MainMenuActivity.this.startActivity(intent);

        }
    }

    private class SettingsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent("com.ralnovio.seabattleworld.activity.SETTINGS");
            MainMenuActivity.this.startActivity(intent);

        }
    }

    /**
     * Opens the store and records which screen launched it.
     */
    private class UpgradeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent("com.ralnovio.seabattleworld.activity.MAINSTORE");
            // The store screen receives the caller's name under the FROM_ACTIVITY key.
            intent.putExtra("FROM_ACTIVITY", "MainMenuActivity");
            MainMenuActivity.this.startActivity(intent);
        }
    }

    private class HelpClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent("com.ralnovio.seabattleworld.activity.HELP");
            MainMenuActivity.this.startActivity(intent);
        }
    }

    private class FacebookClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // ACTION_VIEW with a web URI lets the platform choose an app that can show the page.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.facebook.com/pages/Tabletop-Hub/000000000000000"));
            MainMenuActivity.this.startActivity(intent);

        }
    }

    private class TwitterClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://twitter.com/TabletopHub"));
            MainMenuActivity.this.startActivity(intent);

        }
    }

    private class RssClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.tabletophub.example"));
            MainMenuActivity.this.startActivity(intent);

        }
    }

    private class MoreGamesClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent("com.ralnovio.seabattleworld.activity.MORE_GAMES");
            MainMenuActivity.this.startActivity(intent);

        }
    }

    /**
     * Shows version information through AppUtils instead of starting another screen.
     */
    private class VersionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            AppUtils.showVersionInfo(MainMenuActivity.this);
        }
    }

    /**
     * Builds a looping AnimationDrawable that shows each stored frame for frameDuration
     * milliseconds. With the twelve frames from onCreate and 40 ms, one cycle lasts 480 ms.
     */
    private AnimationDrawable createFrameAnimation(int frameDuration) {

        AnimationDrawable anim = new AnimationDrawable();
        try {
            // If an OutOfMemoryError is thrown while adding frames, the loop stops there, and the
            // animation keeps only the frames added so far instead of failing.
            for (int i = 0; i < animationFrames.length; i++) {
                anim.addFrame(animationFrames[i], frameDuration);
            }
        } catch (OutOfMemoryError exception) {
        }

        // Not one-shot, so the frames repeat until the drawable is stopped.
        anim.setOneShot(false);
        return anim;
    }

    /**
     * Forwards the collected device fields to ServerRequests2.updateUserFields without a listener,
     * so nothing here reacts to the outcome.
     */
    private void submitDeviceInfo(final String email, final String password, final String locale, final String appVersion, final String deviceName, final String osVersion, final String regID) {

        ServerRequests2.updateUserFields(this, email, password, locale, appVersion, deviceName, osVersion, regID);

    }

    // ////////////////////////////////////////////////////////////////////////////////////
    // auto check
    // ////////////////////////////////////////////////////////////////////////////////////
    private void checkVersion() {

        // The allow_http preference, false by default, is passed to the request. This screen
        // handles the server's reply only in onFailure; onResponse is empty.
        ServerRequests2.getRequiredAppVersion(this, PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("allow_http", false), new ResponseListener() {
            @Override
            public void onResponse(ServerException exception) {

            }

            // Receives the raw version reply. All work is posted to the main thread because it
            // touches views and may start or finish activities.
            @Override
            public void onFailure(final String response) {
                // Copies the field once so the null check and the post use the same reference; a
                // destroyed activity drops the reply.
                final Handler mainHandler = handler;
                if (mainHandler == null)
                    return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because onDestroy may run between posting and running.
                        if (handler == null)
                            return;
                        try {

                            if (AppConstants.debugEnabled) {

                                Log.d(TAG, "response: " + response);
                            }

                            // The pipe is escaped because split takes a regular expression. A
                            // reply such as "a|1.5" gives two tokens, and the second one is the
                            // required version.
                            String[] tokens = response.split("\\|");
                            // Any other token count returns quietly: the menu neither routes nor
                            // finishes.
                            if (tokens.length != 2)
                                return;

                            // current version
                            String str = MainMenuActivity.this.getPackageManager().getPackageInfo(MainMenuActivity.this.getPackageName(), 0).versionName;
                            // Both version strings are compared as floats. With installed "1.4"
                            // and required "1.5", the result is negative, so the update dialog is
                            // shown.
                            int compVersion = Float.compare(Float.parseFloat(str), Float.parseFloat(tokens[1]));
                            // An outdated app stays on this screen with the dialog and never
                            // reaches the routing below.
                            if (compVersion < 0) {
                                AppUtils.showMessageDialog(MainMenuActivity.this, getString(R.string.you_need_to_download_an_update));
                                return;
                            }

                            // A version equal to or newer than the required one goes on to the
                            // flag-based routing.
                            routeToNextScreen();
                            return;
                        } catch (StringIndexOutOfBoundsException exception) {
                            if (AppConstants.debugEnabled) {

                                exception.printStackTrace();
                            }
                        } catch (Exception exception) {
                            // Any other failure, such as parseFloat throwing NumberFormatException
                            // on a non-numeric version or the package lookup failing, falls
                            // through to finish() below and closes the menu.
                            if (AppConstants.debugEnabled) {

                                exception.printStackTrace();
                            }
                        }

                        // the response could not be handled
                        MainMenuActivity.this.finish();
                    }

                });
            }

        });

    }

    /**
     * Inflates the layout, then sizes every view from the screen density and a per-size
     * multiplier. Example on a normal screen with density 2.0: icon buttons are 30*2*1.0 = 60 px
     * square, and menu images are 340*2*1.0*0.5 = 340 px by 112*2*0.5 = 112 px.
     */
    private void initViews() {
        int buttonHeight;
        float buttonRelativeMetric;
        float logoRelativeMetric;

        // Gives the density used in every size calculation below.
        DisplayMetrics metrics = MenuViewFactory.getDisplayMetrics(this);

        // Must come before any findViewById call, which would otherwise return null.
        setContentView(R.layout.mainmenu);
        rootLayout = (RelativeLayout) this.findViewById(R.id.relativeLayout);

        messageView = (TextView) findViewById(R.id.messageId);

        // Normal screens keep these 1.0 multipliers; only the large and extra-large branches
        // change them.
        logoRelativeMetric = 1.0f;
        buttonRelativeMetric = 1.0f;

        // x-large screen
        if (AppUtils.isXLargeScreen(this.getApplicationContext())) {

            buttonHeight = 50;
            buttonRelativeMetric = 1.3f;

            logoRelativeMetric = 0.9f;
        } else if (AppUtils.isLargeScreen(this.getApplicationContext())) {

            // large screen
            buttonHeight = 40;
            buttonRelativeMetric = 1.2f;

            logoRelativeMetric = 1.1f;
        } else {

            buttonHeight = 30;
        }

        // Side length of every square icon button. On an extra-large screen with density 2.0 it is
        // 50*2*1.3 = 130 px.
        int commonButtonHeight = (int) (buttonHeight * MenuViewFactory.getDisplayMetrics(this).density * buttonRelativeMetric);

        double buttonAspectHeight;

        // Extra factor for the four large menu images only; it does not affect the icon buttons.
        if (AppUtils.isXLargeScreen(this.getApplicationContext())) {

            buttonAspectHeight = 0.8;
        } else if (AppUtils.isLargeScreen(this.getApplicationContext())) {

            buttonAspectHeight = 0.65;
        } else {

            buttonAspectHeight = 0.5;
        }

        // logo
        logoView = (ImageView) this.findViewById(R.id.logo);
        logoView.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "logotype"));
        // Logo base size is 639 by 165 scaled by density and logo factor; on a large screen with
        // density 2.0 it becomes 1405 by 363 px after truncation.
        MenuViewFactory.setRelativeImageViewSize(logoView, (int) (639 * metrics.density * logoRelativeMetric), (int) (165 * metrics.density * logoRelativeMetric));

        // play
        playButton = (ImageView) this.findViewById(R.id.play);
        playButton.setOnClickListener(new PlayClickListener());
        playButton.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "buttons_topmenu_play"));
        MenuViewFactory.setRelativeImageViewSize(playButton, (int) (340 * metrics.density * buttonRelativeMetric * buttonAspectHeight), (int) (112 * metrics.density * buttonRelativeMetric * buttonAspectHeight));
        // Dims the image to 65% opacity while pressed and restores it on release. Returning false
        // leaves the event unconsumed, so the click listener still fires.
        playButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.65f);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setAlpha(1f);
                }
                // The same press-feedback listener is repeated for rankings, settings and upgrade
                // below.
                return false;
            }
        });

        // rankings
        rankingsButton = (ImageView) this.findViewById(R.id.rankings);
        rankingsButton.setOnClickListener(new RankingsClickListener());
        rankingsButton.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "buttons_topmenu_rankings"));
        MenuViewFactory.setRelativeImageViewSize(rankingsButton, (int) (340 * metrics.density * buttonRelativeMetric * buttonAspectHeight), (int) (112 * metrics.density * buttonRelativeMetric * buttonAspectHeight));
        rankingsButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.65f);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setAlpha(1f);
                }
                return false;
            }
        });

        // settings
        settingsButton = (ImageView) this.findViewById(R.id.settings);
        settingsButton.setOnClickListener(new SettingsClickListener());
        settingsButton.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "buttons_topmenu_settings"));
        MenuViewFactory.setRelativeImageViewSize(settingsButton, (int) (340 * metrics.density * buttonRelativeMetric * buttonAspectHeight), (int) (112 * metrics.density * buttonRelativeMetric * buttonAspectHeight));
        settingsButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.65f);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setAlpha(1f);
                }
                return false;
            }
        });

        // upgrade
        upgradeButton = (ImageView) this.findViewById(R.id.upgrade);
        upgradeButton.setOnClickListener(new UpgradeClickListener());
        upgradeButton.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "buttons_topmenu_upgrade"));
        MenuViewFactory.setRelativeImageViewSize(upgradeButton, (int) (340 * metrics.density * buttonRelativeMetric * buttonAspectHeight), (int) (112 * metrics.density * buttonRelativeMetric * buttonAspectHeight));
        upgradeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.65f);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setAlpha(1f);
                }
                return false;
            }
        });

        // version
        versionButton = (ImageButton) this.findViewById(R.id.version);
        // The icon buttons get their image as a background drawable rather than as image content.
        versionButton.setOnClickListener(new VersionClickListener());
        versionButton.setBackgroundDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "info_icon"));
        // The version button is sized through setRelativeImageButtonSize, while the other icon
        // buttons below use setImageButtonSize.
        MenuViewFactory.setRelativeImageButtonSize(versionButton, commonButtonHeight, commonButtonHeight);

        // help
        helpButton = (ImageButton) this.findViewById(R.id.help);
        helpButton.setOnClickListener(new HelpClickListener());
        helpButton.setBackgroundDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "help"));
        MenuViewFactory.setImageButtonSize(helpButton, commonButtonHeight, commonButtonHeight);

        // facebook
        facebookButton = (ImageButton) this.findViewById(R.id.facebook);
        facebookButton.setOnClickListener(new FacebookClickListener());
        facebookButton.setBackgroundDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "facebook_icon"));
        MenuViewFactory.setImageButtonSize(facebookButton, commonButtonHeight, commonButtonHeight);

        // twitter
        twitterButton = (ImageButton) this.findViewById(R.id.twitter);
        twitterButton.setOnClickListener(new TwitterClickListener());
        twitterButton.setBackgroundDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "twitter"));
        MenuViewFactory.setImageButtonSize(twitterButton, commonButtonHeight, commonButtonHeight);

        // rss
        rssButton = (ImageButton) this.findViewById(R.id.rss);
        rssButton.setOnClickListener(new RssClickListener());
        rssButton.setBackgroundDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "yatzyworldcom"));
        MenuViewFactory.setImageButtonSize(rssButton, commonButtonHeight, commonButtonHeight);

        // newgame
        newGameView = (ImageView) this.findViewById(R.id.newGame);
        // Despite its name, this holds the android_new_app preference, not a height. Any positive
        // value gives the view an image and a size 20 px larger than the icon buttons (60 becomes
        // 80).
        int newGameButtonHeight = PreferenceManager.getDefaultSharedPreferences(getApplicationContext().getApplicationContext()).getInt("android_new_app", 0);
        if (newGameButtonHeight > 0) {

            newGameView.setBackgroundDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "newgame_5"));
            MenuViewFactory.setRelativeImageViewSize(newGameView, commonButtonHeight + 20, commonButtonHeight + 20);
        }// if newgame available

        // more games
        moreGamesButton = (ImageButton) this.findViewById(R.id.moreGames);
        moreGamesButton.setOnClickListener(new MoreGamesClickListener());
        moreGamesButton.setBackgroundDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "more_games"));
        MenuViewFactory.setImageButtonSize(moreGamesButton, commonButtonHeight, commonButtonHeight);

    }

    /**
     * Decides where the user goes after a successful version check. The flags are tested in
     * priority order: blocked, systemUpgradeNeeded, logout, then EULA state. Every path except an
     * accepted EULA ends in finish().
     */
    private void routeToNextScreen() {
        float logoRelativeMetric;

        // Logo multipliers here differ from those in initViews: large screens get 1.2 instead of
        // 1.1, and normal screens 1.1 instead of 1.0.
        DisplayMetrics metrics = MenuViewFactory.getDisplayMetrics(this);

        // x-large screen
        if (AppUtils.isXLargeScreen(this.getApplicationContext())) {
            logoRelativeMetric = 0.9f;
        } else if (AppUtils.isLargeScreen(this.getApplicationContext())) {
            // large screen
            logoRelativeMetric = 1.2f;
        } else {
            logoRelativeMetric = 1.1f;
        }

        logoView = (ImageView) this.findViewById(R.id.logo);
        logoView.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "logotype"));
        MenuViewFactory.setRelativeImageViewSize(logoView, (int) (639 * metrics.density * logoRelativeMetric), (int) (165 * metrics.density * logoRelativeMetric));

        // A blocked account has its preferences wiped and is sent to the login screen.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("blocked", false)) {

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            // clear removes every key in the default preferences, including the stored email and
            // password, not just the blocked flag.
            editor.clear();
            editor.commit();

            // commit has already finished writing at this point, so the login screen starts with
            // empty preferences.
            Intent intent = new Intent("com.ralnovio.seabattleworld.activity.LOGIN");
            startActivity(intent);
        }// blocked
        else if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("systemUpgradeNeeded", false)) {
            // The flag is reset so that the next visit does not take this branch again; the screen
            // then finishes.
            if (AppConstants.debugEnabled)
                Log.d(TAG, "SYSTEM_UPGRADE_NEEDED");

            // clear
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putBoolean("systemUpgradeNeeded", false);
            editor.commit();
        } else if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("logout", false)) {
            // Same one-shot handling as above, for the logout flag.
            if (AppConstants.debugEnabled)
                Log.d(TAG, "LOGOUT");

            // clear
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putBoolean("logout", false);
            editor.commit();
        } else {
            // Only the value 1 keeps the new-game view. A value of 2 is shown by updateMenuState
            // but hidden here.
            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext().getApplicationContext()).getInt("android_new_app", 0) != 1) {
                // check for new game
                newGameView.setVisibility(View.GONE);
            }

            // Without user EULA acceptance, the app's own launch intent is restarted in a fresh
            // task that clears the existing one, and this screen then reaches finish().
            if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("user_eula_accepted", false)) {

                Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            } else {

                // EULA fully accepted: every menu button is set to full opacity and enabled, and
                // the method returns without finishing.
                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("eula_accepted", false)) {

                    playButton.setAlpha(1f);
                    rankingsButton.setAlpha(1f);
                    settingsButton.setAlpha(1f);
                    upgradeButton.setAlpha(1f);

                    versionButton.setEnabled(true);
                    playButton.setEnabled(true);
                    rankingsButton.setEnabled(true);
                    settingsButton.setEnabled(true);
                    upgradeButton.setEnabled(true);
                    helpButton.setEnabled(true);
                    facebookButton.setEnabled(true);
                    twitterButton.setEnabled(true);
                    moreGamesButton.setEnabled(true);
                    rssButton.setEnabled(true);

                } else {

                    // The acceptance is sent to the server only once. The
                    // user_eula_accepted_stored flag stops repeat requests on later resumes.
                    if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("user_eula_accepted_stored", false)) {

                        // Sends the stored email and password, with an empty string for any key
                        // that is missing.
                        ServerRequests2.acceptEula(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""), PreferenceManager.getDefaultSharedPreferences(this).getString("password", ""),
                                                   new ResponseListener() {

                                                       @Override
                                                       public void onResponse(ServerException exception) {

                                                       }

                                                       // The server's answer arrives here. The stored flag
                                                       // is committed before the handler check, so it is
                                                       // saved even if the activity is already destroyed.
                                                       @Override
                                                       public void onFailure(String response) {

                                                           SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext().getApplicationContext()).edit();
                                                           editor2.putBoolean("user_eula_accepted_stored", true);
                                                           editor2.commit();

                                                           // onDestroy sets the button fields to null, so the
                                                           // views are touched only while the handler still
                                                           // exists.
                                                           if (handler == null)
                                                               return;
                                                           playButton.setAlpha(1f);
                                                           rankingsButton.setAlpha(1f);
                                                           settingsButton.setAlpha(1f);
                                                           upgradeButton.setAlpha(1f);

                                                           versionButton.setEnabled(true);
                                                           playButton.setEnabled(true);
                                                           rankingsButton.setEnabled(true);
                                                           settingsButton.setEnabled(true);
                                                           upgradeButton.setEnabled(true);
                                                           helpButton.setEnabled(true);
                                                           facebookButton.setEnabled(true);
                                                           twitterButton.setEnabled(true);
                                                           moreGamesButton.setEnabled(true);
                                                           rssButton.setEnabled(true);

                                                       }
                                                   });

                    }// eula not stored yet
                }
                // eula accepted: stay in the main menu
                return;
            }
        }
        // Reached by the blocked, systemUpgradeNeeded and logout paths and by the
        // EULA-not-accepted relaunch, which all close the menu.
        finish();
    }

    /**
     * Prepares the visible menu once per creation. Device registration is posted rather than
     * called, so it runs after onCreate returns. The rest sets the visibility of the buttons,
     * banner and guest dialog from stored preferences.
     */
    private void updateMenuState() {

        // The handler exists here only because onCreate creates it before calling this method.
        handler.post(new Runnable() {
            @Override
            public void run() {
                registerDevice();
            }
        });

        // A positive android_new_app value shows the view animated; zero or a negative value hides
        // it completely.
        if (newGameView != null) {

            int newGameButtonHeight = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("android_new_app", 0);
            if (newGameButtonHeight > 0) {

                newGameView.setVisibility(View.VISIBLE);
                try {
                    // 40 ms per frame over the twelve frames gives a 480 ms loop.
                    final AnimationDrawable frameAnimation = createFrameAnimation(40);
                    newGameView.setImageDrawable(frameAnimation);
                    // Starting from a runnable posted to the view delays the animation until the
                    // view has processed its queued work, instead of starting during onCreate.
                    newGameView.post(new Runnable() {
                        @Override
                        public void run() {
                            frameAnimation.start();
                        }
                    });
                } catch (Exception exception) {

                    // ignore
                }
            } else {

                // GONE also removes the view's space from the layout.
                newGameView.setVisibility(View.GONE);
            }// if newgame available
        }

        // All ten menu buttons are made visible regardless of any stored flag.
        versionButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        rankingsButton.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);
        upgradeButton.setVisibility(View.VISIBLE);
        helpButton.setVisibility(View.VISIBLE);
        facebookButton.setVisibility(View.VISIBLE);
        twitterButton.setVisibility(View.VISIBLE);
        moreGamesButton.setVisibility(View.VISIBLE);
        rssButton.setVisibility(View.VISIBLE);

        // messagebox
        String message = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("android_mes", "");
        // A non-empty android_mes preference turns into a clickable banner; an empty one hides it.
        if (!message.equals("")) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
            messageView.setSelected(true);
            // Tapping the banner opens the link stored in android_mes_link.
            messageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The link is read when the banner is tapped, not when it is built, so a value
                    // stored later is still used.
                    String link = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("android_mes_link", "");
                    // An empty link makes the tap do nothing. A malformed URI, or one that no app
                    // can open, throws an exception that is caught and logged only when debugging
                    // is on.
                    if (!link.equals("")) {

                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            MainMenuActivity.this.startActivity(browserIntent);
                        } catch (Exception exception) {

                            if (AppConstants.debugEnabled) {

                                exception.printStackTrace();
                            }
                        }
                    }
                }

            });
        } else {
            // INVISIBLE keeps the banner's space in the layout, unlike GONE used for the new-game
            // view.
            messageView.setVisibility(View.INVISIBLE);
            messageView.setText("");
            messageView.setSelected(false);
        }

        // show guest nickname when a guest account was just created
        boolean guestAccountCreated = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("guest_account_created", false);
        // The flag is cleared before the dialog is shown, so the welcome appears only once per
        // guest account creation.
        if (guestAccountCreated) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext().getApplicationContext()).edit();
            editor.putBoolean("guest_account_created", false);
            editor.commit();

            // The dialog shows the stored nickname, or an empty line if none is saved, and both
            // callbacks do nothing.
            AppUtils.showMessageDialog(this, "Welcome!", "Your nickname is\n\n" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("nickname", "") + "\n\n" + "Please go to Settings > Account if you would like to change nickname or convert this guest account into a registered account." + "\n\n" + "Enjoy the game!", new AppUtils.DialogCallback() {
                @Override
                public void onComplete() {
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    // register device
    // //////////////////////////////////////////////////////////////////////////////////*/
    private void registerDevice() {
        // Collects app version, OS version, device name, country and the Firebase token into the
        // default preferences, then reads them back and sends them with the stored credentials.
        // Any exception logs its message and skips the upload.
        try {
            String registrationId;
            String deviceName;
            String osVersion;

            // device info
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();

            // app version
            try {
                // Stored as "versionName (versionCode)"; a failed package lookup stores "N/A".
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                editor.putString("appVersion", pInfo.versionName + " (" + pInfo.versionCode + ")");
            } catch (PackageManager.NameNotFoundException namenotFound) {
                editor.putString("appVersion", "N/A");
            }

            // os version
            osVersion = android.os.Build.VERSION.RELEASE + " (API " + android.os.Build.VERSION.SDK_INT + ")";

            // display name
            deviceName = android.os.Build.BRAND + " " + android.os.Build.MODEL;

            // Device name joins the build brand and model with a space; OS version joins the
            // release name and SDK level as "release (API n)".
            editor.putString("osVersion", osVersion);
            editor.putString("deviceName", deviceName);

            // country
            String country;
            try {
                country = LocationUtils.getInstance().getCountryCode();
                // null or the "XX" code from location lookup counts as failed detection, and the
                // device's own country code is used instead.
                if (country == null || country.equals("XX")) {
                    // failed to detect country
                    country = AppUtils.getDeviceCountryCode();
                }
                editor.putString("locale", country);
            } catch (IOException ioe) {

                // Both exception branches fall back to the device country code, so "locale" is
                // written on every path that reaches here.
                country = AppUtils.getDeviceCountryCode();
                editor.putString("locale", country);
            } catch (Exception exception) {
                // The generic branch also logs the message before falling back.
                Log.d(TAG, exception.getMessage());

                country = AppUtils.getDeviceCountryCode();
                editor.putString("locale", country);
            }

            // getToken can return null before a token exists. putString with null removes the key,
            // so the read below then yields the "0" default.
            registrationId = FirebaseInstanceId.getInstance().getToken();
            editor.putString("registration_id", registrationId);
            // Must commit before the reads on the next line, which take every value back out of
            // the preferences.
            editor.commit();

            // Defaults are applied during the read: "XX" for locale, "0" for registration_id, and
            // empty strings for the rest.
            submitDeviceInfo(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("email", ""), PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("password", ""), PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("locale", "XX"), PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("appVersion", ""), PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("deviceName", ""), PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("osVersion", ""), PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("registration_id", "0"));

        } catch (Exception exception) {

            Log.d(TAG, exception.getMessage());
        }
    }

    /**
     * Only the Play Services request code is handled here. A cancelled result shows a toast and
     * closes the menu, while other results of that request are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == REQUEST_CODE_PLAY_SERVICES) {
            // Any result code other than RESULT_CANCELED leaves the menu open.
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Two-press exit. The first press only shows a toast, and later presses go to the default back
     * handling.
     */
    @Override
    public void onBackPressed() {

        if (exitPending) {
            super.onBackPressed();
        } else {
            Toast.makeText(getApplication(), getString(R.string.press_back_once_more_to_exit), Toast.LENGTH_SHORT).show();
            exitPending = true;
        }
    }

    /**
     * Order matters. The handler, the frames and the views must all exist before updateMenuState,
     * which posts to the handler, builds the frame animation and touches every view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler(Looper.getMainLooper());

        // The twelve frames run 1 through 7 and back down to 2, so the looping animation swings
        // back and forth without a jump between cycles.
        animationFrames = new Drawable[]{DrawableCache.getInstance().getDrawable(getApplicationContext(), "newgame_1"), DrawableCache.getInstance().getDrawable(getApplicationContext(), "newgame_2"), DrawableCache.getInstance().getDrawable(getApplicationContext(), "newgame_3"), DrawableCache.getInstance().getDrawable(getApplicationContext(), "newgame_4"), DrawableCache.getInstance().getDrawable(getApplicationContext(), "newgame_5"), DrawableCache.getInstance().getDrawable(getApplicationContext(), "newgame_6"), DrawableCache.getInstance().getDrawable(getApplicationContext(), "newgame_7"), DrawableCache.getInstance().getDrawable(getApplicationContext(), "newgame_6"), DrawableCache.getInstance().getDrawable(getApplicationContext(), "newgame_5"), DrawableCache.getInstance().getDrawable(getApplicationContext(), "newgame_4"), DrawableCache.getInstance().getDrawable(getApplicationContext(), "newgame_3"), DrawableCache.getInstance().getDrawable(getApplicationContext(), "newgame_2"),};

        initViews();

        // Version checking and routing do not happen here; onResume starts them right after
        // creation.
        updateMenuState();
    }

    /**
     * Releases the screen. Setting handler to null first tells pending server callbacks to skip
     * their view work, then drawables are unbound and listeners and view references dropped.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Pending runnables test this field before touching views, which are set to null below.
        handler = null;
        AppUtils.unbindDrawables(rootLayout);

        // Click listeners are detached from the buttons before the references are dropped.
        versionButton.setOnClickListener(null);
        playButton.setOnClickListener(null);
        rankingsButton.setOnClickListener(null);
        settingsButton.setOnClickListener(null);
        upgradeButton.setOnClickListener(null);
        helpButton.setOnClickListener(null);
        facebookButton.setOnClickListener(null);
        twitterButton.setOnClickListener(null);
        moreGamesButton.setOnClickListener(null);

        versionButton = null;
        playButton = null;
        rankingsButton = null;
        settingsButton = null;
        upgradeButton = null;
        helpButton = null;
        facebookButton = null;
        twitterButton = null;
        rssButton = null;
        logoView = null;
        moreGamesButton = null;
        newGameView = null;
        messageView = null;
        animationFrames = null;
        rootLayout = null;
    }

    /**
     * Runs on every return to the menu, not only on first start.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Each resume repeats the check and the routing. For example, coming back after the logout
        // flag was set makes routeToNextScreen clear it and finish the menu.
        checkVersion();
    }
}
