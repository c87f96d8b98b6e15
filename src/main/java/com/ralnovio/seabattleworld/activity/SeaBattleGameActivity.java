/*
 * Runs a sea battle game that is stored on a server, seen from one player's side. It loads a game
 * by id, draws the player's view of the opponent's 100-cell board, and lets the player fire shots
 * until three misses or a complete board, then submits the changed board. onCreate builds the
 * layout helper and calls initGame, which binds views, places images and calls loadGame. After a
 * reply is parsed into a GameSession, onGameLoaded opens the turn, starts a polling Timer while
 * the opponent moves, or shows the game-over dialogs. A shot chains cellClickListener, fireCannon,
 * fireCannonball and markShot through animation callbacks, with the shared inputLocked flag
 * blocking other input until the chain ends.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.widespace.AdSpace;
import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.CounterStore;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.ads.AdProvider;
import com.ralnovio.seabattleworld.ads.AdProviders;
import com.ralnovio.seabattleworld.ads.WBGAdTakeoverListener;
import com.ralnovio.seabattleworld.ads.AdTakeoverManager;
import com.ralnovio.seabattleworld.model.BoardLayout;
import com.ralnovio.seabattleworld.model.FireAnimator;
import com.ralnovio.seabattleworld.model.GameSession;
import com.ralnovio.seabattleworld.model.SaveParser;
import com.ralnovio.seabattleworld.model.Ship;
import com.ralnovio.seabattleworld.model.ShipBoard;
import com.ralnovio.seabattleworld.model.ShipMoveAnimator;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests;
import com.ralnovio.seabattleworld.network.ServerRequests2;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.DateUtils;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.utils.FileStore;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.utils.SoundPlayer;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SeaBattleGameActivity extends Activity {

    /**
     * Key for the game id, used both as an intent extra and in the saved instance state; initGame
     * reads the extra through the literal "gameID", which has the same value.
     */
    public static final String GAME_ID_KEY = "gameID";
    private static final int STATE_ONE = 1;
    private static final int STATE_TWO = 2;
    private static final int STATE_THREE = 3;
    private static final int STATE_FOUR = 4;
    private static final int STATE_FIVE = 5;
    private static final String LOG_TAG = SeaBattleGameActivity.class.getSimpleName();
    /**
     * Shared listener with empty callbacks, attached to the aim rotation so that its end triggers
     * nothing.
     */
    private final NoOpAnimationListener animationListener = new NoOpAnimationListener();
    /**
     * Two-tap targeting. The first tap on a cell shows the rotating aim marker there. A second tap
     * on the same cell fires at it. Example: with selectedCell at -1, a tap on cell 23 aims and
     * stores 23. Another tap on 23 clears the marker, sets targetIndex to 23 and calls fireCannon.
     * Tapping cell 40 instead moves the marker from 23 to 40.
     */
    private final View.OnClickListener cellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Locks on the listener object itself, and the inputLocked check inside drops taps
            // that arrive while an earlier tap or a shot is still being handled.
            synchronized (this) {
                if (inputLocked) {
                    return;
                }
                // The lock and the greyed-out buttons keep the menu, chat, back and fleet panel
                // out of the way while the marker or the shot is being handled.
                inputLocked = true;
                disableMyFleetButton();
                disableBackButton();
                disableChatButton();
                disableMenuButton();

                // Every clickable cell view made by redrawBoard carries its board index (0..99) as
                // an Integer tag.
                int clickedID = (Integer) view.getTag();

                // Same cell tapped twice in a row, so this tap fires at it.
                if (selectedCell == clickedID) {
                    View selectedView = null;
                    // Finds the marker view for the cell and blanks it so the aim image is gone
                    // before the cannon moves.
                    for (ImageView iv : markerViews) {
                        if ((iv != null) && (iv.getTag().equals(clickedID))) {
                            iv.setImageDrawable(null);
                            selectedView = iv;
                            break;
                        }
                    }
                    if (selectedView != null) {
                        // The target comes from the tag of the found view, which equals clickedID.
                        targetIndex = (Integer) selectedView.getTag();
                        fireCannon();
                    }
                    // Clears the selection so the next tap starts a new aim. The early return
                    // leaves input locked; on the firing path markShot clears the lock when the
                    // shot ends.
                    selectedCell = -1;
                    return;
                } else {
                    // A different cell: the aim image is removed from the previously selected cell
                    // and drawn on the newly tapped one.
                    for (ImageView iv : markerViews) {
                        if (iv != null) {
                            if (iv.getTag().equals(selectedCell)) {
                                iv.setImageDrawable(null);
                            }
                            if (iv.getTag().equals(clickedID)) {
                                iv.setImageDrawable(null);
                                // The image is cleared first and then set to the cached "aim"
                                // drawable, and rotateAimView also clears inputLocked once the
                                // rotation has started.
                                iv.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "aim"));
                                rotateAimView(iv);
                            }
                        }
                    }
                }
                // Remembers the aimed cell, so the next tap is compared against it, and hands the
                // buttons back to the player.
                selectedCell = clickedID;
                inputLocked = false;
                enableMyFleetButton();
                enableBackButton();
                updateChatButton();
                enableMenuButton();
            }
        }
    };
    /**
     * Closes the own-fleet panel; it is set on the panel, its water background, revealed ships and
     * hit markers, so a tap anywhere on the panel hides it.
     */
    private final SeaBattleGameActivity.FleetHideClickListener fleetClickListener = new SeaBattleGameActivity.FleetHideClickListener();
    private ImageView player2Ball;
    private TextView player2ScoreCounter;
    private ImageView shot1Image;
    private ImageView shot2Image;
    private ImageView shot3Image;
    private TextView gameInfoText;
    private ImageView gameInfoBg;
    private ImageView gameBoardBg;
    private ImageView deckImage;
    private ImageView deckShadow;
    private ImageView cannonImage;
    private ImageView cannonBallImage;
    /**
     * Timer that drives polling while it is the opponent's turn. It is null when not polling, and
     * schedulePolling only creates one while it is null.
     */
    private Timer pollTimer;
    /**
     * Repeating task run by pollTimer. It is cancelled when the player's turn comes, when the game
     * ends and in onDestroy.
     */
    private TimerTask pollTask;
    /**
     * Index of the option picked in one of the list dialogs; -1 means nothing was picked, so OK
     * then does nothing.
     */
    private int selectedOption;
    private String playerEmail;
    /**
     * Server id of the game shown, taken from the intent in initGame and kept across state saves.
     */
    private int gameId;
    /**
     * Places views from the screen width, height, density and layout mode; it is built in onCreate
     * before initGame, which needs it.
     */
    private BoardLayout fleetLayout;
    /**
     * Animates the cannon sideways to a board column, with a cell width of one tenth of the screen
     * width.
     */
    private ShipMoveAnimator cannonView;
    /**
     * Board index 0..99 of the cell being shot at. It is set by cellClickListener and read by the
     * cannon animations, markShot and both submit requests.
     */
    private int targetIndex;
    /**
     * Animates the cannonball from the cannon's height to the target row.
     */
    private FireAnimator cannonBallView;
    /**
     * Shots left this turn, 0..3. restoreCannonballCount sets it back to 3 or to the saved value,
     * and only a miss in markShot lowers it.
     */
    private int cannonballsLeft = 3;
    /**
     * Container for the target board's cell markers and revealed ships; redrawBoard empties and
     * refills it.
     */
    private RelativeLayout gameBoardBricks;
    private SoundPlayer soundPlayer;
    private RelativeLayout gameBoard;
    private RelativeLayout myFleetGameBoard;
    /**
     * Current game state, replaced each time a server reply is parsed. It is null after a failed
     * parse or after onDestroy.
     */
    GameSession game;
    private float fleetOffset;
    private ImageView gameBg;
    private ImageView backButton;
    private ImageView menuButton;
    private ImageView chatButton;
    private ImageView myFleetButton;
    private ImageView logoBoard;
    private TextView chatCounterText;
    private ImageView player1Bg;
    private TextView playerOneName;
    private TextView player1Title;
    private ImageView player1Ball;
    private TextView player1ScoreCounter;
    private ImageView player2Bg;
    private TextView playerTwoName;
    private TextView player2Title;
    /**
     * When true, redrawBoard adds no clickable cells and refreshGameState skips the shot counter
     * and cannonballs; the shown code only reads it.
     */
    private boolean targetingDisabled = false;
    /**
     * True while the own-fleet panel is up. The fleet button's touch listener sets it, and
     * FleetHideClickListener and onGameLoaded clear it.
     */
    private boolean fleetShown = false;
    /**
     * Handler on the main looper. Server callbacks post through it so that views are touched only
     * on the UI thread.
     */
    Handler uiHandler = null;
    /**
     * Screen metrics read in onCreate. Cell size is widthPixels / 10, and density scales the label
     * height above the board.
     */
    private DisplayMetrics displayMetrics = null;
    /**
     * Makes the next loadAd rebuild the ad providers. It is set again after an ad closes or fails,
     * and polling passes it to loadGame as the priority flag.
     */
    private boolean adNeedsReload = true;
    /**
     * Global input lock. While true, cell taps, the fleet panel, updateChatButton and the back and
     * home keys do nothing. Shots, loads and submits set it, and their completion paths clear it.
     */
    private boolean inputLocked = false;
    /**
     * Set by onPause and cleared by onResume. Polling ticks keep firing while paused but do no
     * work.
     */
    private boolean paused = false;
    /**
     * Cell views now on gameBoardBricks, each tagged with its board index; redrawBoard clears and
     * rebuilds the list on every call.
     */
    private ArrayList<ImageView> markerViews = new ArrayList<>();
    /**
     * Cell chosen by the first tap, or -1 when none is aimed.
     */
    private int selectedCell = -1;
    private boolean pendingFlag = false;
    /**
     * Sunk flags for the opponent's five ships. loadSunkShips and drawShips only ever set them to
     * true, so once a ship counts as sunk it stays so while this activity lives.
     */
    private boolean carrierSunk = false;
    private boolean battleshipSunk = false;
    private boolean submarineSunk = false;
    private boolean destroyerSunk = false;
    private boolean patrolBoatSunk = false;
    /**
     * Ad takeover currently loaded, or null. The lifecycle methods pause, resume and destroy it.
     */
    private AdProvider adTakeover = null;
    /**
     * Receives the takeover's load, failure and close events, and decides what happens after the
     * ad.
     */
    private AdSplashHandler adListener = new AdSplashHandler();
    /**
     * Container the takeover is shown in; bindViews only looks it up for non-premium users, so it
     * stays null for premium users.
     */
    private RelativeLayout bannerLayout;

    /**
     * Resigns after checking the daily resign allowance in AppUtils. When none are left, only a
     * message is shown. Otherwise the request is sent with the stored credentials and both
     * players' names and ids, and either kind of reply closes the activity.
     */
    private void resignGameAction() {
        if (!AppUtils.hasResignsLeft(this)) {
            AppUtils.showMessageDialog(this, getString(R.string.bw), getString(R.string.only_three_resigns_per_day));
        } else {
            // The resign count helper runs before the request is sent, whatever the server later
            // answers.
            AppUtils.resetResignCount(getApplicationContext());
            ServerRequests.resignGame(
                    this,
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email",
                            ""),
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(
                            "password", ""), game.getGameId(), game.getPlayer1Nickname(), game.getPlayer1Id(),
                    game.getPlayer2Nickname(), game.getPlayer2Id(), new ResponseListener() {
                        // In this class the server's reply body arrives through onFailure, while
                        // onResponse gets the ServerException case; here both paths end the
                        // activity.
                        @Override
                        public void onResponse(ServerException error) {
                            SeaBattleGameActivity.this.finish();
                        }

                        @Override
                        public void onFailure(String response) {
                            // Posted to the main looper because the callback thread is not the UI
                            // thread.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    SeaBattleGameActivity.this.finish();
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Stores the partly shot target board and the remaining shots as "board|shots" in a file named
     * "currentGame" plus the game id. restoreCannonballCount reads this format back, for example a
     * 100-character board followed by "|2".
     */
    private void saveCurrentGame() {
        String boardData = game.getTargetBoard(playerEmail);
        int shots = cannonballsLeft;

        FileStore fileStore = new FileStore();
        fileStore.writeFile(getApplicationContext(), "currentGame" + game.getGameId(), boardData + "|" + shots,
                false);
    }

    /**
     * Saves an image of the whole window through AppUtils under the game id, then shows a toast
     * for success or failure.
     */
    private void saveScoreboard() {
        boolean saved = AppUtils.saveScoreboardImage(getApplicationContext(),
                gameBoard.getRootView(), game.getGameId());
        int toastString;
        if (saved) toastString = R.string.the_scoreboard_was_saved;
        else toastString = R.string.an_error_occured;
        AppUtils.showToast(getApplicationContext(), getString(toastString));
    }

    /**
     * Starts repeated reloads only while it is the opponent's turn and no timer is running, so
     * repeated calls do not stack timers.
     */
    private void schedulePolling() {
        if (AppConstants.debugEnabled) Log.d(LOG_TAG, "scheduleGames");
        if ((game.getTurn() != game.getPlayerNumber(playerEmail)) && (pollTimer == null)) {
            pollTimer = new Timer();
            // Handler bound to the calling thread's looper, so the timer thread's tick runs its
            // work there and not on the Timer thread.
            final Handler handler = new Handler();
            if (pollTask != null) {
                pollTask.cancel();
                pollTask = null;
            }
            pollTask = new TimerTask() {
                public void run() {
                    // Checked both on the timer thread and again in the posted runnable, because
                    // the activity may pause between the two.
                    if (paused) return;

                    handler.post(new Runnable() {
                        public void run() {
                            if (paused) return;

                            // Stops this task once the activity is finishing, so a closing screen
                            // makes no more requests.
                            if (isFinishing()) {
                                pollTask.cancel();
                                return;
                            }
                            // Each tick refreshes the chat counters and reloads the game;
                            // onGameLoaded ends polling once the turn comes back or the game is
                            // over.
                            pollMessages();
                            loadGame(adNeedsReload);
                        }
                    });
                }
            };
            long polling;
            // Active games are polled every 10 seconds and others every 20; the first tick comes
            // one interval after scheduling, not at once.
            if (AppUtils.isActiveGame(playerEmail)) polling = 10000;
            else polling = 20000;
            pollTimer.scheduleAtFixedRate(pollTask, polling, polling);
        }
    }

    /**
     * Invites the opponent to a new game. The reply text decides the outcome: "4" means no more
     * games may be started, "2" means the opponent was not found, and any other reply counts as
     * sent, shows a toast and closes the activity.
     */
    private void sendRematchInvite() {
        ServerRequests.sendInvitation(
                this,
                PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""),
                PreferenceManager.getDefaultSharedPreferences(this).getString("password", ""),
                game.getOpponentEmail(playerEmail), new ResponseListener() {
                    @Override
                    public void onResponse(ServerException error) {
                    }

                    @Override
                    public void onFailure(final String response) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The reply can come after the screen has closed; a dialog on a
                                // finishing activity is skipped.
                                if (isFinishing()) return;
                                String title = "";
                                String message = "";
                                if (response.equals("4")) {
                                    title = getString(R.string.invite);
                                    message = getString(R.string.you_cannot_start_anymore_games);
                                } else if (response.equals("2")) {
                                    title = "Unknown Player";
                                    message = "Could not find information about the other player.";
                                } else {
                                    AppUtils.showToast(getApplicationContext(),
                                            getString(R.string.game_invitation_was_sent));
                                    SeaBattleGameActivity.this.finish();
                                    return;
                                }
                                AppUtils.showMessageDialog(SeaBattleGameActivity.this, title, message);
                            }
                        });
                    }
                });
    }

    /**
     * Greys out the back button and makes it ignore clicks while input is locked; enableBackButton
     * undoes all three changes.
     */
    private void disableBackButton() {
        if (AppConstants.debugEnabled) Log.d(LOG_TAG, "setBackDisabled");
        backButton.setClickable(false);
        backButton.setEnabled(false);
        backButton.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(),
                "button_back_down"));
    }

    private void enableBackButton() {
        if (AppConstants.debugEnabled) Log.d(LOG_TAG, "setBackEnabled");
        backButton.setClickable(true);
        backButton.setEnabled(true);
        backButton
                .setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "button_back"));
    }

    /**
     * Shows the unread chat count for the opponent from CounterStore, which pollMessages fills in.
     * A count of 0 hides the badge. When chat is off in the preferences the badge is left as it
     * is.
     */
    private void updateChatCounter() {
        if (chatCounterText == null) return;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (pref.getBoolean("chat", false)) {
            // The local variable hides the field of the same name; it holds the opponent's email,
            // which is the key CounterStore counts by.
            String playerEmail = game.getOpponentEmail(this.playerEmail);
            int chatCount = CounterStore.getInstance().getCount(playerEmail);
            if (chatCount > 0) {
                chatCounterText.setText(String.format(getString(R.string.chat_counter), chatCount));
                chatCounterText.setVisibility(View.VISIBLE);
            } else {
                chatCounterText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Greys out the chat button; updateChatButton is the matching re-enable and keeps guests
     * disabled.
     */
    private void disableChatButton() {
        chatButton.setClickable(false);
        chatButton.setEnabled(false);
        chatButton
                .setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "button_chat_down"));
    }

    /**
     * Does nothing while input is locked, so a later unlock path must call it again. Guest
     * accounts, found by their stored email, always get a disabled chat button, and others get an
     * enabled one.
     */
    private void updateChatButton() {
        if (inputLocked) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String myEmail = prefs.getString("email", "");
        if (AppUtils.isGuestEmail(myEmail)) {
            chatButton.setClickable(false);
            chatButton.setEnabled(false);
            chatButton.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(),
                    "button_chat_down"));
        } else {
            chatButton.setClickable(true);
            chatButton.setEnabled(true);
            chatButton
                    .setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "button_chat"));
        }
    }

    /**
     * Makes the score panels, buttons, board and cannon visible; initGame calls it only after
     * loadGameImages has set their drawables and positions.
     */
    private void showGameViews() {
        player1Bg.setVisibility(View.VISIBLE);
        player1Title.setVisibility(View.VISIBLE);
        player1Ball.setVisibility(View.VISIBLE);
        player1ScoreCounter.setVisibility(View.VISIBLE);

        player2Bg.setVisibility(View.VISIBLE);
        player2Title.setVisibility(View.VISIBLE);
        playerTwoName.setVisibility(View.VISIBLE);
        playerOneName.setVisibility(View.VISIBLE);
        player2Ball.setVisibility(View.VISIBLE);
        player2ScoreCounter.setVisibility(View.VISIBLE);

        logoBoard.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        menuButton.setVisibility(View.VISIBLE);
        chatButton.setVisibility(View.VISIBLE);
        myFleetButton.setVisibility(View.VISIBLE);
        gameBoardBg.setVisibility(View.VISIBLE);
        gameBg.setVisibility(View.VISIBLE);
        gameInfoBg.setVisibility(View.VISIBLE);
        gameInfoText.setVisibility(View.VISIBLE);
        gameBoardBricks.setVisibility(View.VISIBLE);
        deckShadow.setVisibility(View.VISIBLE);
        deckImage.setVisibility(View.VISIBLE);
        cannonImage.setVisibility(View.VISIBLE);
    }

    /**
     * Sets each view's image from DrawableCache by name and positions it through fleetLayout. Both
     * need bindViews and the onCreate metrics to have run first.
     */
    private void loadGameImages() {
        backButton.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "button_back"));
        menuButton.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "button_menu"));

        AppUtils.prepareBackground(getApplicationContext());

        logoBoard.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "logotype"));
        gameBoardBg.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "water"));

        chatButton.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "button_chat"));
        myFleetButton.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(),
                "button_myfleet"));
        deckShadow.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "deck_shadow"));
        deckImage.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "deck"));
        cannonImage.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "cannon"));
        cannonBallImage.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(),
                "firecannonball"));
        player1Ball
                .setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "cannonball_score"));
        player2Ball
                .setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "cannonball_score"));

        // The placement calls fix where each view sits for the current screen; the same calls are
        // used for the board background in showMyFleet.
        fleetLayout.placeRight(chatButton);
        fleetLayout.placeTop(chatCounterText);
        fleetLayout.placeTail(myFleetButton);
        fleetLayout.placeSide(menuButton);
        fleetLayout.placeTop(backButton);
        fleetLayout.placeCenter(logoBoard);

        fleetLayout.placeHead(player1Bg);
        fleetLayout.placeBottom(playerOneName);
        fleetLayout.placeLeft(player1Title);
        fleetLayout.placeEnd(player1Ball);
        fleetLayout.placeRight(player1ScoreCounter);

        fleetLayout.placeStart(player2Bg);
        fleetLayout.placeCorner(playerTwoName);
        fleetLayout.placeCenter(player2Title);
        fleetLayout.placeNorth(player2Ball);
        fleetLayout.placeDiagonal(player2ScoreCounter);

        fleetLayout.placeDiagonal(gameBoardBg);
        fleetLayout.placeCorner(deckShadow);
        fleetLayout.placeLeft(deckImage);

        // Both animators get one board cell as their step. Example: on a screen 1080 pixels wide
        // each cell, and each cannon step, is 108 pixels.
        cannonView = new ShipMoveAnimator(getApplicationContext(), cannonImage, displayMetrics.widthPixels / 10,
                displayMetrics.density);
        cannonBallView = new FireAnimator(getApplicationContext(), cannonBallImage, displayMetrics.widthPixels / 10);

        fleetLayout.placeBottom(cannonImage);
    }

    /**
     * Greys out the menu button; enableMenuButton restores the normal image and clicks.
     */
    private void disableMenuButton() {
        menuButton.setClickable(false);
        menuButton.setEnabled(false);
        menuButton
                .setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "button_menu_down"));
    }

    private void enableMenuButton() {
        menuButton.setClickable(true);
        menuButton.setEnabled(true);
        menuButton.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "button_menu"));
    }

    /**
     * Greys out the fleet button. While it is disabled, its touch listener in initGame does
     * nothing, so the panel cannot open.
     */
    private void disableMyFleetButton() {
        myFleetButton.setClickable(false);
        myFleetButton.setEnabled(false);
        myFleetButton.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(),
                "button_myfleet_down"));
    }

    private void enableMyFleetButton() {
        myFleetButton.setClickable(true);
        myFleetButton.setEnabled(true);
        myFleetButton.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(),
                "button_myfleet"));
    }

    /**
     * Writes names, titles and hit counts into both score panels, and closes the activity if no
     * game is loaded.
     */
    private void updateScoreboard() {
        if (game == null) {
            finish();
            return;
        }
        playerOneName.setText(game.getPlayer1Nickname());
        player1Title.setText(String.format("%1$s  ", game.getPlayer1Title()));
        playerTwoName.setText(game.getPlayer2Nickname());
        player2Title.setText(String.format("%1$s  ", game.getPlayer2Title()));
        // Each score counts the non-ship cells reported by ShipBoard on the board the other side
        // fired at. Example: if this player is player 2, the player-1 counter shows the count on
        // this player's own fleet board.
        if (game.getPlayerNumber(playerEmail) == 1) {
            player1ScoreCounter.setText(String.format("%d", ShipBoard.countNonShip(game
                    .getTargetBoard(playerEmail))));
            player2ScoreCounter.setText(String.format("%d", ShipBoard.countNonShip(game
                    .getFleetBoard(playerEmail))));
        } else {
            player1ScoreCounter.setText(String.format("%d", ShipBoard.countNonShip(game
                    .getFleetBoard(playerEmail))));
            player2ScoreCounter.setText(String.format("%d", ShipBoard.countNonShip(game
                    .getTargetBoard(playerEmail))));
        }
        // The player whose turn it is is drawn in black and the other in dark grey; any turn value
        // other than 1 highlights player 2.
        if (game.getTurn() == 1) {
            playerOneName.setTextColor(Color.BLACK);
            player1Title.setTextColor(Color.BLACK);
            playerTwoName.setTextColor(Color.DKGRAY);
            player2Title.setTextColor(Color.DKGRAY);
        } else {
            playerOneName.setTextColor(Color.DKGRAY);
            player1Title.setTextColor(Color.DKGRAY);
            playerTwoName.setTextColor(Color.BLACK);
            player2Title.setTextColor(Color.BLACK);
        }
    }

    /**
     * Fills the info line with the shot count, the word form and the game's message text. Only
     * counts above 1 use the plural string, so 1 and 0 both use the singular.
     */
    private void updateShotsLeft() {
        String shotsLeftString = getString(R.string.shot_left);
        if (cannonballsLeft > 1) {
            shotsLeftString = getString(R.string.shots_left);
        }
        gameInfoText.setText(String.format(getString(R.string.num_shot_left), cannonballsLeft, shotsLeftString,
                game.getMessageTextCopy()));
        gameInfoText.setSelected(true);
    }

    /**
     * A ship counts as sunk when its letter occurs exactly its length times in the target board: 5
     * A, 4 B, 3 S, 3 D and 2 P. Example: four "B" cells set battleshipSunk.
     */
    private void loadSunkShips() {
        String boardData = game.getTargetBoard(playerEmail);
        if (5 == ShipBoard.countToken(boardData, "A")) {
            carrierSunk = true;
        }
        if (4 == ShipBoard.countToken(boardData, "B")) {
            battleshipSunk = true;
        }
        if (3 == ShipBoard.countToken(boardData, "S")) {
            submarineSunk = true;
        }
        if (3 == ShipBoard.countToken(boardData, "D")) {
            destroyerSunk = true;
        }
        if (2 == ShipBoard.countToken(boardData, "P")) {
            patrolBoatSunk = true;
        }
    }

    /**
     * End-of-game dialog naming the winner, or the "no one" string when the winner's name is
     * empty. It offers saving the scoreboard and a rematch, plus sharing when logEnabled is set.
     * The index picked in the list is acted on when OK is pressed.
     */
    private void showGameOverDialog() {
        selectedOption = -1;
        gameInfoText.setText(R.string.gameover);
        gameInfoText.setSelected(true);
        String winner = game.getWinnerNickname();
        String[] menuOptions;
        AlertDialog.Builder builder;
        String scoreboardString = String.format(getString(R.string.this_game_is_finished), winner.equals("") ? getString(R.string.no_one) : winner);
        if (AppConstants.logEnabled) {
            menuOptions = new String[]{getString(R.string.save_scoreboard_as_image), getString(R.string.invite_to_rematch), getString(R.string.share_result_on_facebook)};
        } else {
            menuOptions = new String[]{getString(R.string.save_scoreboard_as_image), getString(R.string.invite_to_rematch)};
        }
        builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.gameover);

        LayoutInflater messages = LayoutInflater.from(this);
        View contentView = messages.inflate(R.layout.message_selection, null);
        ((TextView) contentView.findViewById(R.id.message)).setText(scoreboardString);
        ListView list = ((ListView) contentView.findViewById(R.id.list));
        final ArrayAdapter<?> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, menuOptions);
        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A tap in the list only records the index; nothing happens until the OK button is
        // pressed.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                selectedOption = arg2;
            }
        });
        builder.setView(contentView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (selectedOption) {
                    case 0:
                        saveScoreboard();
                        break;
                    case 1:
                        sendRematchInvite();
                        break;
                    case 2:
                        if (AppConstants.logEnabled) shareOnFacebook();
                        break;
                }
                // Reset so that a later OK without a new pick does nothing.
                selectedOption = -1;
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Option indexes follow the items array. Index 3 means resign while the game is running
     * (getStatus() == 1) and the share option after it ends.
     */
    private void showGameMenu() {
        selectedOption = -1;
        if (game == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.game_menu);
        builder.setIcon(R.mipmap.ic_launcher);
        String chatWithMe = getString(R.string.chat_with_opponent);

        // The chat preference is read here, but the same string is used for the chat option
        // whether or not it is set.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (pref.getBoolean("chat", false)) {
            chatWithMe = getString(R.string.chat_with_opponent);
        }
        CharSequence[] items;
        if (game.getStatus() == 1) {
            items = new CharSequence[]{getString(R.string.add_to_friends_list),
                    getString(R.string.save_scoreboard_as_image), chatWithMe, getString(R.string.resign_from_game)};
        } else {
            if (AppConstants.logEnabled) {
                items = new CharSequence[]{getString(R.string.add_to_friends_list),
                        getString(R.string.save_scoreboard_as_image), chatWithMe,
                        getString(R.string.share_result_on_facebook)};
            } else {
                items = new CharSequence[]{getString(R.string.add_to_friends_list),
                        getString(R.string.save_scoreboard_as_image), chatWithMe};
            }
        }
        // No item starts checked, so pressing OK at once leaves selectedOption at -1 and does
        // nothing.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedOption = which;
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (selectedOption) {
                    case 0:
                        addFriend();
                        break;
                    case 1:
                        saveScoreboard();
                        break;
                    case 2:
                        openChat();
                        break;
                    case 3:
                        // The game's status is read again at click time, because a reload while
                        // the menu was open may have ended the game.
                        if (game.getStatus() == 1) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    SeaBattleGameActivity.this);
                            builder.setTitle(R.string.really_resign);
                            builder.setIcon(R.mipmap.ic_launcher);
                            builder.setMessage(getString(R.string.you_will_be_punished));
                            // Resigning needs a second confirmation in its own dialog before
                            // resignGameAction runs.
                            builder.setPositiveButton(R.string.resign,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            resignGameAction();
                                        }
                                    }).setNegativeButton(R.string.cancel, null).show();
                        } else {
                            if (AppConstants.logEnabled) shareOnFacebook();
                        }
                        break;
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Shows this player's own fleet with the opponent's shots on it, from
     * getFleetBoard(playerEmail). It returns while input is locked.
     */
    private void showMyFleet() {
        if (game == null) return;
        if (inputLocked) return;
        // Old panel contents are released and removed first, because every opening builds the
        // panel again from the current fleet board.
        AppUtils.unbindDrawables(myFleetGameBoard);
        myFleetGameBoard.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View fleetView = inflater.inflate(R.layout.myfleetboard, null);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The value -1 is RelativeLayout.TRUE, which turns both rules on.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        myFleetGameBoard.setOnClickListener(fleetClickListener);

        TextView infoText = (TextView) fleetView.findViewById(R.id.previous_text);
        String hits = "";
        if (game.getStatus() == 1) {
            // The fleet has 17 ship cells in all (5+4+3+3+2). Example: 12 hits leave 5 cells
            // afloat; at 0 the all-destroyed text is shown.
            int remaining = 17 - ShipBoard.countNonShip(game.getFleetBoard(playerEmail));
            if (remaining == 0) {
                hits = getString(R.string.all_your_destroyed);
            } else {
                hits = String.format(getString(R.string.hits_on_your_fleet), game.getOpponentNickname(playerEmail),
                        ShipBoard.countNonShip(game.getFleetBoard(playerEmail)), remaining);
            }
        } else {
            hits = game.getMessageTextCopy();
        }
        infoText.setText(hits);

        ImageView backgroundView = (ImageView) fleetView.findViewById(R.id.bg_board);
        backgroundView.setOnClickListener(fleetClickListener);
        backgroundView.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "water"));
        fleetLayout.placeDiagonal(backgroundView);
        myFleetGameBoard.setBackgroundColor(0xff000000);
        myFleetGameBoard.addView(fleetView, layoutParams);
        String gameBoard = game.getFleetBoard(playerEmail);

        // Each parsed ship gets a position, and its view is added whether it is revealed or not.
        // Only ships that ShipBoard reports complete are revealed, dimmed and framed in red.
        ArrayList<Ship> ships = ShipBoard.parseShips(getApplicationContext(), gameBoard);
        boolean carrier = false;
        boolean battleship = false;
        boolean submarine = false;
        boolean destroyer = false;
        boolean patrol = false;
        for (Ship s : ships) {
            fleetLayout.placeShip(s);
            ImageView shipView;
            switch (s.getType()) {
                case AIRCRAFT_CARRIER:
                    boolean carrierSquares = ShipBoard.isCarrierComplete(gameBoard);
                    if (carrierSquares) {
                        carrier = true;
                        s.reveal();
                        shipView = s.getView();
                        shipView.setOnClickListener(fleetClickListener);
                        shipView.setAlpha(0.6f);
                        shipView.setBackgroundResource(R.drawable.border_red);
                    }
                    break;
                case BATTLESHIP:
                    boolean battleshipSquares = ShipBoard.isBattleshipComplete(gameBoard);
                    if (battleshipSquares) {
                        battleship = true;
                        s.reveal();
                        shipView = s.getView();
                        shipView.setOnClickListener(fleetClickListener);
                        shipView.setAlpha(0.6f);
                        shipView.setBackgroundResource(R.drawable.border_red);
                    }
                    break;
                case SUBMARINE:
                    boolean submarineSquares = ShipBoard.isSubmarineComplete(gameBoard);
                    if (submarineSquares) {
                        submarine = true;
                        s.reveal();
                        shipView = s.getView();
                        shipView.setOnClickListener(fleetClickListener);
                        shipView.setAlpha(0.6f);
                        shipView.setBackgroundResource(R.drawable.border_red);
                    }
                    break;
                case DESTROYER:
                    boolean destroyerSquares = ShipBoard.isDestroyerComplete(gameBoard);
                    if (destroyerSquares) {
                        destroyer = true;
                        s.reveal();
                        shipView = s.getView();
                        shipView.setOnClickListener(fleetClickListener);
                        shipView.setAlpha(0.6f);
                        shipView.setBackgroundResource(R.drawable.border_red);
                    }
                    break;
                case PATROL_BOAT:
                    boolean patrolSquares = ShipBoard.isPatrolComplete(gameBoard);
                    if (patrolSquares) {
                        patrol = true;
                        s.reveal();
                        shipView = s.getView();
                        shipView.setOnClickListener(fleetClickListener);
                        shipView.setAlpha(150);
                        shipView.setBackgroundResource(R.drawable.border_red);
                    }
                    break;
                default:
                    break;
            }
            myFleetGameBoard.addView(s.getView());
        }
        ImageView view;
        // The local list hides the field, so the panel's markers never enter the target board's
        // markerViews.
        ArrayList<ImageView> markerViews = new ArrayList<>();

        // The board string is read as 100 one-character cells. Hit letters of ships not yet
        // complete get a red cross, "-" gets a miss marker, and complete ships are shown by their
        // revealed image instead.
        for (int idx = 0; idx < 100; idx++) {
            String marked = gameBoard.substring(idx, idx + 1);
            if ((marked.equals("A") && !carrier) || (marked.equals("B") && !battleship) ||
                    (marked.equals("D") && !destroyer) ||
                    (marked.equals("P") && !patrol) || (marked.equals("S") && !submarine)) {
                view = new ImageView(getApplicationContext());
                view.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                view.setTag(new Integer(idx));
                view.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "redcross"));
                view.setOnClickListener(fleetClickListener);
                markerViews.add(view);
            } else if (marked.equals("-")) {
                view = new ImageView(getApplicationContext());
                view.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                view.setTag(new Integer(idx));
                view.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "miss"));
                view.setOnClickListener(fleetClickListener);
                markerViews.add(view);
            }
        }
        // Cell position: x = column × offset, y = label height × density + row × offset. Example:
        // with offset 108, density 2.0, label height 40, row 2 and column 3, the marker sits at
        // (324, 296) and is 108 pixels square.
        int offset = displayMetrics.widthPixels / 10;
        for (ImageView iv : markerViews) {
            if (iv != null) {
                int r = ShipBoard.row((Integer) iv.getTag());
                int c = ShipBoard.column((Integer) iv.getTag());
                // A marker is skipped only when both row and column come back as -1.
                if ((r > -1) || (c > -1)) {
                    MenuViewFactory.setLayoutBounds(iv, offset * c, fleetLayout.getLabelHeight() *
                            (double) displayMetrics.density + r * offset, offset, offset);
                    myFleetGameBoard.addView(iv);
                }
            }
        }
        // Raised above the board so the panel covers it while it slides up.
        myFleetGameBoard.setVisibility(View.VISIBLE);
        myFleetGameBoard.requestLayout();
        myFleetGameBoard.bringToFront();
    }

    /**
     * Dialog shown when the game ended by resignation. It shows the game's message text and offers
     * saving the scoreboard or a rematch.
     */
    private void showRematchDialog() {
        selectedOption = -1;
        String[] menuOptions = new String[]{getString(R.string.save_scoreboard_as_image),
                getString(R.string.invite_to_rematch)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.gameover);
        LayoutInflater messages = LayoutInflater.from(this);
        View contentView = messages.inflate(R.layout.message_selection, null);
        ((TextView) contentView.findViewById(R.id.message)).setText(game.getMessageTextCopy());
        ListView list = ((ListView) contentView.findViewById(R.id.list));
        final ArrayAdapter<?> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, menuOptions);
        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                selectedOption = arg2;
            }
        });
        builder.setView(contentView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (selectedOption) {
                    case 0:
                        saveScoreboard();
                        break;
                    case 1:
                        sendRematchInvite();
                        break;
                }
                selectedOption = -1;
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens the chat screen for this game when chat is on, passing the game id, the calling
     * screen's action and both players' ids, plus the opponent's email and nickname. Otherwise it
     * shows a "chat disabled" message.
     */
    private void openChat() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (pref.getBoolean("chat", false)) {
            if (game == null) return;
            Intent showChat = new Intent("com.ralnovio.seabattleworld.activity.CHAT");
            showChat.putExtra(GAME_ID_KEY, gameId);
            showChat.putExtra("FROM_ACTIVITY", "com.ralnovio.seabattleworld.activity.SEABATTLEGAME");
            showChat.putExtra("messageFromID", String.valueOf(game.getPlayerId(playerEmail)));
            showChat.putExtra("messageToID", String.valueOf(game.getOpponentId(playerEmail)));
            showChat.putExtra("messageToEmail", game.getOpponentEmail(playerEmail));
            showChat.putExtra("messageToNickname", game.getOpponentNickname(playerEmail));
            startActivity(showChat);
        } else {
            AppUtils.showMessageDialog(this, getString(R.string.chat_is_disabled), getString(R.string.chat_is_disabled_info));
        }
    }

    /**
     * Submits a turn that ends with a miss or an incomplete board: the target board after this
     * turn's shots and the last targetIndex go to the server with both players' data.
     */
    private void submitDraw() {
        if (AppConstants.debugEnabled) Log.d(LOG_TAG, "submitDraw");
        ServerRequests.submitDraw(
                this,
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email",
                        ""),
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password",
                        ""), this.game.getGameId(), this.game.getPlayerNumber(playerEmail), this.game
                        .getPlayer1Nickname(), this.game.getPlayer1Id(), this.game.getPlayer2Nickname(),
                this.game.getPlayer2Id(), this.game.getTargetBoard(playerEmail), targetIndex,
                new ResponseListener() {
                    @Override
                    public void onResponse(ServerException error) {
                        SeaBattleGameActivity.this.finish();
                    }

                    // The reply body is the new game state. The local save is deleted because the
                    // turn is now on the server, and the state is parsed and redrawn.
                    @Override
                    public void onFailure(final String response) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                FileStore.deleteFile(getApplicationContext(), "currentGame"
                                        + game.getGameId());
                                game = SaveParser.parse(response);
                                if (game == null) {
                                    finish();
                                    return;
                                }
                                updateScoreboard();
                                refreshGameState();
                                // The false flag stops onGameLoaded from scheduling polling and
                                // from re-enabling the buttons when it is now the opponent's turn;
                                // the delayed step below handles that.
                                onGameLoaded(false);
                                // The cast truncates the seconds before multiplying. Example: 2.5
                                // f gives (int) 2.5 = 2, so 2000 ms.
                                final int delay = (int) (PreferenceManager.getDefaultSharedPreferences(
                                        getApplicationContext()).getFloat("android_transition_sec", 2.0f)) * 1000;

                                uiHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        SharedPreferences prefs = PreferenceManager
                                                .getDefaultSharedPreferences(getApplicationContext());
                                        // Premium users either stay in the game and poll or return
                                        // at once, depending on a preference; others go through
                                        // the ad takeover first.
                                        if (prefs.getBoolean("premiumApp", false)) {
                                            if (prefs.getBoolean("premiumAppGameListAfterSubmit", false)) {
                                                inputLocked = false;
                                                updateChatCounter();
                                                enableBackButton();
                                                updateChatButton();
                                                enableMenuButton();
                                                enableMyFleetButton();
                                                schedulePolling();
                                            } else {
                                                finish();
                                            }
                                        } else {
                                            checkStayInGameOrDelay();
                                        }
                                    }
                                }, delay);
                            }
                        });

                    }
                });
    }

    /**
     * Submits the turn that completes the target board. The reply is parsed like in submitDraw,
     * but the board is unlocked at once and the game-over dialog opens.
     */
    private void submitFinalDraw() {
        ServerRequests.submitFinalDraw(
                this,
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email",
                        ""),
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password",
                        ""), this.game.getGameId(), this.game.getPlayerNumber(playerEmail), this.game
                        .getPlayer1Nickname(), this.game.getPlayer1Id(), this.game.getPlayer2Nickname(),
                this.game.getPlayer2Id(), this.game.getTargetBoard(playerEmail), targetIndex,
                new ResponseListener() {
                    @Override
                    public void onResponse(ServerException error) {
                        SeaBattleGameActivity.this.finish();
                    }

                    @Override
                    public void onFailure(final String response) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                FileStore.deleteFile(getApplicationContext(), "currentGame"
                                        + game.getGameId());
                                // The board container's drawables are released before the reply is
                                // parsed, and refreshGameState then redraws the board.
                                AppUtils.unbindDrawables(gameBoardBricks);
                                game = SaveParser.parse(response);
                                if (game == null) {
                                    finish();
                                    return;
                                }
                                inputLocked = false;
                                updateScoreboard();
                                refreshGameState();
                                enableMyFleetButton();
                                updateChatButton();
                                enableBackButton();
                                enableMenuButton();
                                showGameOverDialog();
                            }
                        });
                    }
                });
    }

    /**
     * Plays the aim sound and turns the view 90 degrees over 300 ms. The view's width is used for
     * both pivot values, so the turn is around the centre of a square cell. Clearing inputLocked
     * here ends the tap's lock.
     */
    private void rotateAimView(View view) {
        playAimSound();
        Animation rotate = new RotateAnimation(0, 90, view.getWidth() / 2, view.getWidth() / 2);
        rotate.setDuration(300);
        rotate.setAnimationListener(animationListener);
        view.startAnimation(rotate);
        inputLocked = false;
    }

    /**
     * Sends an achievement name to the server with the stored credentials, with no listener for
     * the reply.
     */
    private void sendGameAction(String action) {
        ServerRequests.saveAchievement(this,
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""),
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", ""),
                action);
    }

    /**
     * Decides what the screen shows after a game load. The fleet panel is closed first. Then the
     * result depends on whether the game is still running (getStatus() == 1) and whose turn it
     * is.
     */
    void onGameLoaded(boolean showAd) {
        if (AppConstants.debugEnabled) Log.d(LOG_TAG, "checkGameTurn");
        updateScoreboard();
        // An open fleet panel slides off the bottom of the screen, and its views are removed when
        // the slide ends, so a reload never leaves it covering the board.
        if (fleetShown) {
            fleetShown = !fleetShown;
            Animation slide = new TranslateAnimation(0, 0, 0, getScreenHeight() + 10);
            slide.setDuration(500);
            slide.setFillAfter(false);
            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    myFleetGameBoard.setVisibility(View.INVISIBLE);
                    AppUtils.unbindDrawables(myFleetGameBoard);
                    myFleetGameBoard.removeAllViews();
                }

            });
            myFleetGameBoard.startAnimation(slide);
        }
        if (game.getStatus() == 1) {
            // It is now this player's turn: polling stops, because nothing changes on the server
            // until this player submits.
            if (game.getPlayerNumber(playerEmail) == game.getTurn()) {

                if (pollTask != null) {
                    pollTask.cancel();
                    pollTask = null;
                }
                if (pollTimer != null) {
                    pollTimer.cancel();
                    pollTimer.purge();
                    pollTimer = null;
                }

                // A player whose fleet is not yet placed is sent to the fleet placement screen for
                // this game, and this screen closes.
                if (((game.getPlayerNumber(playerEmail) == 1) && (!game.isPlayer1FleetPlaced()))
                        || ((game.getPlayerNumber(playerEmail) == 2) && (!game.isPlayer2FleetPlaced()))) {
                    Intent showErrorScreen = new Intent("com.ralnovio.seabattleworld.activity.FLEETGAME");
                    showErrorScreen.putExtra(GAME_ID_KEY, game.getGameId());
                    startActivity(showErrorScreen);
                    finish();
                    return;
                }
                // The ad is preloaded while the player takes the turn, so it can be shown straight
                // after the submit.
                loadAd(adNeedsReload);
                if (!showAd) {
                    playElevatorSound();
                }
                // Restoring before the redraw lets a turn that was left partway resume with the
                // saved board and shot count.
                restoreCannonballCount();
                // Hits on this player's fleet out of 17 ship cells. Example: 9 hits gives the
                // message with 9 hits and 8 cells left.
                int hits = ShipBoard.countNonShip(game.getFleetBoard(playerEmail));
                int remaining = 17 - hits;
                if (hits == 17) {
                    gameInfoText.setText(R.string.all_your_vessels_destroyed);
                } else {
                    gameInfoText.setText(String.format(getString(R.string.hits_on_your_vessels),
                            game.getOpponentNickname(playerEmail), hits, remaining));
                }
                gameInfoText.setSelected(true);
                refreshGameState();
                inputLocked = false;
                loadAd(false);
            } else {
                // Opponent's turn: the board is drawn with no clickable cells. With showAd false
                // the method returns here, before polling starts and before the buttons are
                // re-enabled.
                redrawBoard();
                gameInfoText.setText(getString(R.string.not_your_turn));
                gameInfoText.setSelected(true);
                if (!showAd) {
                    return;
                }
                schedulePolling();
            }
        } else {
            if (pollTask != null) {
                pollTask.cancel();
                pollTask = null;
            }
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
            }
            redrawBoard();
            gameInfoText.setText(game.getMessageTextCopy());
            gameInfoText.setSelected(true);
            if (DateUtils.minutesSince(game.getLastMoveTime()) < 2) {
                // A message that contains the resignation text gets the rematch dialog; any other
                // finish gets the game-over dialog.
                if (game.getMessageTextCopy().contains(getString(R.string.resigned_from_game))) {
                    showRematchDialog();
                } else {
                    showGameOverDialog();
                }
            }
        }
        // Normal end of a load: the buttons come back and the chat badge is refreshed.
        updateChatCounter();
        enableBackButton();
        updateChatButton();
        enableMenuButton();
        enableMyFleetButton();
    }

    /**
     * Shows the shots left from the right: shot3 stays visible longest and shot1 is hidden first.
     * Example: 2 left hides shot1 only. Values outside 0..3 change nothing.
     */
    private void updateCannonballImages() {
        Log.d("BW", "toggleCanonballImages " + cannonballsLeft);
        switch (cannonballsLeft) {
            case 0:
                shot1Image.setVisibility(View.INVISIBLE);
                shot2Image.setVisibility(View.INVISIBLE);
                shot3Image.setVisibility(View.INVISIBLE);
                break;
            case 1:
                shot1Image.setVisibility(View.INVISIBLE);
                shot2Image.setVisibility(View.INVISIBLE);
                shot3Image.setVisibility(View.VISIBLE);
                break;
            case 2:
                shot1Image.setVisibility(View.INVISIBLE);
                shot2Image.setVisibility(View.VISIBLE);
                shot3Image.setVisibility(View.VISIBLE);
                break;
            case 3:
                shot1Image.setVisibility(View.VISIBLE);
                shot2Image.setVisibility(View.VISIBLE);
                shot3Image.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Premium users skip ads. Otherwise the ad providers are rebuilt when asked for or when
     * flagged, and a takeover is loaded only if none is held. Any error during loading is
     * swallowed, so adTakeover can stay null.
     */
    private void loadAd(boolean reload) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (pref.getBoolean("premiumApp", false)) {
            return;
        }

        if (AppConstants.debugEnabled) Log.d(LOG_TAG, "loadAd");

        // Clearing adNeedsReload here means later calls reuse the built providers until an ad
        // closes or fails.
        if (reload || adNeedsReload) {
            AdTakeoverManager.getInstance().clearAds();
            AdTakeoverManager.getInstance().buildFromProviders(this);
            adNeedsReload = false;
        }

        if (adTakeover == null) {
            try {
                if (adNeedsReload) AdTakeoverManager.getInstance().buildFromProviders(this);
                adTakeover = AdTakeoverManager.getInstance().loadTakeover(this, adListener, reload);
                if (adTakeover != null) {
                    adTakeover.setAdListener(adListener);
                }
            } catch (Exception e) {
                if (AppConstants.debugEnabled) e.printStackTrace();
            }
        } else {
            if (AppConstants.debugEnabled) Log.d(LOG_TAG, "has a acmeAdTakeover bind listener");
            // An existing takeover gets the listener again so that its events still reach this
            // activity.
            adTakeover.setAdListener(adListener);
        }
    }

    /**
     * Sends a friend request for the opponent. Any reply body that arrives shows the
     * added-to-friends dialog, whatever it contains.
     */
    private void addFriend() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        ServerRequests2.addFriend(this, pref.getString("email", ""),
                pref.getString("password", ""),
                game.getOpponentId(playerEmail), new ResponseListener() {
                    @Override
                    public void onResponse(ServerException error) {
                    }

                    @Override
                    public void onFailure(final String response) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String title = "Add Friend";
                                String message = game.getOpponentNickname(playerEmail) + " was added to your friends list.";
                                AppUtils.showMessageDialog(SeaBattleGameActivity.this, title, message);
                            }
                        });
                    }
                });

    }

    /**
     * Shows a loading line and greys out the four buttons, then asks the server for this game. The
     * highPriority flag goes both to the request and to GameResponseListener.
     */
    private void loadGame(boolean highPriority) {
        if (AppConstants.debugEnabled) Log.d(LOG_TAG, "loadGame");
        gameInfoText.setText("Loading Game...");
        gameInfoText.setSelected(true);
        disableMyFleetButton();
        disableBackButton();
        disableChatButton();
        disableMenuButton();
        ServerRequests.fetchGame(this, playerEmail, String.valueOf(gameId), highPriority, new GameResponseListener(this, highPriority));
    }

    /**
     * Both a stored email and a stored password must be non-empty. If either is missing the
     * activity finishes and false is returned.
     */
    private boolean checkLoggedIn() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String value = pref.getString("email", "");
        if (value.equals("")) {
            finish();
            return false;
        } else {
            value = pref.getString("password", "");
            if (value.equals("")) {
                finish();
                return false;
            }
        }
        return true;
    }

    /**
     * Optionally opens the ad splash screen, then always drops the current takeover. A preference
     * then decides whether the activity closes or stays, unlocking after the transition delay and
     * polling again.
     */
    private void checkDelay() {
        if (AppConstants.debugEnabled) Log.d(LOG_TAG, "checkDelay");
        if (AdProviders.isTimeToShowDelay(getBaseContext())) {
            Intent showDelay = new Intent("com.ralnovio.seabattleworld.activity.ADSPLASH");
            startActivity(showDelay);
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (pref.getBoolean("premiumAppGameListAfterSubmit", false) == false) {
            if (adTakeover != null) {
                AdTakeoverManager.getInstance().clearAds();
                adTakeover.destroy();
                adTakeover = null;
            }
            finish();
        } else {
            if (adTakeover != null) {
                AdTakeoverManager.getInstance().clearAds();
                adTakeover.destroy();
                adTakeover = null;
            }
            // The same truncated transition delay as in submitDraw: whole seconds times 1000.
            final int delay = (int) (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getFloat(
                    "android_transition_sec", 2.0f)) * 1000;

            uiHandler.postDelayed(new Runnable() {
                public void run() {
                    inputLocked = false;
                    updateChatCounter();
                    enableBackButton();
                    updateChatButton();
                    enableMenuButton();
                    enableMyFleetButton();
                    schedulePolling();
                }
            }, delay);
            // Set right away, before the delayed unlock runs, so that the next loadAd rebuilds the
            // providers.
            adNeedsReload = true;
        }
    }

    /**
     * Runs after a non-premium submit. A takeover that is ready is shown, and the method returns
     * so that AdSplashHandler decides what comes next. If none is ready, one load is tried, and it
     * falls back to checkDelay.
     */
    private void checkStayInGameOrDelay() {
        if (AppConstants.debugEnabled) Log.d(LOG_TAG, "checkStayInGameOrDelay");
        if (adTakeover != null) {
            if (AppConstants.debugEnabled) Log.d(LOG_TAG, "1. Has a takeover");
            if (adTakeover.isReady()) {
                if (AppConstants.debugEnabled) Log.d(LOG_TAG, "is ready to show");
                adTakeover.show(bannerLayout, this);
                adTakeover.startTakeover();
                // Called after showing an ad; its boolean result is not used here.
                AdProviders.isTimeToShowDelay(getBaseContext());
                return;
            } else {
                // A takeover that is not ready is cleared and destroyed so that the next turn
                // loads a fresh one.
                AdTakeoverManager.getInstance().clearAds();
                adTakeover.destroy();
                adTakeover = null;
            }
        } else {
            // No takeover was held, so one is loaded now and checked once more.
            loadAd(false);
            if (adTakeover != null) {
                if (AppConstants.debugEnabled) Log.d(LOG_TAG, "2. Has a takeover");
                if (adTakeover.isReady()) {
                    if (AppConstants.debugEnabled) Log.d(LOG_TAG, "is ready to show");
                    AppUtils.showToast(getBaseContext(), "Ad is ready to show");
                    adTakeover.show(bannerLayout, this);
                    adTakeover.startTakeover();
                    AdProviders.isTimeToShowDelay(getBaseContext());
                    return;
                } else {
                    AdTakeoverManager.getInstance().clearAds();
                    adTakeover.destroy();
                    adTakeover = null;
                }
            }
        }
        checkDelay();
    }

    /**
     * Redraws this player's view of the opponent's board from getTargetBoard(playerEmail). The
     * string is read as 100 cells, indexed 0..99 and mapped to rows and columns by ShipBoard.
     */
    private void redrawBoard() {
        // Old markers are released and removed one by one, then the rest of the container is
        // cleared, so no stale cell or ship view stays.
        for (ImageView iv : markerViews) {
            if (iv != null) {
                AppUtils.unbindDrawables(iv);
                gameBoardBricks.removeView(iv);
            }
        }
        AppUtils.unbindDrawables(gameBoardBricks);
        gameBoardBricks.removeAllViews();
        markerViews.clear();
        // The sunk flags must be up to date before the scan, because they decide between wreckage
        // and a blank placeholder.
        loadSunkShips();
        String gameBoard = game.getTargetBoard(playerEmail);

        ImageView view;
        for (int idx = 0; idx < 100; idx++) {
            String marked = gameBoard.substring(idx, idx + 1);
            // Hit cells of ships still afloat show wreckage, turned by getWreckageRotation.
            if ((marked.equals("A") && !carrierSunk) || (marked.equals("B") && !battleshipSunk) ||
                    (marked.equals("D") && !destroyerSunk) ||
                    (marked.equals("P") && !patrolBoatSunk) || (marked.equals("S") && !submarineSunk)) {
                view = new ImageView(getApplicationContext());
                view.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                view.setTag(new Integer(idx));
                view.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "wreckage"));
                view.setRotation(getWreckageRotation());
                markerViews.add(view);
            } else if (((marked.equals("A") && carrierSunk) || (marked.equals("B") && battleshipSunk) ||
                    (marked.equals("D") && destroyerSunk) ||
                    (marked.equals("P") && patrolBoatSunk) || (marked.equals("S") && submarineSunk))) {
                view = new ImageView(getApplicationContext());
                view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT));
                view.setTag(new Integer(idx));
                view.setImageDrawable(null);
                markerViews.add(view);
            } else if (marked.equals("-")) {
                view = new ImageView(getApplicationContext());
                view.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                view.setTag(new Integer(idx));
                view.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "miss"));
                markerViews.add(view);
            }
            // Digits mark cells that have not been fired at yet; they become targets on the player's turn
            if ((game.getPlayerNumber(playerEmail) == game.getTurn()) && !targetingDisabled) {
                if (marked.equals("0") || marked.equals("5") || marked.equals("4") || marked.equals("2")
                        || marked.equals("3") || marked.equals("1")) {

                    view = new ImageView(getApplicationContext());
                    view.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    view.setTag(new Integer(idx));
                    view.setImageDrawable(null);
                    view.setOnClickListener(cellClickListener);
                    markerViews.add(view);
                }
            }
        }
        // Same placement rule as the fleet panel: one tenth of the screen width per cell, shifted
        // down by the scaled label height.
        int offset = displayMetrics.widthPixels / 10;
        for (ImageView iv : markerViews) {
            if (iv != null) {
                int r = ShipBoard.row((Integer) iv.getTag());
                int c = ShipBoard.column((Integer) iv.getTag());
                if ((r > -1) || (c > -1)) {
                    MenuViewFactory.setLayoutBounds(iv, offset * c, fleetLayout.getLabelHeight() *
                            (double) displayMetrics.density + r * offset, offset, offset);
                    gameBoardBricks.addView(iv);
                }
            }
        }
        // Ships are added last, so in the RelativeLayout they are drawn above the cell markers.
        drawShips();
    }

    /**
     * Draws the three cannonballs in a row whose side depends on whose turn it is, shows as many
     * as are left, and scales the visible ones in with one shared animation.
     */
    private void showCannonballs() {
        shot1Image.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "cannonball"));
        shot2Image.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "cannonball"));
        shot3Image.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "cannonball"));

        shot1Image.setVisibility(View.INVISIBLE);
        shot2Image.setVisibility(View.INVISIBLE);
        shot3Image.setVisibility(View.INVISIBLE);
        fleetLayout.placeTopRow(new ImageView[]{shot1Image, shot2Image, shot3Image},
                game.getTurn() == 1);
        updateCannonballImages();

        Animation startAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_ball_in);

        // The animation goes only to the balls that updateCannonballImages made visible. Example:
        // 2 left animates shot2 and shot3.
        switch (cannonballsLeft) {
            case 1:
                shot3Image.setAnimation(startAnimation);
                break;
            case 2:
                shot2Image.setAnimation(startAnimation);
                shot3Image.setAnimation(startAnimation);
                break;
            case 3:
                shot1Image.setAnimation(startAnimation);
                shot2Image.setAnimation(startAnimation);
                shot3Image.setAnimation(startAnimation);
                break;
        }
        startAnimation.start();
    }

    /**
     * Reveals only the opponent ships that ShipBoard reports complete on the target board. Each is
     * placed, added above the markers, dimmed to 60 % and framed in green, and its sunk flag is
     * set. Other ships are skipped by continue.
     */
    private void drawShips() {
        String gameBoard = game.getTargetBoard(playerEmail);

        ArrayList<Ship> ships = ShipBoard.parseShips(getApplicationContext(), gameBoard);
        for (Ship s : ships) {
            ImageView sv;
            switch (s.getType()) {
                case AIRCRAFT_CARRIER:
                    if (ShipBoard.isCarrierComplete(game.getTargetBoard(playerEmail))) {
                        s.reveal();
                        carrierSunk = true;
                    } else {
                        continue;
                    }
                    break;
                case BATTLESHIP:
                    if (ShipBoard.isBattleshipComplete(game.getTargetBoard(playerEmail))) {
                        s.reveal();
                        battleshipSunk = true;
                    } else {
                        continue;
                    }
                    break;
                case SUBMARINE:
                    if (ShipBoard.isSubmarineComplete(game.getTargetBoard(playerEmail))) {
                        s.reveal();
                        submarineSunk = true;
                    } else {
                        continue;
                    }
                    break;
                case DESTROYER:
                    if (ShipBoard.isDestroyerComplete(game.getTargetBoard(playerEmail))) {
                        s.reveal();
                        destroyerSunk = true;
                    } else {
                        continue;
                    }
                    break;
                case PATROL_BOAT:
                    if (ShipBoard.isPatrolComplete(game.getTargetBoard(playerEmail))) {
                        s.reveal();
                        patrolBoatSunk = true;
                    } else {
                        continue;
                    }
                    break;
                default:
                    continue;
            }
            fleetLayout.placeShip(s);
            gameBoardBricks.addView(s.getView());
            sv = s.getView();
            sv.setAlpha(0.6f);
            sv.setBackgroundResource(R.drawable.border_green);
        }
    }

    /**
     * Starts every turn with 3 shots unless a save from this turn exists. The save must split into
     * exactly two parts on "|". Example: "<board>|1" restores the board with 1 shot, while
     * "<board>|" splits into one part, because Java drops trailing empty parts, and is deleted.
     */
    private void restoreCannonballCount() {

        cannonballsLeft = 3;

        String boardData = FileStore.readFile(getApplicationContext(), "currentGame" + game.getGameId());
        String[] values = boardData.split("\\|");
        if (values.length != 2) {
            FileStore.deleteFile(getApplicationContext(), "currentGame" + game.getGameId());
            return;
        }
        String gameBoard = values[0];
        // An empty board part is discarded, and the default of 3 shots stays.
        if (!gameBoard.equals("")) {
            game.setTargetBoard(playerEmail, gameBoard);
            try {
                cannonballsLeft = Integer.parseInt(values[1]);
            } catch (NumberFormatException nfe) {
                // A count that is not a number deletes the save and closes the screen instead of
                // guessing a count.
                if (AppConstants.debugEnabled) nfe.printStackTrace();
                FileStore.deleteFile(getApplicationContext(), "currentGame" + game.getGameId());
                finish();
                return;
            }
        } else {
            FileStore.deleteFile(getApplicationContext(), "currentGame" + game.getGameId());
        }
    }

    /**
     * Fetches unread chat counts and the current app version. Each reply line has a 7-character
     * type, one separator character and a value: "MESSAGE" lines give a user and a count, and
     * "VERSION" lines give a version in their second part.
     */
    private void pollMessages() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean httpAllowed = pref.getBoolean("allow_http", false);

        ServerRequests2.getMessageCountAndAppVersion(this, playerEmail,
                httpAllowed, new ResponseListener() {
                    @Override
                    public void onResponse(ServerException error) {
                    }

                    @Override
                    public void onFailure(final String response) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String responses[] = response.split("\\n");
                                    for (int i = 0; i < responses.length; i++) {
                                        // A line shorter than 8 characters throws; the catch below
                                        // then ends processing of the remaining lines.
                                        String type = responses[i].substring(0, 7);
                                        String value = responses[i].substring(8);
                                        if (type.equals("MESSAGE")) {
                                            String message[] = value.split("\\|");
                                            if (message.length == 2) {
                                                String userName = message[0];
                                                int chatCount = Integer.parseInt(message[1]);
                                                SharedPreferences pref = PreferenceManager
                                                        .getDefaultSharedPreferences(getApplicationContext());
                                                // Counts are stored only when chat is on, so the
                                                // badge in updateChatCounter stays out of date
                                                // otherwise.
                                                if (pref.getBoolean("chat", false)) {
                                                    CounterStore.getInstance().setCount(userName, chatCount);
                                                }
                                            }
                                        } else if (type.equals("VERSION")) {
                                            String version[] = value.split("\\|");
                                            if (AppConstants.debugEnabled)
                                                Log.d(LOG_TAG, "response: " + value);
                                            if (version.length == 2) {
                                                PackageInfo pInfo = getPackageManager().getPackageInfo(
                                                        getPackageName(), 0);
                                                // Both versions are parsed as floats. Example:
                                                // installed "1.9" against "2.1" gives 1.9 < 2.1 and
                                                // shows the update dialog.
                                                float dbVersion = Float.parseFloat(pInfo.versionName);
                                                float newVersion = Float.parseFloat(version[1]);

                                                if (Float.compare(dbVersion, newVersion) < 0) {
                                                    AppUtils.showMessageDialog(SeaBattleGameActivity.this,
                                                            getString(R.string.you_need_to_download_an_update));
                                                }
                                            }
                                        }
                                    }
                                } catch (StringIndexOutOfBoundsException e) {
                                    if (AppConstants.debugEnabled) e.printStackTrace();
                                } catch (Exception e) {
                                    if (AppConstants.debugEnabled) e.printStackTrace();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Fresh full-screen height in pixels, used as the distance the fleet panel slides.
     */
    private float getScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Checks run in order and each failing one finishes the activity: not logged in, no extras, no
     * game id, no stored email. The email is lower-cased with Locale.ROOT because all game lookups
     * compare against it.
     */
    private void initGame() {
        if (isFinishing()) return;
        if (!checkLoggedIn()) {
            // The window is hidden as well, so the screen closes without showing an empty layout.
            setVisible(false);
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        gameId = extras.getInt("gameID", -1);
        if (gameId == -1) {
            finish();
            return;
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        playerEmail = sharedPrefs.getString("email", "").toLowerCase(Locale.ROOT);
        if (playerEmail.equals("")) {
            finish();
            return;
        }
        try {
            bindViews();
            // The click listener is empty; the panel opens from the touch listener below.
            myFleetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            // The panel opens on the first touch event, ACTION_DOWN. Example: on DOWN the pressed
            // image is set, fleetShown becomes true, the panel slides up and showMyFleet fills it.
            // On UP the image is restored and the fleetShown check returns at once. Returning
            // false lets normal click handling go on.
            myFleetButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent e) {
                    if (myFleetButton.isEnabled()) {
                        if (e.getAction() == MotionEvent.ACTION_DOWN)
                            ((ImageView) view.findViewById(R.id.myfleet)).setImageDrawable(DrawableCache
                                    .getInstance().getDrawable(getApplicationContext(), "button_myfleet_down"));
                        if (e.getAction() == MotionEvent.ACTION_UP)
                            ((ImageView) view.findViewById(R.id.myfleet)).setImageDrawable(DrawableCache
                                    .getInstance().getDrawable(getApplicationContext(), "button_myfleet"));
                        if (inputLocked) return false;
                        if (fleetShown) return false;
                        fleetShown = !fleetShown;
                        TranslateAnimation slide = new TranslateAnimation(0, 0, getScreenHeight(), 0);
                        slide.setDuration(500);
                        slide.setFillAfter(true);
                        myFleetGameBoard.startAnimation(slide);
                        myFleetGameBoard.setVisibility(View.VISIBLE);
                        showMyFleet();
                    }
                    return false;
                }
            });
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    finish();
                }

            });
            // The touch listeners on the buttons only swap the pressed and normal images and
            // return false, so the click listeners still run.
            backButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent e) {
                    if (backButton.isEnabled()) {
                        if (e.getAction() == MotionEvent.ACTION_DOWN)
                            ((ImageView) view.findViewById(R.id.back)).setImageDrawable(DrawableCache
                                    .getInstance().getDrawable(getApplicationContext(), "button_back_down"));
                        if (e.getAction() == MotionEvent.ACTION_UP)
                            ((ImageView) view.findViewById(R.id.back)).setImageDrawable(DrawableCache
                                    .getInstance().getDrawable(getApplicationContext(), "button_back"));
                    }
                    return false;
                }
            });
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            String myEmail = prefs.getString("email", "");
            // Guests start with a disabled, greyed chat button; updateChatButton applies the same
            // rule later.
            if (AppUtils.isGuestEmail(myEmail)) {
                chatButton.setEnabled(false);
                chatButton.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(),
                        "button_chat_down"));
            } else {
                chatButton.setEnabled(true);
            }
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    openChat();
                }
            });
            chatButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent e) {
                    if (chatButton.isEnabled()) {
                        if (e.getAction() == MotionEvent.ACTION_DOWN)
                            ((ImageView) view.findViewById(R.id.chat)).setImageDrawable(DrawableCache
                                    .getInstance().getDrawable(getApplicationContext(), "button_chat_down"));
                        if (e.getAction() == MotionEvent.ACTION_UP)
                            ((ImageView) view.findViewById(R.id.chat)).setImageDrawable(DrawableCache
                                    .getInstance().getDrawable(getApplicationContext(), "button_chat"));
                    }
                    return false;
                }
            });
            enableBackButton();

            menuButton.setEnabled(true);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showGameMenu();
                }
            });
            menuButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent e) {
                    if (menuButton.isEnabled()) {
                        if (e.getAction() == MotionEvent.ACTION_DOWN)
                            ((ImageView) view.findViewById(R.id.menu)).setImageDrawable(DrawableCache
                                    .getInstance().getDrawable(getApplicationContext(), "button_menu_down"));
                        if (e.getAction() == MotionEvent.ACTION_UP)
                            ((ImageView) view.findViewById(R.id.menu)).setImageDrawable(DrawableCache
                                    .getInstance().getDrawable(getApplicationContext(), "button_menu"));
                    }
                    return false;
                }
            });
            // Order matters: images and positions first, then visibility, then the first load from
            // the server.
            loadGameImages();
            showGameViews();
            loadGame(true);
        } catch (Exception e1) {
            if (AppConstants.debugEnabled) e1.printStackTrace();
            finish();
        }
    }

    /**
     * Sets the game layout and looks up every view the activity uses. For non-premium users the
     * banner container is also stretched to fill the parent, so a takeover can cover the screen.
     */
    private void bindViews() {
        setContentView(R.layout.battleshipgame);

        gameBoard = (RelativeLayout) findViewById(R.id.gameBoard);
        gameBoardBricks = (RelativeLayout) findViewById(R.id.gameBoardBricks);
        gameBoardBg = (ImageView) findViewById(R.id.gameBoardBg);
        logoBoard = (ImageView) findViewById(R.id.logoBoard);
        gameBg = (ImageView) findViewById(R.id.gameBg);
        player1Bg = (ImageView) findViewById(R.id.player1Bg);
        playerOneName = (TextView) findViewById(R.id.playerone);
        player1Title = (TextView) findViewById(R.id.player1Title);
        player1Ball = (ImageView) findViewById(R.id.player1Ball);
        player1ScoreCounter = (TextView) findViewById(R.id.player1ScoreCounter);
        player2Bg = (ImageView) findViewById(R.id.player2Bg);
        playerTwoName = (TextView) findViewById(R.id.playertwo);
        player2Title = (TextView) findViewById(R.id.player2Title);
        player2Ball = (ImageView) findViewById(R.id.player2Ball);
        player2ScoreCounter = (TextView) findViewById(R.id.player2ScoreCounter);

        shot1Image = (ImageView) findViewById(R.id.shot_1);
        shot2Image = (ImageView) findViewById(R.id.shot_2);
        shot3Image = (ImageView) findViewById(R.id.shot_3);
        myFleetButton = (ImageView) findViewById(R.id.myfleet);
        backButton = (ImageView) findViewById(R.id.back);
        menuButton = (ImageView) findViewById(R.id.menu);
        chatButton = (ImageView) findViewById(R.id.chat);
        chatCounterText = (TextView) findViewById(R.id.chatCounter);
        cannonImage = (ImageView) findViewById(R.id.canon);
        cannonBallImage = (ImageView) findViewById(R.id.canonBall);
        deckImage = (ImageView) findViewById(R.id.deck);
        deckShadow = (ImageView) findViewById(R.id.deck_shadow);
        gameInfoText = (TextView) findViewById(R.id.gameinfo);
        gameInfoBg = (ImageView) findViewById(R.id.gameinfoBg);
        myFleetGameBoard = (RelativeLayout) findViewById(R.id.myFleetGameBoard);

        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("premiumApp", false)) {
            bannerLayout = (RelativeLayout) findViewById(R.id.banner);

            RelativeLayout.LayoutParams bannerLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            bannerLayout.setLayoutParams(bannerLayoutParams);
            bannerLayout.requestLayout();
        }
    }

    /**
     * Loads five sounds only when sound is on in the preferences. The ids 1 to 5 are elevator,
     * aim, hit, miss and sink, and the play methods below use the same ids. Load errors, including
     * running out of memory, are swallowed.
     */
    private void initSounds() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        boolean playSounds = pref.getBoolean("sound", false);
        if (playSounds) {
            try {
                if (soundPlayer == null) {
                    soundPlayer = new SoundPlayer();
                    soundPlayer.init(getBaseContext());
                    soundPlayer.loadSound(1, R.raw.elevator);
                    soundPlayer.loadSound(2, R.raw.aim);
                    soundPlayer.loadSound(3, R.raw.hit);
                    soundPlayer.loadSound(4, R.raw.miss);
                    soundPlayer.loadSound(5, R.raw.sink);
                }
            } catch (OutOfMemoryError e) {
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows the submitting text, then picks submitFinalDraw when ShipBoard reports the target
     * board complete and submitDraw otherwise.
     */
    private void offerDraw() {
        gameInfoText.setText(getString(R.string.submitting_draw));
        gameInfoText.setSelected(true);
        if (ShipBoard.isFullyPlaced(game.getTargetBoard(playerEmail))) {
            submitFinalDraw();
        } else {
            submitDraw();
        }
    }

    /**
     * Applies the shot at targetIndex. The cell is checked before it is marked, so the result
     * describes what was there. A miss costs a cannonball and a hit does not; the turn ends on the
     * third miss or when the board is complete.
     */
    private void markShot() {
        if (AppConstants.debugEnabled) Log.d(LOG_TAG, "markDraw");
        String gameBoard = game.getTargetBoard(playerEmail);
        int result = ShipBoard.checkShipCell(gameBoard, targetIndex);
        // The marked board replaces the game's target board at once, so the redraw and the local
        // save both use it.
        gameBoard = ShipBoard.markHit(gameBoard, targetIndex);
        game.setTargetBoard(playerEmail, gameBoard);
        if (result == 0) {
            playMissSound();
            cannonballsLeft--;
            Animation scaleOut = AnimationUtils.loadAnimation(SeaBattleGameActivity.this, R.anim.scale_ball);
            scaleOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    updateCannonballImages();
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            ImageView view;
            // The ball that shrinks is the one updateCannonballImages hides for the new count.
            // Example: going from 3 to 2 shrinks shot1, and from 1 to 0 shrinks shot3.
            switch (cannonballsLeft) {
                case 2:
                    view = shot1Image;
                    view.setAnimation(scaleOut);
                    break;
                case 1:
                    view = shot2Image;
                    view.setAnimation(scaleOut);
                    break;
                case 0:
                    view = shot3Image;
                    view.setAnimation(scaleOut);
                    break;
            }
            scaleOut.start();
            // Out of shots: the turn is submitted, saved locally and redrawn with input still
            // locked; the submit reply unlocks it.
            if (cannonballsLeft <= 0) {
                offerDraw();
                saveCurrentGame();
                redrawBoard();
                return;
            }
        } else {
            // A result of 2 (this shot sank the ship) plays the sink sound, and any other hit
            // plays the hit sound.
            if (result == 2) {
                playSinkSound();
            } else {
                playHitSound();
            }
            // The last ship cell was hit: the turn is submitted at once in the same way as running
            // out of shots.
            if (ShipBoard.isFullyPlaced(game.getTargetBoard(playerEmail))) {
                offerDraw();
                saveCurrentGame();
                redrawBoard();
                return;
            }
        }
        // The turn goes on: input is unlocked, the counter updated, the partial turn saved in case
        // the screen closes, and the board redrawn with new targets.
        inputLocked = false;
        enableBackButton();
        updateChatButton();
        enableMenuButton();
        enableMyFleetButton();
        updateShotsLeft();
        saveCurrentGame();
        redrawBoard();
    }

    /**
     * First step of a shot: it slides the cannon to the target's column, and fireCannonball starts
     * only when the slide is done.
     */
    private void fireCannon() {
        if (displayMetrics == null)
            displayMetrics = MenuViewFactory.getDisplayMetrics(this);
        int column = ShipBoard.column(targetIndex);
        cannonView.slideToPosition(column, new ShipMoveAnimator.MoveCallback() {
            @Override
            public void onComplete() {
                fireCannonball();
            }
        });
    }

    /**
     * Second step: it flies the ball from the cannon's current height to the target's row and
     * column, then calls markShot to apply the result.
     */
    private void fireCannonball() {
        cannonBallView.playFireAnimation(ShipBoard.column(targetIndex), cannonView.getY(),
                ShipBoard.row(targetIndex), new FireAnimator.FireCallback() {
                    @Override
                    public void onComplete() {
                        markShot();
                    }
                });
    }

    /**
     * Redraws the board and, during this player's turn, also refreshes the shot counter text and
     * the cannonball images.
     */
    private void refreshGameState() {
        redrawBoard();
        if ((game.getPlayerNumber(playerEmail) == game.getTurn()) && !targetingDisabled) {
            updateShotsLeft();
            showCannonballs();
        }
    }

    /**
     * Each play method checks the sound preference, loads the sounds on first use, and plays one
     * id from initSounds; here id 2, the aim sound.
     */
    private void playAimSound() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean playSounds = pref.getBoolean("sound", false);
        if (playSounds) {
            try {
                if (soundPlayer == null) {
                    initSounds();
                }
                if (soundPlayer != null) soundPlayer.playOnce(2);
            } catch (OutOfMemoryError e) {
                if (AppConstants.debugEnabled) {
                }
            }
        }
    }

    /**
     * Plays id 1, the elevator sound; onGameLoaded uses it when the turn opens without an ad.
     */
    private void playElevatorSound() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean playSounds = pref.getBoolean("sound", false);
        if (playSounds) {
            try {
                if (soundPlayer == null) {
                    initSounds();
                }
                if (soundPlayer != null) soundPlayer.playOnce(1);
            } catch (OutOfMemoryError e) {
                if (AppConstants.debugEnabled) e.printStackTrace();
            }
        }
    }

    /**
     * Plays id 3, the hit sound.
     */
    private void playHitSound() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean playSounds = pref.getBoolean("sound", false);
        if (playSounds) {
            try {
                if (soundPlayer == null) {
                    initSounds();
                }
                if (soundPlayer != null) soundPlayer.playOnce(3);
            } catch (OutOfMemoryError e) {
                if (AppConstants.debugEnabled) e.printStackTrace();
            }
        }
    }

    /**
     * Plays id 4, the miss sound.
     */
    private void playMissSound() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean playSounds = pref.getBoolean("sound", false);
        if (playSounds) {
            try {
                if (soundPlayer == null) {
                    initSounds();
                }
                if (soundPlayer != null) soundPlayer.playOnce(4);
            } catch (OutOfMemoryError e) {
                if (AppConstants.debugEnabled) e.printStackTrace();
            }
        }
    }

    /**
     * Plays id 5, the sink sound.
     */
    private void playSinkSound() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean playSounds = pref.getBoolean("sound", false);
        if (playSounds) {
            try {
                if (soundPlayer == null) {
                    initSounds();
                }
                if (soundPlayer != null) soundPlayer.playOnce(5);
            } catch (OutOfMemoryError e) {
                if (AppConstants.debugEnabled) e.printStackTrace();
            }
        }
    }

    private void shareOnFacebook() {
    }

    /**
     * Rotation in degrees applied to every wreckage marker in redrawBoard; here it is always 0.
     */
    public float getWreckageRotation() {
        return 0;
    }

    @Override
    public void onAttachedToWindow() {
        // Below API level 11, and while input is not locked, the window type is set to
        // TYPE_KEYGUARD_DIALOG. An IllegalArgumentException from that call is ignored.
        if (!inputLocked) {
            try {
                if (Build.VERSION.SDK_INT < 11) {
                    this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
                }
            } catch (IllegalArgumentException e) {
                if (AppConstants.debugEnabled) e.printStackTrace();
            }
        }
        super.onAttachedToWindow();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while input is locked, so a shot or submit cannot be cut off partway.
        if (!inputLocked) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before initGame because server callbacks post through it.
        uiHandler = new Handler(Looper.getMainLooper());

        // Metrics and the BoardLayout must exist before initGame, since loadGameImages and the
        // cell placement read them.
        displayMetrics = MenuViewFactory.getDisplayMetrics(this);
        fleetLayout = new BoardLayout(displayMetrics.widthPixels, displayMetrics.heightPixels,
                displayMetrics.density, AppUtils.getLayoutMode(getApplicationContext()));

        initGame();
        initSounds();
    }

    @Override
    protected void onDestroy() {
        // Markers are removed and polling is stopped first, so no more ticks or redraws run
        // against views being torn down.
        for (ImageView iv : markerViews) {
            if (iv != null) {
                gameBoardBricks.removeView(iv);
            }
        }
        markerViews.clear();
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }

        // Clears the shared drawable cache and releases the board's drawables.
        DrawableCache.getInstance().clearCache();
        AppUtils.unbindDrawables(gameBoardBricks);
        AppUtils.unbindDrawables(gameBoard);

        // Ad cleanup only applies to non-premium users; the banner and listener references are
        // dropped for everyone.
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("premiumApp", false)) {
            if (adTakeover != null) adTakeover.destroy();
            AdTakeoverManager.getInstance().clearAds();
        }
        adTakeover = null;
        if (bannerLayout != null) {
            bannerLayout.removeAllViews();
            bannerLayout = null;
        }
        adListener = null;
        player1Bg = null;
        player1Title = null;
        player1Ball = null;
        player1ScoreCounter = null;
        player2Bg = null;
        player2Title = null;
        player2Ball = null;
        player2ScoreCounter = null;
        gameBoardBg = null;
        game = null;
        gameBg = null;

        gameBoard = null;
        chatCounterText = null;
        gameBoardBricks = null;
        player1ScoreCounter = null;
        player2ScoreCounter = null;
        playerOneName = null;
        playerTwoName = null;
        gameBoardBg = null;
        logoBoard = null;
        gameInfoText = null;
        gameInfoBg = null;
        // Fields are set to null to drop view and game references; later callbacks that use them
        // must check isFinishing first, as the ad handlers do.
        uiHandler = null;
        markerViews = null;
        myFleetButton = null;
        deckImage = null;
        deckShadow = null;
        cannonImage = null;
        cannonBallImage = null;
        if (soundPlayer != null) {

            soundPlayer.release();
            soundPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below SDK 7 the back key is handled here by hand on its first press, and only while
        // input is not locked.
        if ((Integer.valueOf(android.os.Build.VERSION.SDK).intValue() < 7) && (keyCode == KeyEvent.KEYCODE_BACK) &&
                (event.getRepeatCount() == 0) && (!inputLocked)) onBackPressed();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // While input is not locked, Home and Back key-ups are consumed, and Back goes through
        // onBackPressed. While locked, false is returned.
        if (!inputLocked)
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    onBackPressed();
                    return true;
            }
        return false;
    }

    @Override
    protected void onPause() {
        // The ad is paused and the paused flag is set, so polling ticks do nothing until onResume.
        if (adTakeover != null) adTakeover.pause();
        super.onPause();
        paused = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go to the AdSpace library, but only for non-premium users.
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("premiumApp", false))
            AdSpace.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the game id saved by onSaveInstanceState.
        gameId = savedInstanceState.getInt(GAME_ID_KEY);

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Resumes the ad, lets polling work again, and refreshes the chat badge once a game is
        // loaded.
        if (adTakeover != null) adTakeover.resume();
        super.onResume();
        paused = false;
        if (game != null)
            updateChatCounter();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the game id so that onRestoreInstanceState can bring it back.
        outState.putInt(GAME_ID_KEY, gameId);
    }

    /**
     * Animation listener with empty callbacks, for animations that need nothing at start, repeat
     * or end.
     */
    private class NoOpAnimationListener implements Animation.AnimationListener {
        public void onAnimationEnd(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Decides what follows an ad takeover. After it closes or fails, the
     * premiumAppGameListAfterSubmit preference either closes the activity or unlocks input, flags
     * a new ad and resumes polling, the same choice checkDelay makes.
     */
    private class AdSplashHandler implements WBGAdTakeoverListener {
        @Override
        public void onClose() {
            if (isFinishing()) return;
            // Waits one second after the close, then hides the banner and drops the takeover
            // before deciding whether to stay or close.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return;
                    bannerLayout.setVisibility(View.GONE);
                    if (adTakeover != null) adTakeover.destroy();
                    adTakeover = null;
                    if (AppConstants.debugEnabled) Log.d(LOG_TAG, "AdSplashListener.onClose");
                    AdTakeoverManager.getInstance().clearAds();
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    if (pref.getBoolean("premiumAppGameListAfterSubmit", false) == false) {
                        finish();
                    } else {
                        inputLocked = false;
                        adNeedsReload = true;
                        updateChatCounter();
                        enableBackButton();
                        updateChatButton();
                        enableMenuButton();
                        enableMyFleetButton();
                        schedulePolling();
                    }
                }
            }, 1000);
        }

        @Override
        public void onLoaded(AdProvider provider) {
            // A loaded ad only logs here; checkStayInGameOrDelay shows it once it is ready.
            if (isFinishing()) return;
            if (AppConstants.debugEnabled) Log.d(LOG_TAG, "AdSplashListener.onLoaded");
        }

        @Override
        public void onFailedLoad(String message) {
            if (isFinishing()) return;
            if (AppConstants.debugEnabled) Log.d(LOG_TAG, "onFailedLoad " + message);
            // Only hiding the banner is posted to the UI thread; the stay-or-close choice below
            // runs at once on the calling thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return;
                    bannerLayout.setVisibility(View.GONE);
                }
            });
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (pref.getBoolean("premiumAppGameListAfterSubmit", false) == false) {
                finish();
            } else {
                inputLocked = false;
                adNeedsReload = true;
                updateChatCounter();
                enableBackButton();
                updateChatButton();
                enableMenuButton();
                enableMyFleetButton();
                schedulePolling();
            }
        }
    }

    /**
     * Slides the own-fleet panel down off the screen and, when the slide ends, hides it and
     * releases its views. It does nothing if the panel is already hidden.
     */
    private class FleetHideClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (!fleetShown) return;
            fleetShown = !fleetShown;
            Animation slide = new TranslateAnimation(0, 0, 0, getScreenHeight() + 10);
            slide.setDuration(500);
            slide.setFillAfter(false);
            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    myFleetGameBoard.setVisibility(View.INVISIBLE);
                    AppUtils.unbindDrawables(myFleetGameBoard);
                    myFleetGameBoard.removeAllViews();
                }
            });
            myFleetGameBoard.startAnimation(slide);
        }
    }
}
