/*
 * Shows the player's previous opponents, fetched from the server, and lets the user invite one of
 * them when the screen was opened for a new friend game. onStart checks the stored login and calls
 * loadOpponents, whose reply is parsed, sorted by name and turned into rows by addOpponentView on
 * the main thread. Each row carries its PlayerSummary as the view tag, and both
 * OpponentClickListener and ImageListener read it back. Server and picture callbacks are posted to
 * main-looper handlers and check fields that onDestroy nulls, so replies arriving after
 * destruction do nothing.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.seabattleworld.PlayerSummary;
import com.ralnovio.seabattleworld.PlayerSummaryFactory;
import com.ralnovio.seabattleworld.PlayerSummaryNameComparator;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.network.ServerRequests2;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.utils.BitmapCache;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.utils.ProfilePictureLoader;
import com.ralnovio.seabattleworld.widget.BackButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreviousOpponentsActivity extends Activity {

    /**
     * Comes from the intent extra FROM_ACTIVITY; only the value "newgame_friend" makes row clicks
     * open the invite dialog.
     */
    private String fromActivity = null;
    private RelativeLayout relativeLayout;
    private BackButton backButton;
    private LinearLayout friendsList;
    private TextView opponentsInfo;
    private Handler mainHandler;
    /**
     * Position chosen in the invite dialog's list; -1 means nothing is chosen, and only 0 sends an
     * invitation.
     */
    private int selectedIndex;
    private ImageListener imageListener = new ImageListener();
    private ProfilePictureLoader imageLoader = null;
    /**
     * Both handlers run on the main looper: mainHandler carries server replies and imageHandler
     * carries picture updates.
     */
    private Handler imageHandler;

    /**
     * Missing keys default to an empty string, so a user who never stored an email or password
     * counts as logged out and the activity closes.
     */
    private void finishIfNotLoggedIn() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("email", "").equals("") || PreferenceManager.getDefaultSharedPreferences(this).getString("password", "").equals("")) finish();
    }

    /**
     * Builds one row from friendlayout and tags it with the player so the click and image
     * callbacks can find it. It then appends the row to friendsList; a null summary adds nothing.
     */
    private void addOpponentView(final PlayerSummary player) {
        if (player == null) return;

        final LayoutInflater lf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = lf.inflate(R.layout.friendlayout, null);
        ImageView player_image = (ImageView) item.findViewById(R.id.image); 
        // Avatars are drawn larger on bigger screens
        double factor = 1.0d;        
        if (AppUtils.isXLargeScreen(this)) factor = 1.2d;
        else if (AppUtils.isLargeScreen(getApplicationContext())) factor = 1.1d;
        ViewGroup.LayoutParams params = player_image.getLayoutParams();
        // Example: density 2.0 on an extra-large screen gives 60 × 2.0 × 1.2 = 144 pixels, on a
        // large screen 132, otherwise 120. The int cast drops any fraction.
        params.height = (int) (60 * MenuViewFactory.getDisplayMetrics(this).density * factor);
        params.width = (int) (60 * MenuViewFactory.getDisplayMetrics(this).density * factor);
        player_image.setLayoutParams(params);
        player_image.requestLayout();
        // A null bitmap leaves the "user" placeholder, which ImageListener replaces if the loader
        // later reports success for this email.
        Bitmap bitmap = imageLoader.getProfilePicture(player.getEmail());
        if (bitmap != null) {
            player_image.setImageBitmap(bitmap);
        }
        else {
            player_image.setImageDrawable(DrawableCache.getInstance().getDrawable(this, "user"));
        }
        TextView nameView = (TextView) item.findViewById(R.id.nickname);
        nameView.setText(player.getName());
        TextView titleView = (TextView) item.findViewById(R.id.title);
        titleView.setText(player.getCountryCode());
        item.setOnClickListener(new OpponentClickListener());
        item.setTag(player);
        friendsList.addView(item);
    }

    /**
     * Sends the invitation with the stored email and password. The server's answer arrives as a
     * string code through onFailure, while onResponse does nothing here.
     */
    private void sendInvite(String opponent) {
        ServerRequests.sendInvitation(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""), PreferenceManager.getDefaultSharedPreferences(this).getString("password", ""), opponent, new ResponseListener() {
            @Override
            public void onResponse(ServerException e) {
                // Not used...
            }

            @Override
            public void onFailure(final String response) {
                // onDestroy nulls mainHandler, so a reply after destruction is ignored.
                // isFinishing keeps dialogs from opening on a closing activity.
                if (mainHandler == null) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;
                        if (response.equals("4")) { // INVITATION NOT ALLOWED
                            AppUtils.showMessageDialog(PreviousOpponentsActivity.this, getString(R.string.invite), getString(R.string.you_cannot_start_anymore_games));
                        }
                        else if (response.equals("2")) { // INFORMATION NOT AVAILABLE
                            AppUtils.showMessageDialog(PreviousOpponentsActivity.this, "Unknown Player", "Could not find information about the other player.");
                        }
                        else if (response.equals("1")) {
                            AppUtils.showToast(getApplicationContext(), getString(R.string.game_invitation_was_sent));
                            finish();
                        }
                    }
                });
            }
        });
    }

    private void loadOpponents() {
        // Passes the stored email and the allow_http preference, which is false when unset.
        ServerRequests2.getPreviousOpponents(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false), new ResponseListener() {
            @Override
            public void onResponse(ServerException e) {
                // Not used...
            }

            @Override
            public void onFailure(final String response) {
                if (mainHandler == null) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (friendsList == null) return;
                        // Clearing first means each reload, which happens on every onStart,
                        // replaces the rows instead of adding duplicates.
                        friendsList.removeAllViews();
                        // Each line of the reply becomes one PlayerSummary. If the factory returns
                        // null for a line, addOpponentView skips it.
                        String[] rows = response.split("\\n");
                        List<PlayerSummary> players = new ArrayList<PlayerSummary>();
                        for (int i = 0; i < rows.length; i++) {
                            players.add(PlayerSummaryFactory.parsePlayerSummary(rows[i]));
                        }
                        // Rows appear in the order set by PlayerSummaryNameComparator rather than
                        // the server's order.
                        Collections.sort(players, new PlayerSummaryNameComparator());
                        for (PlayerSummary p : players) {
                            addOpponentView(p);
                        }
                    }
                });
            }
        });
    }
    
    private void initViews() {
        setContentView(R.layout.previousopponents);
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        friendsList = (LinearLayout) findViewById(R.id.friendsList);
        backButton = (BackButton) findViewById(R.id.backButton);
        if (fromActivity != null) {
            if (fromActivity.equals("settings")) {
                
            }
        }
        backButton.attach(this);        
        opponentsInfo = (TextView) findViewById(R.id.opponentsInfo);
        // The heading is filled with the previous_opponent_days preference, 0 when unset.
        opponentsInfo.setText(getString(R.string.your_previous_opponents_the_last_days, PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("previous_opponent_days", 0)));        
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            fromActivity = b.getString("FROM_ACTIVITY");
        }
        initViews();
        mainHandler = new Handler(Looper.getMainLooper());
        imageHandler = new Handler(Looper.getMainLooper());
        // The loader reports finished pictures to imageListener, which is created with the field
        // and so exists before this call.
        imageLoader = new ProfilePictureLoader(this, imageListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (backButton != null) {
            backButton.detach();
        }
        // Clearing the shared caches and unbinding drawables releases the bitmaps. Nulling the
        // fields afterwards makes the null checks in pending callbacks return early.
        BitmapCache.getInstance().clearCache();
        DrawableCache.getInstance().clearCache();
        AppUtils.unbindDrawables(relativeLayout);        
        backButton = null;
        opponentsInfo = null;
        if (friendsList != null) friendsList.removeAllViews();
        friendsList = null;
        imageLoader = null;
        imageListener = null;
        imageHandler = null;
        mainHandler = null;
        relativeLayout = null;
    }

    @Override
    public void onStart() {
        super.onStart();        
        if (!isFinishing()) finishIfNotLoggedIn();
        // Reloads the list every time the activity becomes visible.
        loadOpponents();
    }

    private class OpponentClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final PlayerSummary opponent = (PlayerSummary) v.getTag();
            // Reset on every click so a choice from an earlier dialog cannot send an invitation.
            selectedIndex = -1;
            if (fromActivity != null) {
                if (fromActivity.equals("newgame_friend")) {
                    // The list offers a single entry, so position 0 is the only choice that sends
                    // an invitation.
                    final String[] gameTypes = { "BattleShip" };
                    AlertDialog.Builder builder = new AlertDialog.Builder(PreviousOpponentsActivity.this);
                    builder.setIcon(R.mipmap.ic_launcher);
                    final LayoutInflater inflater = LayoutInflater.from(PreviousOpponentsActivity.this);
                    final View selectView = inflater.inflate(R.layout.message_selection, null);
                    ((TextView) selectView.findViewById(R.id.message)).setText(String.format(getString(R.string.invite_player_to_a_game_of_seabattle), opponent.getName()));
                    final ListView selectList = (ListView) selectView.findViewById(R.id.list);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(PreviousOpponentsActivity.this, android.R.layout.simple_list_item_single_choice, gameTypes);
                    selectList.setAdapter(adapter);
                    selectList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            selectedIndex = position;
                        }
                    });
                    builder.setView(selectView);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pressing OK without tapping the list item leaves selectedIndex at -1
                            // and sends nothing. The index is reset afterwards in either case.
                            if (selectedIndex == 0) sendInvite(opponent.getEmail());
                            selectedIndex = -1;
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.show();
                }
            }
        }
    }
    
    /**
     * Receives picture-loaded events by email and refreshes the avatar of the matching row.
     */
    private class ImageListener implements ProfilePictureLoader.ProfileLoadListener {
        
        @Override
        public void onSuccess(final String email) {
            if (isFinishing()) return;
            // Posting to imageHandler keeps view changes on the main thread whatever thread calls
            // onSuccess. isFinishing is checked again inside because the activity can start
            // finishing before the Runnable runs.
            imageHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return;
                    DisplayMetrics w = MenuViewFactory.getDisplayMetrics(PreviousOpponentsActivity.this);
                    if (friendsList == null) return;
                    // Rows are matched by the email in their tag, and the break means only the
                    // first row with that email is updated.
                    for (int i = 0; i < friendsList.getChildCount(); i++) {
                        View v = friendsList.getChildAt(i); 
                        PlayerSummary p = (PlayerSummary) v.getTag();
                        if (p == null) continue;
                        if (p.getEmail().equals(email)) {
                            ImageView player_image = (ImageView) v.findViewById(R.id.image);
                            if (player_image != null) {
                                ViewGroup.LayoutParams params = player_image.getLayoutParams();
                                double factor = 1.0d;                                               
                                if (AppUtils.isXLargeScreen(PreviousOpponentsActivity.this)) factor = 1.2d;
                                else if (AppUtils.isLargeScreen(getApplicationContext())) factor = 1.1d;
                                // Reapplies the same size rule as addOpponentView, for example 120
                                // pixels at density 2.0 on a normal screen.
                                params.height = (int) (60 * w.density * factor);
                                params.width = (int) (60 * w.density * factor);                                    
                                player_image.setLayoutParams(params);
                                // The picture is read from BitmapCache under the key from
                                // AppUtils.getPictureCacheKey. If it is absent, the "user"
                                // placeholder is set again.
                                Bitmap bitmap = BitmapCache.getInstance().getFromCache(AppUtils.getPictureCacheKey(email));
                                if (bitmap != null) player_image.setImageBitmap(bitmap);
                                else player_image.setImageDrawable(DrawableCache.getInstance().getDrawable(PreviousOpponentsActivity.this, "user"));
                                player_image.requestFocus();
                            }
                            break;
                        }
                    }
                }
            });
        }

        @Override
        public void onFailure(final String email) {
            // Not used
        }
    }    
}
