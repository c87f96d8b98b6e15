/*
 * Lets a signed-in player search the server for other players and act on a result: invite them to
 * a game, add them as a friend, or block them, depending on the FROM_ACTIVITY extra read in
 * onCreate. The search text goes to ServerRequests2.searchUser. Its newline-separated reply is
 * parsed into PlayerSummary objects, and each one becomes a row that is tagged with its summary
 * and added to playerList. Row avatars come from ProfilePictureLoader, whose AvatarCallback later
 * finds the matching row by email and swaps in the cached bitmap. Server replies are handled on
 * the main looper through mainHandler or imageHandler; onDestroy nulls these and the views, and
 * the search and avatar callbacks check for that before touching them.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.ralnovio.seabattleworld.PlayerSummary;
import com.ralnovio.seabattleworld.PlayerSummaryFactory;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests;
import com.ralnovio.seabattleworld.network.ServerRequests2;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.utils.BitmapCache;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.utils.ProfilePictureLoader;
import com.ralnovio.seabattleworld.utils.ProfilePictureLoader.ProfileLoadListener;
import com.ralnovio.seabattleworld.widget.BackButton;

public class FindPlayerActivity extends Activity {
    private RelativeLayout rootLayout;
    private LinearLayout playerList;
    private TextView playerHeader;
    private EditText searchField;
    private Button searchButton;
    private BackButton backButton;
    /**
     * Both handlers post to the main looper: mainHandler carries server replies and imageHandler
     * carries avatar updates. Both are nulled in onDestroy, and searchPlayers and AvatarCallback
     * copy the field and stop if it is null.
     */
    private Handler mainHandler, imageHandler;
    private AvatarCallback avatarCallback = new AvatarCallback();
    /**
     * Created in onCreate; addPlayerView calls it for every row, so rows can only be added after
     * onCreate has run.
     */
    private ProfilePictureLoader avatarLoader = null;
    /**
     * Set from the FROM_ACTIVITY extra and used by addPlayerView to pick each row's click
     * listener. It stays null when the intent has no extras, and then rows get no listener at all.
     */
    private String fromActivity = null;
    public int lastPosition;

    /**
     * One instance of each listener serves every row, because each one reads the clicked row's
     * PlayerSummary from the view tag instead of holding a player itself.
     */
    private final FriendClickListener friendClickListener = new FriendClickListener();
    private final InviteClickListener inviteClickListener = new InviteClickListener();
    private final BlockClickListener blockClickListener = new BlockClickListener();

    /* subroutines */
    private void ensureCredentials() {
        String email = PreferenceManager.getDefaultSharedPreferences(this).getString("email", "");
        String password = PreferenceManager.getDefaultSharedPreferences(this).getString("password", "");
        // If either stored credential is empty the activity closes itself; onStart runs this check
        // each time the screen starts.
        if (email.equals("") || password.equals("")) {
            finish();
        }
    }

    private void addFriend(final PlayerSummary player) {
        String email = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", "");
        String password = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "");
        // Sends the stored email and password with the chosen player's id. The reply arrives
        // through onFailure, which shows a confirmation toast and closes the screen, while
        // onResponse does nothing.
        ServerRequests2.addFriend(this, email, password, player.getPlayerId(), new ResponseListener() {

            @Override
            public void onResponse(ServerException error) {
            }

            @Override
            public void onFailure(String response) {
                // Posting puts the toast and finish on the main looper, where UI work belongs.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showToast(getApplicationContext(), getString(R.string.added_user_to_your_list));
                        finish();
                    }
                });
            }
        });
    }

    private void searchPlayers() {
        // Sends the stored email, the current search text and the allow_http preference, which is
        // false when it has never been set.
        ServerRequests2.searchUser(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""), searchField.getText().toString(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false), new ResponseListener() {

            @Override
            public void onResponse(ServerException error) {
            }

            @Override
            public void onFailure(final String response) {
                // The handler is copied into a local first, so a reply that arrives after
                // onDestroy has nulled mainHandler is simply dropped.
                final Handler handler = mainHandler;
                if (handler == null) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again inside the runnable because onDestroy may null the views
                        // between posting and running.
                        if (playerList == null || playerHeader == null) return;
                        // Each line of the reply describes one player, and the header is shown
                        // only when the reply is non-empty. For example, "a\nb" gives two tokens
                        // and two rows. An empty reply still splits into one empty token, which
                        // goes to the parser like any other; addPlayerView drops any summary that
                        // comes back null.
                        final String[] tokens = response.split("\\n");
                        if (response.length() > 0 && tokens.length > 0) playerHeader.setVisibility(View.VISIBLE);
                        else playerHeader.setVisibility(View.INVISIBLE);
                        for (int i = 0; i < tokens.length; ++i) {
                            PlayerSummary player = PlayerSummaryFactory.parsePlayerSummary(tokens[i]);
                            addPlayerView(player);
                        }
                    }
                });
            }
        });
    }

    private void sendInvite(final PlayerSummary player) {
        // Sends the stored credentials and the target player's email. The reply string picks the
        // outcome: "4" and "2" each show a message dialog, "1" shows a toast and closes the
        // screen, and any other reply shows nothing.
        ServerRequests.sendInvitation(this, PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""), PreferenceManager.getDefaultSharedPreferences(this).getString("password", ""), player.getEmail(), new ResponseListener() {

            @Override
            public void onFailure(final String response) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Skips any dialog or toast once the activity is finishing, so nothing is
                        // shown over a closing screen.
                        if (isFinishing()) return;
                        if (response.equals("4")) AppUtils.showMessageDialog(FindPlayerActivity.this, getString(R.string.invite), getString(R.string.you_cannot_start_anymore_games));
                        else if (response.equals("2")) AppUtils.showMessageDialog(FindPlayerActivity.this, "Unknown Player", "Could not find information about the other player.");
                        else if (response.equals("1")) {
                            AppUtils.showToast(getApplicationContext(), getString(R.string.game_invitation_was_sent));
                            finish();
                        }
                    }

                });
            }

            @Override
            public void onResponse(ServerException error) {
            }

        });
    }

    private void initViews() {
        // Both search triggers wired here, the editor action and the search button, run the same
        // steps: ignore an empty query, hide the header, clear old rows, hide the keyboard, then
        // call searchPlayers.
        setContentView(R.layout.findplayer);
        rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        playerList = (LinearLayout) findViewById(R.id.playerList);
        playerHeader = (TextView) findViewById(R.id.playerHeader);
        searchField = (EditText) findViewById(R.id.searchPlayer);
        searchField.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts only to a key-down with IME_NULL, the action an Enter key produces; every
                // other editor action is still consumed by the return true below.
                if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // An empty query returns false, so the editor handles the key itself and no
                    // request is sent.
                    if (searchField.getText().toString().equals("")) return false;
                    // Old rows and the header are cleared before the request; otherwise new
                    // results would be appended under the previous search.
                    playerHeader.setVisibility(View.INVISIBLE);
                    playerList.removeAllViews();
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                    searchPlayers();
                }
                return true;
            }
        });
        searchButton = (Button) findViewById(R.id.search);
        searchButton.setOnClickListener(new SearchClickListener());
        backButton = (BackButton) findViewById(R.id.backButton);
        // The back button is attached here and detached in onDestroy.
        backButton.attach(this);
    }

    private void addPlayerView(final PlayerSummary player) {
        // A null summary adds nothing, which is how search lines that fail to parse are skipped.
        if (player == null) return;
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowLayout = inflater.inflate(R.layout.friendlayout, null);

        final ImageView img = (ImageView) rowLayout.findViewById(R.id.image);
        final ViewGroup.LayoutParams imgParams = img.getLayoutParams();
        double widthMultiplier = 1.00;
        if (AppUtils.isTablet(this)) widthMultiplier = 1.20;
        // The avatar side is 60 dp, scaled by 1.2 on tablets. At density 2.0 a tablet row gets
        // 60*2.0*1.2 = 144 px and a phone row gets 120 px; the int cast drops any fraction.
        imgParams.height = (int) (60 * MenuViewFactory.getDisplayMetrics(this).density * widthMultiplier);
        imgParams.width = (int) (60 * MenuViewFactory.getDisplayMetrics(this).density * widthMultiplier);
        img.setLayoutParams(imgParams);
        img.requestLayout();
        // Shows a picture the loader already returns for this email, otherwise the default "user"
        // drawable. AvatarCallback replaces the default when the loader reports success for this
        // email.
        final Bitmap bmp = avatarLoader.getProfilePicture(player.getEmail());
        if (bmp != null) img.setImageBitmap(bmp);
        else img.setImageDrawable(DrawableCache.getInstance().getDrawable(this, "user"));

        ((TextView) rowLayout.findViewById(R.id.nickname)).setText(player.getName());
        ((TextView) rowLayout.findViewById(R.id.title)).setText(player.getCountryCode());
        // newgame_friend and newgame_findplayer get the invite listener, BlockedUser gets the
        // block listener and settings gets the friend listener. A null or unrecognised value
        // leaves the row with no click handling.
        if (fromActivity != null) {
            if (fromActivity.equals("newgame_friend") || fromActivity.equals("newgame_findplayer")) rowLayout.setOnClickListener(inviteClickListener);
            else if (fromActivity.equals("BlockedUser")) rowLayout.setOnClickListener(blockClickListener);
            else if (fromActivity.equals("settings")) rowLayout.setOnClickListener(friendClickListener);
        }
        // The tag is the only link from a row back to its player: the click listeners and
        // AvatarCallback's email lookup all read it from the row root.
        rowLayout.setTag(player);
        playerList.addView(rowLayout);
    }

    /* callbacks/handlers */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = this.getIntent().getExtras();
        // Without extras fromActivity stays null, so result rows will not respond to clicks.
        if (bundle != null) fromActivity = bundle.getString("FROM_ACTIVITY");
        // Handlers are created before the loader and the views, so callbacks from either can post
        // as soon as they fire.
        mainHandler = new Handler(Looper.getMainLooper());
        imageHandler = new Handler(Looper.getMainLooper());
        avatarLoader = new ProfilePictureLoader(this, avatarCallback);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This uses searchField, so it has to stay ahead of the line below that nulls it.
        final InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

        if (backButton != null) backButton.detach();
        // Clears the caches reached through getInstance, so any other user of those same instances
        // loses its entries too.
        BitmapCache.getInstance().clearCache();
        DrawableCache.getInstance().clearCache();
        AppUtils.unbindDrawables(rootLayout);

        backButton = null;
        rootLayout = null;
        searchField = null;
        searchButton = null;

        // Rows are removed before the list is nulled, which also drops their PlayerSummary tags.
        if (playerList != null) playerList.removeAllViews();
        playerList = null;
        avatarLoader = null;
        avatarCallback = null;
        imageHandler = null;
        // Once the handlers are null, posts from searchPlayers and AvatarCallback are dropped
        // because both check their handler first.
        mainHandler = null;
        playerHeader = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // ensureCredentials may call finish; the isFinishing check skips it when the activity is
        // already closing.
        if (!isFinishing()) ensureCredentials();
    }

    /* classes */
    private class AvatarCallback implements ProfileLoadListener {
        /**
         * Updates only the first row whose player email equals identifier, then breaks out of the
         * loop, so a duplicate row for the same player further down keeps its previous image. If a
         * matching row has no image view, the whole scan ends there.
         */
        @Override
        public void onSuccess(final String identifier) {
            final Handler handler = imageHandler;
            if (handler == null) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final DisplayMetrics metrics = MenuViewFactory.getDisplayMetrics(FindPlayerActivity.this);
                    if (playerList == null) return;
                    for (int i = 0; i < playerList.getChildCount(); ++i) {
                        final View v = playerList.getChildAt(i);
                        final PlayerSummary player = (PlayerSummary) v.getTag();
                        if (player != null && player.getEmail().equals(identifier)) {
                            final ImageView img = (ImageView) v.findViewById(R.id.image);
                            if (img == null) return;
                            final ViewGroup.LayoutParams params = img.getLayoutParams();
                            double widthMultiplier = 1.00;
                            if (AppUtils.isTablet((Context) FindPlayerActivity.this)) widthMultiplier = 1.20;
                            // Uses the same sizing as addPlayerView, 60 dp times density, times
                            // 1.2 on tablets, so swapping the image does not change the row size.
                            params.height = (int) (60 * metrics.density * widthMultiplier);
                            params.width = (int) (60 * metrics.density * widthMultiplier);
                            img.setLayoutParams(params);
                            // The bitmap is read from the shared BitmapCache under
                            // AppUtils.getPictureCacheKey(identifier), not taken from the callback itself.
                            final Bitmap bmp = BitmapCache.getInstance().getFromCache(AppUtils.getPictureCacheKey(identifier));
                            if (bmp != null) img.setImageBitmap(bmp);
                            else img.setImageDrawable(DrawableCache.getInstance().getDrawable(FindPlayerActivity.this, "user"));
                            img.requestFocus();
                            break;
                        }
                    }

                }
            });
        }

        /**
         * A failed load changes nothing, so the row keeps whatever image addPlayerView gave it.
         */
        @Override
        public void onFailure(String identifier) {
        }
    }


    /* inner classes */
    private class BlockClickListener implements OnClickListener {
        /* callback */
        @Override
        public void onClick(View v) {
            // This listener is only set on rows tagged in addPlayerView, so the tag is a non-null
            // PlayerSummary.
            final PlayerSummary player = (PlayerSummary) v.getTag();
            // Blocking oneself is refused by comparing the row's email with the stored email. Any
            // other player needs two confirmations, this dialog and then confirmBlock, before
            // blockPlayer sends the request.
            if (player.getEmail().equals(PreferenceManager.getDefaultSharedPreferences(FindPlayerActivity.this).getString("email", ""))) AppUtils.showMessageDialog(FindPlayerActivity.this, FindPlayerActivity.this.getString(R.string.bw), FindPlayerActivity.this.getString(R.string.you_cannot_block_yourself));
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(FindPlayerActivity.this);
                builder.setTitle(R.string.blocking_user);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage(String.format(FindPlayerActivity.this.getString(R.string.block_user_player), player.getName()));
                builder.setPositiveButton(R.string.block, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmBlock(player);
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            }
        }

        /**
         * The second confirmation, reached only from the first dialog's Block button; Cancel just
         * closes it.
         */
        protected void confirmBlock(final PlayerSummary player) {
            final String msg = String.format(FindPlayerActivity.this.getString(R.string.are_you_sure_you_want_to_block_player), player.getName());
            final AlertDialog.Builder builder2 = new AlertDialog.Builder(FindPlayerActivity.this);
            builder2.setTitle(R.string.block);
            builder2.setIcon(R.mipmap.ic_launcher);
            builder2.setMessage(msg);
            builder2.setNegativeButton(R.string.cancel, null);
            builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    blockPlayer(player);
                }
            });
            builder2.show();
        }

        private void blockPlayer(final PlayerSummary player) {
            // Sends the stored credentials and the player's email. Reply "3" reports an
            // unregistered player, "1" or "2" report success, "4" refuses because of active games,
            // and any other reply shows nothing.
            ServerRequests2.blockEmail(FindPlayerActivity.this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", ""), player.getEmail(), new ResponseListener() {
                @Override
                public void onFailure(final String response) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (response.equals("3")) AppUtils.showMessageDialog(FindPlayerActivity.this, FindPlayerActivity.this.getString(R.string.no_such_player), String.format(FindPlayerActivity.this.getString(R.string.player_is_not_register), player.getName()));
                            else if (response.equals("2") || response.equals("1")) AppUtils.showMessageDialog(FindPlayerActivity.this, FindPlayerActivity.this.getString(R.string.succeeded), String.format(FindPlayerActivity.this.getString(R.string.player_has_been_added_to_your_blocklist), player.getName()));
                            else if (response.equals("4")) AppUtils.showMessageDialog(FindPlayerActivity.this, FindPlayerActivity.this.getString(R.string.active_games_present), FindPlayerActivity.this.getString(R.string.you_cannot_block_active_games));
                        }
                    });
                }

                @Override
                public void onResponse(ServerException error) {
                }
            });
        }
    }

    private class InviteClickListener implements OnClickListener {
        @Override
        public void onClick(final View v) {
            // The tag was set in addPlayerView, so it holds this row's PlayerSummary.
            final PlayerSummary player = (PlayerSummary) v.getTag();
            // Starting a game with oneself is refused by comparing the row's email with the stored
            // email.
            if (player.getEmail().equals(PreferenceManager.getDefaultSharedPreferences(FindPlayerActivity.this).getString("email", ""))) AppUtils.showMessageDialog(FindPlayerActivity.this, FindPlayerActivity.this.getString(R.string.bw), FindPlayerActivity.this.getString(R.string.you_cannot_start_a_game_with_yourself));
            else {
                AlertDialog.Builder builder = null;
                // fromActivity cannot be null here, because addPlayerView attaches this listener
                // only when it equals newgame_friend or newgame_findplayer. newgame_friend offers
                // to add a friend, and every other value reaching this point offers a game invite.
                if (fromActivity.equals("newgame_friend")) {
                    builder = new AlertDialog.Builder(FindPlayerActivity.this);
                    builder.setTitle(R.string.make_friend);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setMessage(String.format(FindPlayerActivity.this.getString(R.string.add_player_as_a_friend), player.getName()));
                    builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addFriend(player);
                        }
                    });
                } else {
                    builder = new AlertDialog.Builder(FindPlayerActivity.this);
                    builder.setTitle(FindPlayerActivity.this.getString(R.string.invite));
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setMessage(String.format(FindPlayerActivity.this.getString(R.string.invite_player_to_a_game_of_seabattle), player.getName()));
                    builder.setPositiveButton(FindPlayerActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendInvite(player);
                        }
                    });
                }
                // Both branches share a Cancel button that only closes the dialog.
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            }
        }
    }

    private class FriendClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            final PlayerSummary player = (PlayerSummary) v.getTag();
            // Adding oneself as a friend is refused by comparing the row's email with the stored
            // email.
            if (player.getEmail().equals(PreferenceManager.getDefaultSharedPreferences(FindPlayerActivity.this).getString("email", ""))) AppUtils.showMessageDialog(FindPlayerActivity.this, FindPlayerActivity.this.getString(R.string.bw), FindPlayerActivity.this.getString(R.string.you_cannot_add_yourself_as_a_friend));
            else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(FindPlayerActivity.this);
                builder.setTitle(R.string.make_friend);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage(String.format(FindPlayerActivity.this.getString(R.string.add_player_as_a_friend), player.getName()));
                builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // addFriend shows a toast and closes the activity once the server reply
                        // arrives.
                        addFriend(player);
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            }
        }
    }

    private class SearchClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // An empty query is ignored and sends nothing, as in the editor action handler.
            if (searchField.getText().toString().equals("")) return;
            playerHeader.setVisibility(View.INVISIBLE);
            playerList.removeAllViews();
            final InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            searchPlayers();
        }
    }
}
