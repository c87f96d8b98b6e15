/*
 * Shows the rankings menu with three entries, for friends, country and world, and routes each tap
 * to the next screen. onCreate inflates the layout and appends the entries in that order, giving
 * the last one the BOTTOM position. onStart closes the screen when no stored email or password
 * exists. Friend and world taps open the rankings submenu with RANKING_TYPE set, while a country
 * tap opens the country rankings menu. onDestroy detaches the back button, clears both shared
 * caches and releases the views.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.BitmapCache;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.widget.BackButton;

public class RankingsMenuActivity extends Activity {
    private LinearLayout topRankingsList = null;
    private RelativeLayout rootLayout    = null;
    private BackButton backButton        = null;

    private void initViews() {
        setContentView(R.layout.rankingsmenu);
        topRankingsList = (LinearLayout)findViewById(R.id.topRankings);
        rootLayout = (RelativeLayout)findViewById(R.id.relativeLayout);
        backButton = (BackButton)findViewById(R.id.backButton);
        backButton.attach(this);
    }

    /**
     * A missing email or password defaults to the empty string, so either one being absent or
     * empty closes the activity.
     */
    private void checkLogin() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("email", "").equals("") || PreferenceManager.getDefaultSharedPreferences(this).getString("password", "").equals("")) {
            finish();
        }
    }

    /**
     * The icon name is the device country code in lower case. The row height is 45 dp converted to
     * pixels through the display density: density 2.0 gives 90 px, and the cast truncates any
     * fraction.
     */
    private void addCountryRankings() {
        topRankingsList.addView(MenuViewFactory.createRankingView(getApplicationContext(), MenuViewFactory.MenuPosition.MIDDLE, (LayoutInflater)getSystemService("layout_inflater"), AppUtils.getDeviceCountryCode().toLowerCase(), (int)(MenuViewFactory.getDisplayMetrics(this).density * 45.0F), getString(R.string.country_top_rankings), getString(R.string.top_players_per_country), new CountryRankingsClickListener()));
    }

    private void addFriendRankings() {
        topRankingsList.addView(MenuViewFactory.createRankingView(getApplicationContext(), MenuViewFactory.MenuPosition.MIDDLE, (LayoutInflater)getSystemService("layout_inflater"), "settings_friends", (int)(MenuViewFactory.getDisplayMetrics(this).density * 45.0F), getString(R.string.friend_top_rankings), getString(R.string.you_vs_your_friends), new FriendRankingsClickListener()));
    }

    private void addWorldRankings() {
        topRankingsList.addView(MenuViewFactory.createRankingView(getApplicationContext(), MenuViewFactory.MenuPosition.BOTTOM, (LayoutInflater)getSystemService("layout_inflater"), "world", (int)(MenuViewFactory.getDisplayMetrics(this).density * 45.0F), getString(R.string.world_top_rankings), getString(R.string.top_players_in_sea_battle_world), new WorldRankingsClickListener()));
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // Views are appended in call order, so friends appear first and world last. World is also
        // the only entry created with the BOTTOM position.
        addFriendRankings();
        addCountryRankings();
        addWorldRankings();
    }

    protected void onDestroy() {
        super.onDestroy();
        if (backButton != null) {
            backButton.detach();
        }
        BitmapCache.getInstance().clearCache();
        DrawableCache.getInstance().clearCache();
        AppUtils.unbindDrawables(rootLayout);
        backButton = null;
        if (topRankingsList != null) {
            topRankingsList.removeAllViews();
        }
        topRankingsList = null;
        rootLayout = null;
    }

    /**
     * Because the check runs on every start, returning to this screen after the stored credentials
     * were cleared closes it.
     */
    public void onStart() {
        super.onStart();
        if (!isFinishing()) {
            checkLogin();
        }
    }

    private class CountryRankingsClickListener implements View.OnClickListener {
        CountryRankingsClickListener() {
        }

        public void onClick(View view) {
            // Opens by action string with no extras. The country is chosen on that next screen.
            startActivity(new Intent("com.ralnovio.seabattleworld.activity.COUNTRYRANKINGSMENU"));
        }
    }

    private class FriendRankingsClickListener implements View.OnClickListener {
        FriendRankingsClickListener() {
        }

        public void onClick(View view) {
            // Sets RANKING_TYPE, the same key RankingsListActivity reads, to the friend constant.
            Intent intent = new Intent("com.ralnovio.seabattleworld.activity.RANKINGSSUBMENU");
            intent.putExtra("RANKING_TYPE", "RANKING_TYPE_FRIEND");
            startActivity(intent);
        }
    }

    private class WorldRankingsClickListener implements View.OnClickListener {
        WorldRankingsClickListener() {
        }

        public void onClick(View view) {
            Intent intent = new Intent("com.ralnovio.seabattleworld.activity.RANKINGSSUBMENU");
            intent.putExtra("RANKING_TYPE", "RANKING_TYPE_WORLD");
            startActivity(intent);
        }
    }
}
