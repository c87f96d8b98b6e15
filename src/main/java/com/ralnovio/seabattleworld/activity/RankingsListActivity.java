/*
 * Shows one ranking list, chosen by the RANKING_TYPE, RANKING_TITLE, RANKINGS_PERIOD and
 * COUNTRY_CODE intent extras. onCreate reads the extras, sets the title and info text, sets up the
 * "you" button for world rankings, and then calls fetchRankings. fetchRankings picks one
 * ServerRequests call from the title and type pair and passes it rankingsCallback. That callback
 * posts to the main looper, rebuilds rankingList from the response lines, and records lastScore
 * and the player's own position for the "you" button. Profile pictures are requested through
 * imageLoader, and imageListener posts each loaded picture back onto rankingList. onDestroy nulls
 * the views and the loader, and the posted callbacks check for that before touching the UI.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.seabattleworld.PlayerSummary;
import com.ralnovio.seabattleworld.PlayerSummaryFactory;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.RankingEntry;
import com.ralnovio.seabattleworld.RankingEntryFactory;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.BitmapCache;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.utils.ProfilePictureLoader;
import com.ralnovio.seabattleworld.utils.RankingRowBuilder;
import com.ralnovio.seabattleworld.widget.BackButton;

public class RankingsListActivity extends Activity {
    private LinearLayout rankingList = null;
    private TextView rankingsTitle = null;
    private TextView rankingsInfo = null;
    private Button youButton = null;
    private RelativeLayout rootLayout = null;
    private BackButton backButton = null;
    private Handler resultHandler = null;
    private Handler uiHandler = null;
    /**
     * Created when the field is initialised, so it already exists when onCreate builds imageLoader
     * with it. It is set to null in onDestroy.
     */
    private ImageLoadListener imageListener =  new ImageLoadListener();
    private ProfilePictureLoader imageLoader = null;

    /**
     * These four strings are replaced by the intent extras in onCreate. Every branch in the class
     * compares them against fixed constant strings.
     */
    private String rankingType = "";
    private String rankingsPeriod = "";
    private String rankingTitle = "";
    private String countryCode = "";
    /**
     * Holds the level of the most recently parsed PlayerSummary row, so after a fill it is the
     * level of the last shown row. The "you" button uses it to estimate a rank below the list.
     */
    private int lastScore = 0;
    /**
     * Stays at 20 until onCreate resets it: 50 when the premiumApp preference is true, otherwise
     * 20. Non-friend lists are cut to this many lines.
     */
    private int maxEntries = 20;
    /**
     * Holds the player's one-based position in the shown list. It stays -1 until the response
     * handler finds the stored email among the rows.
     */
    private int myPosition = -1;
    /**
     * Ensures that only the first row matching the stored email sets myPosition.
     */
    private boolean myEntryFound = false;

    private final RankingsResponseHandler rankingsCallback = new RankingsResponseHandler();

    /**
     * Maps the title and type pair to a single request. If either value matches no constant,
     * nothing is sent and the list stays empty. Each request carries the stored email (empty if
     * none), a row limit and the allow_http flag, and reports back to rankingsCallback.
     */
    private void fetchRankings() {
        if (rankingTitle.equals("RANKING_TITLE_TOP_SCORE")) {
            if (rankingType.equals("RANKING_TYPE_FRIEND")) {
                ServerRequests.fetchFriendRankingsSummary(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""), maxEntries, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false), rankingsCallback);
            } else if (rankingType.equals("RANKING_TYPE_COUNTRY")) {
                // Here the limit is computed directly from premiumApp rather than taken from
                // maxEntries. It gives the same 50 or 20 that onCreate stores.
                ServerRequests.fetchFriendRankingsGroup(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""), countryCode, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("premiumApp", false) ? 50 : 20, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false), rankingsCallback);
            } else if (rankingType.equals("RANKING_TYPE_WORLD")) {
                ServerRequests.fetchTopScoresWorld(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""), maxEntries, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false), rankingsCallback);
            }
        }
        // This starts a separate if chain instead of an else if. A title can equal only one
        // constant, so at most one request is still sent per call.
        if (rankingTitle.equals("RANKING_TITLE_TOP_RANKINGS_MONTH")) {
            if (rankingType.equals("RANKING_TYPE_FRIEND")) {
                ServerRequests.fetchFriendRankingsSorted(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""), maxEntries, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false), rankingsCallback);
            } else if (rankingType.equals("RANKING_TYPE_COUNTRY")) {
                // The country variants also pass countryCode, taken from the COUNTRY_CODE extra.
                ServerRequests.fetchRankingsForFriend(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""), countryCode, maxEntries, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false), rankingsCallback);
            } else if (rankingType.equals("RANKING_TYPE_WORLD")) {
                ServerRequests.fetchWorldMonthRankings(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""), maxEntries, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false), rankingsCallback);
            }
        } else if (rankingTitle.equals("RANKING_TITLE_TOP_RANKINGS_ALL")) {
            if (rankingType.equals("RANKING_TYPE_FRIEND")) {
                ServerRequests.fetchFriendRankings(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""), maxEntries, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false), rankingsCallback);
            } else if (rankingType.equals("RANKING_TYPE_COUNTRY")) {
                ServerRequests.fetchFriendRankingsFiltered(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""), countryCode, maxEntries, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false), rankingsCallback);
            } else if (rankingType.equals("RANKING_TYPE_WORLD")) {
                ServerRequests.fetchWorldRankings(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""), maxEntries, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false), rankingsCallback);
            }
        } else if (rankingTitle.equals("RANKING_TITLE_RATIO_RANKINGS_MONTH")) {
            if (rankingType.equals("RANKING_TYPE_FRIEND")) {
                ServerRequests.fetchFriendRankingsPage(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""), maxEntries, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false), rankingsCallback);
            } else if (rankingType.equals("RANKING_TYPE_COUNTRY")) {
                ServerRequests.fetchFriendRankingsForGame(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""), countryCode, maxEntries, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false), rankingsCallback);
            } else if (rankingType.equals("RANKING_TYPE_WORLD")) {
                ServerRequests.fetchFriendRankingsTotal(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""), maxEntries, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false), rankingsCallback);
            }
        } else if (rankingTitle.equals("RANKING_TITLE_RATIO_RANKINGS_ALL")) {
            if (rankingType.equals("RANKING_TYPE_FRIEND")) {
                ServerRequests.fetchFriendRankingsList(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""), maxEntries, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false), rankingsCallback);
            } else if (rankingType.equals("RANKING_TYPE_COUNTRY")) {
                ServerRequests.fetchFriendRankingsDetail(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""), countryCode, maxEntries, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false), rankingsCallback);
            } else if (rankingType.equals("RANKING_TYPE_WORLD")) {
                ServerRequests.fetchFriendRankingsAll(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""), maxEntries, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false), rankingsCallback);
            } 
        }
    }

    /**
     * Must run before anything touches rankingsInfo, rankingsTitle or youButton, which are null
     * until the views are found here. attach pairs with detach in onDestroy.
     */
    private void initViews() {
        setContentView(R.layout.rankingslist);
        rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        rankingList = (LinearLayout) findViewById(R.id.rankingList);
        rankingsTitle = (TextView) findViewById(R.id.rankingsTitle);
        rankingsInfo = (TextView) findViewById(R.id.rankingsInfo);
        youButton = (Button) findViewById(R.id.you);
        backButton = (BackButton) findViewById(R.id.backButton);
        backButton.attach(this);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without extras the activity finishes before any view is set up. onDestroy can still run,
        // which is why it null-checks backButton and rankingList.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        this.initViews();
        maxEntries = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("premiumApp", false) ? 50 : 20;
        rankingType = extras.getString("RANKING_TYPE");
        rankingsPeriod = extras.getString("RANKINGS_PERIOD");
        rankingTitle = extras.getString("RANKING_TITLE");
        countryCode = extras.getString("COUNTRY_CODE");
        // Friend lists and all non-ratio lists show the refresh-interval text. Ratio lists show a
        // minimum-games text, the all-time one when RANKINGS_PERIOD is RANKINGS_PERIOD_ALL and the
        // month one otherwise. Every branch passes ranking_refresh_min, which defaults to 5, as
        // the format argument.
        if (rankingType.equals("RANKING_TYPE_FRIEND")) {
            rankingsInfo.setText(String.format(getString(R.string.list_is_updated_every_x_minutes), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("ranking_refresh_min", 5)));
        } else if (rankingTitle.equals("RANKING_TITLE_RATIO_RANKINGS_ALL") || rankingTitle.equals("RANKING_TITLE_RATIO_RANKINGS_MONTH")) {
            if (rankingsPeriod.equals("RANKINGS_PERIOD_ALL")) {
                rankingsInfo.setText(String.format(getString(R.string.you_need_at_least_100_played_games), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("ranking_refresh_min", 5)));
            } else {
                rankingsInfo.setText(String.format(getString(R.string.you_need_at_least_20_played_games), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("ranking_refresh_min", 5)));
            }
        } else {
            rankingsInfo.setText(String.format(getString(R.string.list_is_updated_every_x_minutes), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("ranking_refresh_min", 5)));
        }
        // The "you" button is set up only for world month and world all-time rankings. For other
        // lists the layout's own visibility is left as it is.
        if (rankingType.equals("RANKING_TYPE_WORLD") && (rankingTitle.equals("RANKING_TITLE_TOP_RANKINGS_MONTH") || rankingTitle.equals("RANKING_TITLE_TOP_RANKINGS_ALL"))) {
            youButton.setVisibility(View.VISIBLE);
            youButton.setEnabled(true);
            youButton.setClickable(true);
            youButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // If the player's row was found in the loaded list, its position is shown
                    // directly. Otherwise the server is asked for the player's own summary and a
                    // rank is estimated from it.
                    if (myPosition > -1) {
                        AppUtils.showMessageDialog(RankingsListActivity.this, getString(R.string.sea_battle_world), String.format(getString(R.string.your_position_in_list), myPosition));
                    } else if (rankingTitle.equals("RANKING_TITLE_TOP_RANKINGS_MONTH")) {
                        ServerRequests.fetchMyMonthRank(RankingsListActivity.this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false), new ResponseListener() {
                            // The handler ignores onResponse. The text given to onFailure is
                            // parsed as the player's summary, and a null parse shows no dialog.
                            public void onResponse(ServerException response) {
                            }
                            public void onFailure(String response) {
                                int position;
                                PlayerSummary summary = PlayerSummaryFactory.parsePlayerSummary(response);
                                if (summary != null) {
                                    // This estimates a rank below the list from the last shown
                                    // row's level. For example, 20 shown rows, lastScore 120 and
                                    // own level 100 give 20 + 120 - 100 + 1 = 41.
                                    position = rankingList.getChildCount() + Math.max(lastScore - summary.getLevel(), 0) + 1;
                                    AppUtils.showMessageDialog(RankingsListActivity.this, getString(R.string.sea_battle_world), String.format(getString(R.string.unfortunately_you_have_not_made_it_all_the_way), summary.getLevel(), position));
                                }
                            }
                        });
                    } else {
                        // The all-time world case uses the same estimate as the month case, only
                        // with a different request.
                        ServerRequests.fetchMyRankInWorld(RankingsListActivity.this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false), new ResponseListener() {
                            public void onResponse(ServerException response) {
                            }
                            public void onFailure(String response) {
                                int position;
                                PlayerSummary summary = PlayerSummaryFactory.parsePlayerSummary(response);
                                if (summary != null) {
                                    position = rankingList.getChildCount() + Math.max(lastScore - summary.getLevel(), 0) + 1;
                                    AppUtils.showMessageDialog(RankingsListActivity.this, getString(R.string.sea_battle_world), String.format(getString(R.string.unfortunately_you_have_not_made_it_all_the_way), summary.getLevel(), position));
                                }
                            }
                        });
                    }
                }
            });
        }
        // A title that matches no constant leaves whatever text the layout sets.
        if (rankingTitle.equals("RANKING_TITLE_TOP_SCORE")) {
            rankingsTitle.setText(getString(R.string.seabattle_scores));
        } else if (rankingTitle.equals("RANKING_TITLE_TOP_RANKINGS_MONTH")) {
            rankingsTitle.setText(getString(R.string.month_rankings));
        } else if (rankingTitle.equals("RANKING_TITLE_TOP_RANKINGS_ALL")) {
            rankingsTitle.setText(getString(R.string.rankings));
        } else if (rankingTitle.equals("RANKING_TITLE_RATIO_RANKINGS_MONTH")) {
            rankingsTitle.setText(getString(R.string.month_win_ratios));
        } else if (rankingTitle.equals("RANKING_TITLE_RATIO_RANKINGS_ALL")) {
            rankingsTitle.setText(getString(R.string.win_ratios));
        }
        // Both handlers post to the main looper. resultHandler delivers ranking results and
        // uiHandler delivers loaded pictures. Only uiHandler is nulled on destroy; the ranking
        // runnable checks rankingList and imageLoader instead.
        resultHandler = new Handler(Looper.getMainLooper());
        uiHandler = new Handler(Looper.getMainLooper());
        imageLoader = new ProfilePictureLoader(this, imageListener);
        // Called last, so that maxEntries, the extras and imageLoader are all set before any
        // response can arrive.
        fetchRankings();
    }

    protected void onDestroy() {
        super.onDestroy();
        if (backButton != null) {
            backButton.detach();
        }
        // DrawableCache is a shared singleton, so this clears it for the whole app and not only
        // for this screen.
        DrawableCache.getInstance().clearCache();
        AppUtils.unbindDrawables(findViewById(R.id.relativeLayout));
        backButton = null;
        // Nulling uiHandler, rankingList and imageLoader makes late picture and ranking callbacks
        // return without touching released views.
        uiHandler = null;
        if (rankingList != null) {
            rankingList.removeAllViews();
        }
        rankingList = null;
        imageListener = null;
        imageLoader = null;
        rootLayout = null;
    }

    /**
     * Receives picture-load results from imageLoader. Each success is posted to uiHandler, so
     * BitmapCache applies the image to rankingList on the main looper, and only while the activity
     * is not finishing.
     */
    private class ImageLoadListener implements ProfilePictureLoader.ProfileLoadListener {
        public void onSuccess(final String imageUrl) {
            if (!isFinishing() && uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BitmapCache.getInstance().setPlayerImage(RankingsListActivity.this, rankingList, imageUrl);
                    }
                });
            }
        }

        /**
         * Failed loads are ignored, so the row keeps whatever picture it already shows.
         */
        public void onFailure(String message) {

        }
    }

    /**
     * Handles every ranking request made by fetchRankings. onResponse is ignored, and the string
     * delivered to onFailure is treated as newline-separated rows.
     */
    private class RankingsResponseHandler implements ResponseListener {
        RankingsResponseHandler() {
        }

        public void onResponse(ServerException response) {
        }

        public void onFailure(final String response) {
            resultHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The activity may have been destroyed before this runnable ran. In that case
                    // these fields are null and nothing is drawn.
                    if (rankingList == null || imageLoader == null) {
                        return;
                    }
                    // Clearing first means a repeated response replaces the rows instead of
                    // appending duplicates.
                    rankingList.removeAllViews();
                    // Each line is parsed on its own. A line whose parse returns null adds no row
                    // but still uses up an index, so the row indexes passed on can have gaps.
                    String[] rankings = response.split("\\n");
                    // Friend lists are shown in full; other lists are capped at maxEntries
                    if (rankingTitle.equals("RANKING_TITLE_RATIO_RANKINGS_MONTH") || rankingTitle.equals("RANKING_TITLE_RATIO_RANKINGS_ALL")) {
                        for(int i = 0; i < rankings.length && (rankingType.equals("RANKING_TYPE_FRIEND") || i < maxEntries); i++) {
                            RankingEntry entry = RankingEntryFactory.parseRankingEntry(rankings[i]);
                            if (entry != null) {
                                // Ratio rows are RankingEntry objects, and their picture is looked
                                // up by the entry's country rather than by an email.
                                RankingRowBuilder.addPlayerRatingRow(RankingsListActivity.this, rankingList, i, entry, imageLoader.getProfilePicture(entry.getCountry()));
                            }
                        }
                        // The return keeps ratio lines from also going through the PlayerSummary
                        // loop below.
                        return;
                    }
                    for(int i = 0; i < rankings.length && (rankingType.equals("RANKING_TYPE_FRIEND") || i < maxEntries); i++) {
                        PlayerSummary summary = PlayerSummaryFactory.parsePlayerSummary(rankings[i]);
                        if (summary != null) {
                            // Updated on every parsed row, so after the loop it holds the last
                            // shown row's level.
                            lastScore = summary.getLevel();
                            if (!myEntryFound && summary.getEmail().equals(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""))) {
                                myEntryFound = true;
                                // The position is one-based: a match at index 4 gives 5. Skipped
                                // unparsable lines still count toward it.
                                myPosition = i + 1;
                            }
                            // The picture for a summary row is looked up by the player's email.
                            RankingRowBuilder.addPlayerRankingRow(RankingsListActivity.this, rankingList, i, summary, imageLoader.getProfilePicture(summary.getEmail()));
                        }
                    }
                }
            });
        }
    }
}
