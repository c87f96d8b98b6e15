/*
 * Shows the signed-in player's game overview. A timer fetches a newline-separated game list from
 * the server or reuses a cached copy, showGameLists sorts its rows into invitation, your-turn,
 * their-turn, finished, random-request and sent-invitation sections, and createGameView builds one
 * tagged row per entry. Row clicks and context menus record the chosen entry in shared selection
 * fields; the invitation dialog and onContextItemSelected pass it to server actions such as
 * accept, reject, delete, block and rematch, and most of these reload the list when the reply
 * arrives. Server callbacks post to main-thread handlers before touching views, and the paused
 * flag plus timer cancellation in onPause stop background reloads. Non-premium users also get a
 * promo banner and ad banners, whose listener shares the mediaPlaying flag with back-button
 * handling.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.widespace.AdSpace;
import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.CounterStore;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.UserRecord;
import com.ralnovio.seabattleworld.ads.AdBanner;
import com.ralnovio.seabattleworld.ads.AdBannerManager;
import com.ralnovio.seabattleworld.ads.BannerListener;
import com.ralnovio.seabattleworld.ads.PromoBanner;
import com.ralnovio.seabattleworld.model.EntryDetailComparator;
import com.ralnovio.seabattleworld.model.ListEntry;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests;
import com.ralnovio.seabattleworld.network.ServerRequests2;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.BitmapCache;
import com.ralnovio.seabattleworld.utils.DateUtils;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.utils.FileStore;
import com.ralnovio.seabattleworld.utils.GameConfigParser;
import com.ralnovio.seabattleworld.utils.LocationUtils;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.utils.ProfilePictureLoader;
import com.ralnovio.seabattleworld.utils.SoundPlayer;
import com.ralnovio.seabattleworld.widget.BackButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GamesActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Appends two spaces after the entry tag shown in each row's user-title view.
	 */
	private static final String PLAYER_NAME_FORMAT = "%s  ";
	private static final int REQUEST_CODE = 1;
	private static final String TAG = GamesActivity.class.getSimpleName();

	/**
	 * Receives profile-picture results from avatarLoader. On success the response is used as the
	 * email whose picture is now cached, and every row for that player is refreshed on the main
	 * thread. On failure the generic user drawable set by createGameView stays in place.
	 */
	private class AvatarListener implements
			ProfilePictureLoader.ProfileLoadListener {

		@Override
		public void onSuccess(final String response) {
			updateHandler.post(new Runnable() {

				@Override
				public void run() {
					// Skips the refresh once the activity is finishing, because onDestroy nulls
					// these layouts.
					if (isFinishing()) {
						return;
					}

					// The random-request layout is not refreshed, because its rows carry no
					// ListEntry tag.
					refreshPlayerImages(sentInvitationLayout, response);
					refreshPlayerImages(gameInvitationLayout, response);
					refreshPlayerImages(yourTurnLayout, response);
					refreshPlayerImages(theirTurnLayout, response);
					refreshPlayerImages(finishedLayout, response);
				}
			});
		}

		@Override
		public void onFailure(String response) {
			// Do nothing..
		}
	}

	/**
	 * Context menu for finished-game rows. Like the other row menus, it copies the long-pressed
	 * row's ListEntry into selectedGameId and selectedGame, because onContextItemSelected receives
	 * only the MenuItem and reads the selection from these fields. This menu also records getCount
	 * into selectedGameType.
	 */
	private class FinishedGameMenu implements View.OnCreateContextMenuListener {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view,
										ContextMenu.ContextMenuInfo menuInfo) {

			MenuInflater inflater = getMenuInflater();
			ListEntry tag = (ListEntry) view.getTag();

			selectedGameId = tag.getFirstNumber();
			selectedGameType = tag.getCount();
			selectedGame = tag;

			menu.setHeaderTitle(String.format(getString(R.string.finished_game_against_player), tag.getSubtitle()));
			inflater.inflate(R.menu.gameoverview_finished_context, menu);
		}
	}

	/**
	 * Opens the game screen through an implicit intent action and passes the row entry's first
	 * number as the gameID extra. Your-turn, their-turn and finished rows use it.
	 */
	private class GameClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			ListEntry entry = (ListEntry) v.getTag();
			Intent intent = new Intent("com.ralnovio.seabattleworld.activity.SEABATTLEGAME");
			intent.putExtra("gameID", entry.getFirstNumber());

			startActivity(intent);
		}
	}

	/**
	 * Shows a single-choice dialog for an incoming invitation. The chosen index reaches
	 * handleGameAction only when OK is pressed; Cancel closes the dialog with no request.
	 */
	private class InvitationClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			final ListEntry entry = (ListEntry) v.getTag();
			// Reset to 0 to match the preselected first item. Pressing OK without touching the
			// list therefore accepts the invitation instead of reusing an earlier choice.
			selectedOption = 0;

			AlertDialog.Builder builder = new AlertDialog.Builder(GamesActivity.this);
			builder.setTitle(R.string.game_invitation);
			builder.setIcon(R.mipmap.ic_launcher);
			// The array order must match the switch in handleGameAction, so reordering these items
			// changes which action each one triggers.
			builder.setSingleChoiceItems(
					(new CharSequence[]{
							getString(R.string.accept_invitation),
							getString(R.string.reject_invitation),
							getString(R.string.block_user),
							getString(R.string.view_user_profile)
					}),
					0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											int which) {

							selectedOption = which;
						}
					}
			);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											int which) {

							handleGameAction(selectedOption, entry);
						}
					}
			);

			builder.setNegativeButton(R.string.cancel, null);

			builder.show();
		}
	}

	/**
	 * Menu for active games that wait on the opponent. It records the selection like the other row
	 * menus and leaves selectedGameType unchanged.
	 */
	private class TheirTurnMenu implements View.OnCreateContextMenuListener {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view,
										ContextMenu.ContextMenuInfo menuInfo) {

			MenuInflater inflater = getMenuInflater();
			ListEntry tag = (ListEntry) view.getTag();

			selectedGameId = tag.getFirstNumber();
			selectedGame = tag;

			menu.setHeaderTitle(String.format(getString(R.string.active_game_against_player), tag.getSubtitle()));
			inflater.inflate(R.menu.gameoverview_theirturn_context, menu);
		}
	}

	/**
	 * Menu for games where the signed-in player moves next. It records the selection exactly like
	 * TheirTurnMenu and differs only in the inflated menu resource.
	 */
	private class YourTurnMenu implements View.OnCreateContextMenuListener {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view,
										ContextMenu.ContextMenuInfo menuInfo) {

			MenuInflater inflater = getMenuInflater();
			ListEntry tag = (ListEntry) view.getTag();

			selectedGameId = tag.getFirstNumber();
			selectedGame = tag;

			menu.setHeaderTitle(String.format(getString(R.string.active_game_against_player), tag.getSubtitle()));
			inflater.inflate(R.menu.gameoverview_myturn_context, menu);
		}
	}

	private final AvatarListener avatarListener = new AvatarListener();

    private BackButton backButton;
    private BannerListener bannerListener;
    /**
     * Assigned in onCreate only when premiumApp is false, so it stays null for premium users. For
     * this reason hideBanner checks the premium flag before animating it.
     */
    private FrameLayout bannerLayout = null;
	private PromoBanner wbgBanner;
	private FrameLayout wbgBannerLayout = null;
	private TextView currentTitle;
	private TextView gameInvitationsHeader;
	private LinearLayout gameInvitationLayout;
	/**
	 * The six section lists are scratch buffers for a single showGameLists call: rows fill them,
	 * they are sorted and turned into views, and they are cleared again at the end. Rows keep
	 * their entries afterwards through view tags.
	 */
	private ArrayList<ListEntry> invitations = new ArrayList<ListEntry>();
	private TextView finishedGamesHeader;
	private LinearLayout finishedLayout;

	private ArrayList<ListEntry> finishedGames = new ArrayList<ListEntry>();
	private TextView levelProgressLabel;
	private TextView levelProgressText;
	private UserRecord levelInfo;

	/**
	 * Passed as the load argument to reloadGameList. It is true only for the timer's first handled
	 * tick after onCreate, which then sets it to false.
	 */
	private boolean firstLoad = true;

    private LayoutInflater inflater;
    private TextView startNewGameText;

    /**
     * Set when an ad banner reports leaving the application and cleared by the other banner
     * callbacks. While it is true, the next back press refreshes the promo banner instead of
     * closing the screen.
     */
    private boolean mediaPlaying = false;
    private ImageView messageCounter;
    private BackButton newGameButton;
    private ProfilePictureLoader avatarLoader = null;

	private TextView requestedRandomHeader;

	private LinearLayout requestedRandomLayout;
	/**
	 * Holds ready-made views instead of entries, since random-request rows have no per-entry data
	 * to tag.
	 */
	private ArrayList<View> randomRequests = new ArrayList<View>();
	private ProgressBar progressBar;
	/**
	 * Both handlers are bound to the main looper in onCreate, so network and loader callbacks can
	 * post view updates from any thread. updateHandler carries avatar refreshes and mainHandler
	 * carries server replies.
	 */
	private Handler updateHandler;
	private ImageView userStatBg;
	private Handler mainHandler;
	private TextView sentInvitationHeader;

	private LinearLayout sentInvitationLayout;
	private ArrayList<ListEntry> sentInvitations = new ArrayList<ListEntry>();
	private SwipeRefreshLayout refreshLayout;

	private TextView refreshTextView;
	private ImageView statisticsIcon;
	/**
	 * Your-turn count at the last time the sound played. showGameLists compares the new count
	 * against it so the sound plays only when the count changes.
	 */
	private int lastYourTurnCount;

	/**
	 * Number of active games (your turn plus their turn) in the last parsed list. checkGameLimit
	 * compares it with the allowed maximum; it is 0 until the first list is shown.
	 */
	private int gameCount;
	private ArrayList<ListEntry> yourTurnGames = new ArrayList<ListEntry>();
	private TextView yourTurnHeader;
	private LinearLayout yourTurnLayout;
	private final YourTurnMenu yourTurnMenu = new YourTurnMenu();
	private SoundPlayer soundPlayer;
	private Timer timer;
	private TimerTask timerTask;
	private ArrayList<ListEntry> theirTurnGames = new ArrayList<ListEntry>();
	private TextView theirTurnHeader;
	private LinearLayout theirTurnLayout;
	private final TheirTurnMenu theirTurnMenu = new TheirTurnMenu();
	/**
	 * Set by onPause and onStop and cleared by onResume. The timer task checks it on the timer
	 * thread and again inside the posted runnable, so a reload queued just before pausing is
	 * dropped.
	 */
	private boolean paused = false;
	/**
	 * selectedGame, selectedGameId and selectedGameType hold the row that was last long-pressed.
	 * onContextItemSelected consumes them and resets the game to null or the id to -1, so a stale
	 * selection is not acted on twice.
	 */
	private ListEntry selectedGame;
	private final FinishedGameMenu finishedMenu = new FinishedGameMenu();
	private int selectedGameId;
	private final InvitationClickListener invitationClickListener = new InvitationClickListener();
	/**
	 * Index of the option picked in the invitation dialog. It is written by the list click and
	 * read when OK is pressed.
	 */
	private int selectedOption;
	private final GameClickListener gameClickListener = new GameClickListener();
	private int selectedGameType;

	/**
	 * Accepts an invitation by game id, but first refuses when checkGameLimit reports the player
	 * is at the maximum number of active games. The reply text arrives through onFailure, which
	 * posts a full reload of the list to the main thread.
	 */
	private void acceptInvitation(int aEmailGameID) {

		if (!checkGameLimit()) {
			return;
		}

		ServerRequests.acceptInvitation(this,
				PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""),
				PreferenceManager.getDefaultSharedPreferences(this).getString("password", ""),
				String.valueOf(aEmailGameID), new ResponseListener() {

					@Override
					public void onResponse(ServerException ex) {

					}

					@Override
					public void onFailure(final String aListString) {

						mainHandler.post(new Runnable() {

							@Override
							public void run() {

								reloadGameList(true);
							}
						});
					}
				});
	}

	/**
	 * Inflates one row for an entry: the sent-invitation layout when sentViewInvitation is true,
	 * otherwise the shared game layout. The avatar is sized to 60 dp times a screen factor; for
	 * example, density 2.0 on a large screen gives 60 × 2.0 × 1.2 = 144 px square. The entry is
	 * stored as the view's tag, which the click listeners, context menus and refreshPlayerImages
	 * read back.
	 */
	private View createGameView(ListEntry e, boolean sentViewInvitation) {

		View v = inflater.inflate(sentViewInvitation ? R.layout.sent_invitation_layout : R.layout.gamelayout,
								   null);

		ImageView playerImage = (ImageView) v.findViewById(R.id.playerimage);
		ViewGroup.LayoutParams params = playerImage.getLayoutParams();
		DisplayMetrics metrics = MenuViewFactory.getDisplayMetrics(this);
		double magnifier = AppUtils.isLargeScreen(getApplicationContext()) ? 1.2 :
							AppUtils.isMediumScreen(getApplicationContext()) ? 1.1 : 1.0;
		params.height = (int) (60 * metrics.density * magnifier);
		params.width = (int) (60 * metrics.density * magnifier);
		playerImage.setLayoutParams(params);
		// Uses the loader's bitmap for the opponent key when one is available; otherwise shows the
		// generic user drawable. AvatarListener replaces that drawable when the loader later
		// reports success for this email.
		Bitmap bitmap = avatarLoader.getProfilePicture(e.getSubtitleKey());
		if (bitmap != null) {
			playerImage.setImageBitmap(bitmap);
		}
		else {
			playerImage.setImageDrawable(DrawableCache.getInstance().getDrawable(this, "user"));
		}

		TextView gamePlayerTextView = (TextView) v.findViewById(R.id.game_with_player);
		TextView gameStatusTextView = (TextView) v.findViewById(R.id.game_status);
		TextView playerInfoTextView = (TextView) v.findViewById(R.id.userTitle);
		TextView gameTimeTextView = (TextView) v.findViewById(R.id.game_time);

		playerInfoTextView.setText(String.format(PLAYER_NAME_FORMAT, e.getTag()));
		gameTimeTextView.setText(DateUtils.formatElapsed(e.getDetail()));

		// A second number of 99 marks an invitation. The sent flag picks the "to player" or "from
		// player" wording, with the subtitle as the name.
		if (e.getSecondNumber() == 99) {
			String playerString = e.getSubtitle();
			gamePlayerTextView.setText((sentViewInvitation) ?
					String.format(getString(R.string.invitation_to_player), playerString) :
					String.format(getString(R.string.invitation_from_player), playerString));
		}
		else {
			// For active and finished games the name shown is the side that is not the signed-in
			// player: if the title key equals the stored email the subtitle is shown, otherwise
			// the title.
			String playerString = e.getTitleKey().equals(
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
							getString("email", "")) ?
					e.getSubtitle() : e.getTitle();
			gamePlayerTextView.setText(String.format(getString(R.string.game_with_player), playerString));
		}
		gameStatusTextView.setText(e.getExtraDetail());
		// The unread-message indicator appears only when chat is enabled and CounterStore holds a
		// count above 0 for the opponent key. fetchServerMessages fills those counts from MESSAGE
		// rows.
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("chat",
				false)) {
			if (CounterStore.getInstance().getCount(e.getSubtitleKey()) > 0) {
				ImageView message = (ImageView) v.findViewById(R.id.message);
				message.setImageDrawable(DrawableCache.getInstance().getDrawable(this, "message_indicator"));
				message.setVisibility(View.VISIBLE);
			}
		}
		v.setTag(e);
		return v;
	}

	/**
	 * @param mode 0 = accept invitation, 1 = reject invitation, 2 = block user, 3 = view user profile
	 */
	private void handleGameAction(int mode, ListEntry e) {

		// Any mode other than 0 to 3 falls through the switch with no action.
		switch (mode) {

			case 0:
				acceptInvitation(e.getFirstNumber());
				break;
			case 1:
				rejectInvitation(e.getFirstNumber());
				break;
			case 2:
				confirmBlockUser(e.getSubtitle(), e.getSubtitleKey());
				break;
			case 3:
				openUserStats(e.getSubtitleKey(), e.getSubtitle());
		}
	}

	/**
	 * Walks the direct children of one section. For each tagged row whose subtitle key equals the
	 * given email, it re-applies the avatar size and swaps in the bitmap held in BitmapCache under
	 * AppUtils.getPictureCacheKey(email). Rows without a tag are skipped, and a cache miss falls
	 * back to the user drawable.
	 */
	private void refreshPlayerImages(LinearLayout layout, String email) {

		if (layout == null) {
			return;
		}

		DisplayMetrics metrics = MenuViewFactory.getDisplayMetrics(this);

		for (int i = 0; i < layout.getChildCount(); ++i) {

			View v = layout.getChildAt(i);
			ListEntry e = (ListEntry) v.getTag();

			if (e != null && e.getSubtitleKey().equals(email)) {

				ImageView avatarImageView = (ImageView) v.findViewById(R.id.playerimage);

				if (avatarImageView != null) {

					ViewGroup.LayoutParams params = avatarImageView.getLayoutParams();
					double magnifier = AppUtils.isLargeScreen(GamesActivity.this) ? 1.2 :
										AppUtils.isMediumScreen(getApplicationContext()) ? 1.1 : 1.0;
					params.height = (int) (60 * metrics.density * magnifier);
					params.width = (int) (60 * metrics.density * magnifier);
					avatarImageView.setLayoutParams(params);

					Bitmap bitmap = BitmapCache.getInstance().getFromCache(AppUtils.getPictureCacheKey(email));

					if (bitmap != null) {
						avatarImageView.setImageBitmap(bitmap);
					}
					else {
						avatarImageView.setImageDrawable(DrawableCache.getInstance().getDrawable(
								getApplicationContext(), "user"));
					}

					// invalidate and requestLayout make the row redraw and re-measure with the new
					// image and size.
					v.invalidate();
					v.requestLayout();
				}
			}
		}
	}

	/**
	 * Sends an add-friend request for the opponent's email with the stored credentials. No
	 * listener is passed, so nothing on screen changes afterwards.
	 */
	private void addFriend(String email) {

		ServerRequests2.addFriendByEmail(GamesActivity.this,
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""),
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", ""),
				email);
	}

	/**
	 * Asks for confirmation before blocking. Only OK calls blockUser; Cancel dismisses the dialog
	 * without a request.
	 */
	private void confirmBlockUser(final String opponentName,
								  final String email) {

		String title = getString(R.string.blocking_user);
		String message = String.format(getString(R.string.are_you_sure_you_want_to_block_player), opponentName);

		AlertDialog.Builder builder = new AlertDialog.Builder(GamesActivity.this);

		builder.setTitle(title);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setMessage(message);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				blockUser(opponentName, email);
			}
		});
		builder.show();
	}

	/**
	 * Requests games and statistics for the stored email, passing load through along with the
	 * allow_http preference. The reply text arrives through onFailure and is handled on the main
	 * thread: it is written to the gameList file, split into rows and shown, gameupdate_time is
	 * stamped, and notifications are cancelled.
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored") private void reloadGameList(boolean load) {

		ServerRequests2.loadGamesAndStatistics(
				GamesActivity.this,
				PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""),
				load,
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false),
				new ResponseListener() {

					@Override
					public void onResponse(ServerException ex) {

					}

					@Override
					public void onFailure(final String response) {

						mainHandler.post(new Runnable() {

							@Override
							public void run() {

								if (isFinishing()) {
									return;
								}

								new FileStore();
								// Caching the raw reply lets startGameListTimer redraw from
								// FileStore.readFile instead of refetching within 5 seconds of
								// this update.
								FileStore.writeFile(getApplicationContext(), "gameList", response, false);

								String[] aRows = response.split("\\n");

							    if (aRows.length > 0) {
							        showGameLists(aRows);
							    }

							    SharedPreferences.Editor myEditor =
										PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

							    // startGameListTimer compares this stamp against a 5-second window
							    // to choose between fetching and reading the cached file.
							    myEditor.putLong("gameupdate_time", System.currentTimeMillis());
							    myEditor.commit();

							    NotificationManager myNotificationManager =
							            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				    		    // Cancels all notifications the app has posted once a fresh list
				    		    // has been shown.
				    		    myNotificationManager.cancelAll();
							}
						});
					}
				});
	}

	/**
	 * Rebuilds every section from the reply rows. Each row starts with a four-character type
	 * (GAME, STAT, SENT or RAND); the fifth character is skipped and the rest is the data, and
	 * unknown types are ignored. Any exception is caught and printed only in debug builds, leaving
	 * the sections as far as they were rebuilt, and the scratch lists are cleared either way.
	 */
	private void showGameLists(String[] aRows) {

		try {

			String aType;
			String aData = null;

            // Recreates lists that onDestroy sets to null, so a call that still runs afterwards
            // does not throw here.
            if (theirTurnGames == null) {
				theirTurnGames = new ArrayList<ListEntry>();
			}

            if (yourTurnGames == null) {
				yourTurnGames = new ArrayList<ListEntry>();
			}

            if (finishedGames == null) {
				finishedGames = new ArrayList<ListEntry>();
			}

            if (invitations == null) {
				invitations = new ArrayList<ListEntry>();
			}

            if (randomRequests == null) {
				randomRequests = new ArrayList<View>();
			}

            if (sentInvitations == null) {
				sentInvitations = new ArrayList<ListEntry>();
			}

            // Starts from empty lists so each call reflects only the rows passed in.
            theirTurnGames.clear();
            yourTurnGames.clear();
            finishedGames.clear();
            invitations.clear();
            randomRequests.clear();
            sentInvitations.clear();

            for (int i = 0; i < aRows.length; i++) {

				if (aRows[i].equals(""))
					continue;

                // A row shorter than four characters throws here; the catch below then abandons
                // the remaining rows and the view rebuild.
                aType = aRows[i].substring(0, 4);
                if (aRows[i].length() > 5)
					aData = aRows[i].substring(5);

                if (aType.equals("GAME")) {

                    ListEntry e = new ListEntry(aData);

					// The status comes from the entry's second number. 1 means active, split by
					// whose turn it is by comparing the title key with the stored email; 2 means
					// finished; 99 means an incoming invitation; any other value is dropped.
					if (e.getSecondNumber() == 1) {

                        if (e.getTitleKey().equals(PreferenceManager.getDefaultSharedPreferences(this).
								getString("email",""))) {
							yourTurnGames.add(e);
						}
                        else {
							theirTurnGames.add(e);
						}
					}
                    else if (e.getSecondNumber() == 2) {
						finishedGames.add(e);
					}
                    else if (e.getSecondNumber() == 99) {
						invitations.add(e);
					}
				}
                else if (aType.equals("STAT")) {
					// STAT rows update the level header directly and produce no list entry.
					updateLevelProgress(aData);
                }
                else if (aType.equals("SENT")) {

                    ListEntry e = new ListEntry(aData);
					sentInvitations.add(e);
				}
                else if (aType.equals("RAND")) {

					// RAND data is pipe-separated, and each part that begins with "1" adds one
					// placeholder row; for example, "1|0|1" yields two rows.
					String[] d = aData.split("\\|");

					for (String s : d) {

						if (s.substring(0, 1).equals("1")) {
							randomRequests.add(createRandomGameView());
						}
					}
				}
			}

            // Stops before touching views if the activity closed while the rows were parsed.
            if (isFinishing()) {
				return;
			}

            // Invitations, sent invitations and random requests do not count towards the game
            // limit.
            gameCount = yourTurnGames.size() + theirTurnGames.size();

            Comparator<ListEntry> listComparator = new EntryDetailComparator();

            // All entry sections are ordered by EntryDetailComparator; random-request views keep
            // their row order.
            Collections.sort(invitations, listComparator);
            Collections.sort(yourTurnGames, listComparator);
            Collections.sort(theirTurnGames, listComparator);
            Collections.sort(sentInvitations, listComparator);
            Collections.sort(finishedGames, listComparator);

            DisplayMetrics met = MenuViewFactory.getDisplayMetrics(this);
            // One params object is shared by every added row and fixes each row's width to the
            // full screen width in pixels.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
					(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

            params.width = met.widthPixels;
            gameInvitationLayout.removeAllViews();
            yourTurnLayout.removeAllViews();
            theirTurnLayout.removeAllViews();
            finishedLayout.removeAllViews();
            sentInvitationLayout.removeAllViews();
            requestedRandomLayout.removeAllViews();
            // Set by any section that has entries, except random requests. If it stays false, the
            // start-new-game prompt is shown.
            boolean foundGames = false;

            if (invitations.isEmpty()) {
                gameInvitationLayout.setVisibility(View.GONE);
                gameInvitationsHeader.setVisibility(View.GONE);
            }
            else {

                gameInvitationLayout.setVisibility(View.VISIBLE);
                gameInvitationsHeader.setVisibility(View.VISIBLE);
                // The header is the section label followed by its count; for example, three
                // invitations render the label followed by " (3)".
                gameInvitationsHeader.setText
						(String.format("%1$s (%2$d)", getString(R.string.game_invitations), invitations.size()));

                for (int i = 0; i < invitations.size(); ++i) {

					View v = createGameView(invitations.get(i), false);
					v.setOnClickListener(invitationClickListener);
					gameInvitationLayout.addView(v, params);
					gameInvitationLayout.requestFocus();
				}

                foundGames = true;
			}

            if (yourTurnGames.isEmpty()) {
                yourTurnLayout.setVisibility(View.GONE);
                yourTurnHeader.setVisibility(View.GONE);
            }
            else {
                yourTurnLayout.setVisibility(View.VISIBLE);
                yourTurnHeader.setVisibility(View.VISIBLE);
				yourTurnHeader.setText
						(String.format("%1$s (%2$d)", getString(R.string.your_turn), yourTurnGames.size()));

                for (int i = 0; i < yourTurnGames.size(); ++i) {

					View v = createGameView(yourTurnGames.get(i), false);
					v.setOnClickListener(gameClickListener);
					v.setOnCreateContextMenuListener(yourTurnMenu);
					yourTurnLayout.addView(v, params);
					yourTurnLayout.requestFocus();
				}

                // The sound plays only when the your-turn count differs from the last one it
                // played for: 1 then 3 plays, 3 then 3 stays silent. An empty your-turn list skips
                // this block, so lastYourTurnCount keeps its old value.
                if (lastYourTurnCount != yourTurnGames.size() && yourTurnGames.size() > 0) {
                    lastYourTurnCount = yourTurnGames.size();
                    playSound();
                }

                foundGames = true;
			}

            if (theirTurnGames.isEmpty()) {
                theirTurnLayout.setVisibility(View.GONE);
                theirTurnHeader.setVisibility(View.GONE);
            }
            else {

                theirTurnLayout.setVisibility(View.VISIBLE);
                theirTurnHeader.setVisibility(View.VISIBLE);
				theirTurnHeader.setText
						(String.format("%1$s (%2$d)", getString(R.string.their_turn), theirTurnGames.size()));

                for (int i = 0; i < theirTurnGames.size(); ++i) {

					View v = createGameView(theirTurnGames.get(i), false);
					v.setOnClickListener(gameClickListener);
					v.setOnCreateContextMenuListener(theirTurnMenu);
					theirTurnLayout.addView(v, params);
					theirTurnLayout.requestFocus();
				}

				foundGames = true;
			}

            if (finishedGames.isEmpty()) {
                finishedLayout.setVisibility(View.GONE);
                finishedGamesHeader.setVisibility(View.GONE);
            }
            else {

                finishedLayout.setVisibility(View.VISIBLE);
                finishedGamesHeader.setVisibility(View.VISIBLE);
				finishedGamesHeader.setText
						(String.format("%1$s (%2$d)", getString(R.string.finished_games), finishedGames.size()));

                for (int i = 0; i < finishedGames.size(); ++i) {

					View v = createGameView(finishedGames.get(i), false);
					v.setOnClickListener(gameClickListener);
					v.setOnCreateContextMenuListener(finishedMenu);
					finishedLayout.addView(v, params);
					finishedLayout.requestFocus();
				}

                foundGames = true;
			}

			if (randomRequests.isEmpty()) {
				requestedRandomLayout.setVisibility(View.GONE);
				requestedRandomHeader.setVisibility(View.GONE);
			}
			else {

				requestedRandomLayout.setVisibility(View.VISIBLE);
				requestedRandomHeader.setVisibility(View.VISIBLE);
                requestedRandomHeader.setText
						(String.format("%1$s (%2$d)", getString(R.string.requested_random_games), randomRequests.size()));

                // Random-request rows get no click listener or context menu.
                for (int i = 0; i < randomRequests.size(); ++i) {
                    requestedRandomLayout.addView(randomRequests.get(i), params);
                    requestedRandomLayout.requestFocus();
                }
			}

            if (sentInvitations.isEmpty()) {
                sentInvitationLayout.setVisibility(View.GONE);
                sentInvitationHeader.setVisibility(View.GONE);
            }
            else {

                sentInvitationLayout.setVisibility(View.VISIBLE);
                sentInvitationHeader.setVisibility(View.VISIBLE);
				sentInvitationHeader.setText
						(String.format("%1$s (%2$d)", getString(R.string.sent_invitation), sentInvitations.size()));

                for (int i = 0; i < sentInvitations.size(); ++i) {

					// Sent invitations use the sent layout and have neither a click listener nor a
					// context menu.
					View v = createGameView(sentInvitations.get(i), true);
					sentInvitationLayout.addView(v, params);
					sentInvitationLayout.requestFocus();
				}
                foundGames = true;
			}

			if (!foundGames) {
				startNewGameText.setVisibility(View.VISIBLE);
				startNewGameText.setText(getString(R.string.start_new_game));
			}
			else {
				startNewGameText.setVisibility(View.GONE);
			}
		}
		catch (Exception ex) {
			if (AppConstants.debugEnabled) { ex.printStackTrace(); }
		}

		// Emptied after the rebuild, because the views now hold their entries as tags and the next
		// call refills these lists.
		theirTurnGames.clear();
		yourTurnGames.clear();
		finishedGames.clear();
		invitations.clear();
        randomRequests.clear();
		sentInvitations.clear();
	}

	/**
	 * Rejects an invitation by game id and reloads the list when the reply arrives. Unlike
	 * acceptInvitation, it does not consult the game limit.
	 */
	private void rejectInvitation(int aEmailGameID) {

		ServerRequests.rejectInvitation(GamesActivity.this,
				PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""),
				PreferenceManager.getDefaultSharedPreferences(this).getString("password", ""),
				String.valueOf(aEmailGameID), new ResponseListener() {

					@Override
					public void onResponse(ServerException ex) {

					}

					@Override
					public void onFailure(final String aListString) {

						mainHandler.post(new Runnable() {

							@Override
							public void run() {

								reloadGameList(true);
							}
						});
					}
				});
	}

	/**
	 * Parses a STAT row into levelInfo and fills the level header. getTotalPoints selects the
	 * bracket and getTieGames supplies the point figure. For example, in bracket 2 a figure of 450
	 * gives 450 − 300 = 150 out of a 699 maximum, so the bar shows 150 and the text shows 150 /
	 * 699 ≈ 21.5%, formatted as "21%".
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored") private void updateLevelProgress(String aLevelInfo) {

		if (isFinishing()) {
			return;
		}

		levelInfo = new UserRecord(aLevelInfo);

		int totalPointsTemp = levelInfo.getTotalPoints();
		float actualPoints = 0;
		float maxPoints = 0;
		float rangeStart = levelInfo.getTieGames();

		// Values outside 1 to 5 leave both maxPoints and actualPoints at 0; bracket 6 is handled
		// further down.
		switch (totalPointsTemp) {

			case 1:
				maxPoints = 299;
				actualPoints = rangeStart - 0;
				break;
			case 2:
				maxPoints = 699;
				actualPoints = rangeStart - 300;
				break;
			case 3:
				maxPoints = 999;
				actualPoints = rangeStart - 1000;
				break;
			case 4:
				maxPoints = 2999;
				actualPoints = rangeStart - 2000;
				break;
			case 5:
				maxPoints = 4999;
				actualPoints = rangeStart - 5000;
				break;
		}

		SharedPreferences playerPrefs =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext().getApplicationContext());

		// When android_new_app equals 1, a 30 dp badge is placed near the back button's top-right
		// corner based on the button's current position. Otherwise the badge is hidden but keeps
		// its space.
		if (playerPrefs.getInt("android_new_app", 0) == 1) {

			messageCounter.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(),
					"notification_one"));

			DisplayMetrics metrics = MenuViewFactory.getDisplayMetrics(this);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) messageCounter.getLayoutParams();
			// Margins are offsets from the back button; for example, at density 2.0 a button right
			// edge of 100 px puts the badge's left margin at 100 − 20 = 80 px.
			params.setMargins((int) (backButton.getRight() - (10 * metrics.density)),
					(int) (backButton.getTop() - (5 * metrics.density)),
					(int) (backButton.getRight() + (30 * metrics.density)),
					(int) (backButton.getTop() + (30 * metrics.density)));
			params.width = (int) (30 * metrics.density);
			params.height = (int) (30 * metrics.density);
			messageCounter.setLayoutParams(params);
			messageCounter.requestLayout();
			messageCounter.setVisibility(View.VISIBLE);
		}
		else {
			messageCounter.setVisibility(View.INVISIBLE);
		}

		currentTitle.setText(String.format(getString(R.string.current_title_format), totalPointsTemp,
				levelInfo.getNickname()));
		progressBar.setMax((int) maxPoints);

		float percentageFloat = actualPoints / maxPoints;
		progressBar.setProgress((int) actualPoints);

		levelProgressLabel.setText(String.format(getString(R.string.level_progress_label_format), totalPointsTemp));

		// Bracket 6 replaces the label, shows the raw point figure instead of a percentage, and
		// hides the bar.
		if (totalPointsTemp == 6) {

			levelProgressLabel.setText(getString(R.string.no_more_levels));
			levelProgressText.setText
					(String.format(getString(R.string.points), (int) rangeStart));

			progressBar.setMax(100);
			progressBar.setProgress(100);
			progressBar.setVisibility(View.INVISIBLE);
		}
		else {
			levelProgressText.setText(String.format("%.0f%%", percentageFloat * 100));
		}
	}

	/**
	 * Sends a block request for the email and interprets the reply code on the main thread. 3
	 * means the player is not registered; 1 or 2 means success, followed by a list reload; 4 means
	 * refusal because active games exist. Any other reply shows nothing.
	 */
	private void blockUser(final String opponentName, String email) {

		ServerRequests2.blockEmail(this,
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""),
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", ""),
				email, new ResponseListener() {

					@Override
					public void onResponse(ServerException ex) {

					}

					@Override
					public void onFailure(final String response) {

						// Checked before posting and again inside the runnable, because the
						// activity may finish between the two.
						if (isFinishing()) {
							return;
						}

						mainHandler.post(new Runnable() {

							@Override
							public void run() {

								if (isFinishing()) {
									return;
								}

								if (response.equals("3")) {

									AppUtils.showMessageDialog(GamesActivity.this, getString(R.string.no_such_player),
											String.format(getString(R.string.player_is_not_register), opponentName));
								}
								else if (response.equals("2") || response.equals("1")) {

									AppUtils.showMessageDialog(GamesActivity.this, getString(R.string.succeeded),
											String.format(
													getString(R.string.player_has_been_added_to_your_blocklist),
													opponentName));
									reloadGameList(true);
								}
								else if (response.equals("4")) {

									AppUtils.showMessageDialog(GamesActivity.this,
											getString(R.string.active_games_present),
											getString(R.string.you_cannot_block_active_games));
								}
							}
						});
					}
				});
	}

	/**
	 * Builds the ad-banner listener once and reuses it; initAds registers it with AdBannerManager
	 * and onDestroy detaches it. A loaded ad pauses and hides the promo banner. A closed or failed
	 * ad slides the ad container down and brings the promo banner back.
	 */
	private void createBannerListener() {

		if (bannerListener == null) {

			if (AppConstants.debugEnabled) { Log.d(TAG, "New WBGBannerListener"); }

			bannerListener = new BannerListener() {

				private boolean loaded = false;

				@Override
				public void onClosed() {

					if (AppConstants.debugEnabled) { Log.d(TAG, "WBGBannerListener.onClose"); }
					loaded = false;
					if (AppConstants.debugEnabled) { Log.d(TAG, "loadBanner onClose"); }
					hideBanner();
					resumeWbgBanner();
					// After a close, the manager's banners are reset and rebuilt from the
					// providers, ready for a new ad.
					AdBannerManager.getInstance().resetBanners();
					AdBannerManager.getInstance().buildBannersFromProviders(GamesActivity.this);
					mediaPlaying = false;
				}

				@Override
				public void onLoaded(AdBanner banner) {

					if (AppConstants.debugEnabled) { Log.d(TAG, "WBGBannerListener.onLoaded"); }
					loaded = true;

					try {
						pauseWbgBanner();
						mediaPlaying = false;
						// The ad is attached, shown, animated up and raised in this order so it
						// appears above the list. A failure at any step is logged in debug builds
						// and marks the ad as not loaded.
						banner.setAdViewToRoot(bannerLayout);
						bannerLayout.setVisibility(View.VISIBLE);
						bannerLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
								R.anim.banner_move_up));
						bannerLayout.bringToFront();
					}
					catch (Exception ex) {

						if (AppConstants.debugEnabled) { ex.printStackTrace(); }

						if (AppConstants.debugEnabled) {
							Log.d(TAG, "loadBanner onLoaded krash");
						}
						loaded = false;
					}
				}

				@Override
				public void onFailed(String message) {

					if (AppConstants.debugEnabled) { Log.d(TAG, "WBGBannerListener.onFailedLoad"); }
					mediaPlaying = false;
					hideBanner();
					resumeWbgBanner();
				}

				@Override
				public void onLeftApplication() {

					// Leaving the app for the ad marks media as playing, so onBackPressed consumes
					// one back press to refresh the promo banner.
					mediaPlaying = true;

					if (AppConstants.debugEnabled) { Log.d(TAG, "WBGBannerListener.onMediaStarted"); }
				}

				@Override
				public void onOpened() {

					if (AppConstants.debugEnabled) { Log.d(TAG, "WBGBannerListener.onLoading"); }
				}
			};
		}
	}

	/**
	 * Removes a finished game by id on the server and reloads the list once the reply arrives.
	 */
	private void deleteGame(int aEmailGameID) {

		ServerRequests.removeFinishedGame(GamesActivity.this,
				PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""),
				PreferenceManager.getDefaultSharedPreferences(this).getString("password", ""),
				String.valueOf(aEmailGameID), new ResponseListener() {

					@Override
					public void onResponse(ServerException ex) {

					}

					@Override
					public void onFailure(final String aListString) {

						mainHandler.post(new Runnable() {

							@Override
							public void run() {

								reloadGameList(true);
							}
						});
					}
				});
	}

	/**
	 * Sends a rematch invitation to the email. Reply 1 shows a toast, 4 shows a game-limit dialog,
	 * 2 shows an unknown-player dialog, and anything else shows nothing.
	 */
	private void inviteToGame(final String email) {

		ServerRequests.sendInvitation(GamesActivity.this,
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""),
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", ""),
				email, new ResponseListener() {

					@Override
					public void onResponse(ServerException ex) {

					}

					@Override
					public void onFailure(final String response) {

						mainHandler.post(new Runnable() {

							@Override
							public void run() {

								if (isFinishing()) {
									return;
								}

								if (response.equals("1")) {

									// Game invitation was sent
									AppUtils.showToast(getApplicationContext(), getString(R.string.game_invitation_was_sent));
								}
								else if (response.equals("4")) {

									// You cannot start anymore games
									AppUtils.showMessageDialog(GamesActivity.this, getString(R.string.invite), getString(
											R.string.you_cannot_start_anymore_games));
								}
								else if (response.equals("2")) {

									AppUtils.showMessageDialog(
											GamesActivity.this,"Unknown Player",
											"Could not find information about the other player.");
								}
							}
						});
					}
				});
	}

	/**
	 * Opens the statistics screen for any player, keyed by email with the nickname for display. It
	 * is used both for opponents and, from the header, for the signed-in player.
	 */
	private void openUserStats(String aSubtitleKey,String aSubtitle)
	{
		Intent aIntent = new Intent("com.ralnovio.seabattleworld.activity.USER_STATS");
		aIntent.putExtra("USER_EMAIL", aSubtitleKey);
		aIntent.putExtra("USER_NICKNAME", aSubtitle);
		startActivity(aIntent);
	}

	/**
	 * Returns false and finishes when either stored credential is empty. Otherwise it returns true
	 * at once, even while a revalidation request is still pending. Revalidation runs at most once
	 * per account_verification_min minutes, which defaults to 15.
	 */
	private boolean checkAppValidation()	{

		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("email", "").equals("")
			|| PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("password", "").equals("")) {
			finish();
			return false;
		}

		else {

			int minutetimeout = PreferenceManager.getDefaultSharedPreferences(this).getInt("account_verification_min", 15);
			long lastCheck = PreferenceManager.getDefaultSharedPreferences(this).getLong("last_account_verification", 0);

			if (DateUtils.isOlderThanMinutes(lastCheck, minutetimeout)) {

				SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

				if (AppConstants.debugEnabled) {
					Log.d(TAG, "checkAppValidation");
					Log.d(TAG, "account_verification_min: " + minutetimeout);
					Log.d(TAG, "last_account_verification: " + lastCheck);
				}

				SharedPreferences.Editor e = myPrefs.edit();
				// The check time is stored before the request is sent, so even a request that
				// never answers is not repeated until the interval has passed.
				e.putLong("last_account_verification", System.currentTimeMillis());
				e.commit();

				ServerRequests2.validateUser(this,
						PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("email", ""),
						PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("password", ""),
						new ResponseListener() {
							@Override
							public void onResponse(ServerException ex) {

							}

							@Override
							public void onFailure(final String response) {

								// mainHandler is set in onCreate; if it is missing, the activity
								// finishes instead of posting.
								if (mainHandler == null) {
									finish();
									return;
								}

								mainHandler.post(new Runnable() {

									@Override
									public void run() {

										String[] splitted = response.split("\\|");
										// A valid reply has the form "email|nickname". The email
										// is stored lower-cased with Locale.ROOT so the device
										// locale cannot change the letters, and a reply with any
										// other shape finishes the activity.
										if (splitted.length == 2) {
											SharedPreferences myPrefs = PreferenceManager.
													getDefaultSharedPreferences(getBaseContext());
											SharedPreferences.Editor e = myPrefs.edit();
											e.putString("email", splitted[0].toLowerCase(Locale.ROOT));
											e.putString("nickname", splitted[1]);
											e.commit();
										}
										else {
											finish();
										}
									}
								});
							}
						});
			}
		}
		return true;
	}

	/**
	 * Decides whether another active game may start, and shows a dialog and returns false when it
	 * may not. The limit starts at 20, becomes 50 with premiumApp, and becomes 100 if the email is
	 * unlimited or hundredgames is set; later checks win, so premium plus hundredgames gives 100.
	 * With 20 active games and no upgrades, 20 ≥ 20 blocks the request.
	 */
	private boolean checkGameLimit() {

		int maxGamesAtATime = 20;

		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("premiumApp", false))
			maxGamesAtATime = 50;

		if (AppUtils.isUnlimitedEmail(PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""))) {
			maxGamesAtATime = 100;
		}

		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("hundredgames", false)) {
			maxGamesAtATime = 100;
		}

		if (gameCount >= maxGamesAtATime) {

			StringBuilder str = new StringBuilder();
			str.append(String.format(getString(R.string.we_are_sorry), maxGamesAtATime));

			// The free-version note is added only when neither premiumApp nor hundredgames is set,
			// so an unlimited email on its own still gets it.
			if ((!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("premiumApp", false))
					&& (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("hundredgames", false))) {
				str.append(" ");
				str.append(getString(R.string._in_the_free_version));
			}

			AppUtils.showMessageDialog(GamesActivity.this, getString(R.string.sea_battle_world), str.toString());
			return false;
		}

		return true;
	}

	/**
	 * Creates the promo banner attached to its container but leaves the container invisible; the
	 * next resumeWbgBanner call shows it.
	 */
	private void createWbgBanner() {

		wbgBanner = new PromoBanner(this);
		wbgBanner.setAdViewToRoot(wbgBannerLayout);
		wbgBannerLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Fetches unread-message counts and the newest app version. Each reply row has a
	 * seven-character key, one skipped character and a payload; MESSAGE and VERSION keys are
	 * handled and others ignored. Any exception, including one from a row shorter than the key,
	 * stops processing of the remaining rows and is printed only in debug builds.
	 */
	private void fetchServerMessages() {

		ServerRequests2.getMessageCountAndAppVersion(this,
				PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""),
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false),
				new ResponseListener() {

					@Override
					public void onResponse(ServerException ex) {

					}

					@Override
					public void onFailure(final String aListString) {

						mainHandler.post(new Runnable() {

							@Override
							public void run() {

								try {
									String[] aRows = aListString.split("\\n");
									String response;
									String key;

									for (int i = 0; i < aRows.length; i++) {

										key = aRows[i].substring(0, 7);
										response = aRows[i].substring(8);

										if (key.equals("MESSAGE")) {

											// The MESSAGE payload has the form "email|count".
											// Counts are stored only when chat is enabled, and
											// createGameView shows the indicator for counts above
											// 0.
											String[] splitted2 = response.split("\\|");
											if (splitted2.length == 2) {
												String email = splitted2[0]; // Email
												int count = Integer.parseInt(splitted2[1]);
												if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
														getBoolean("chat", false)) {
													CounterStore.getInstance().setCount(email, count);
												}
											}

										}
										else if (key.equals("VERSION")) {


											String[] splitted = response.split("\\|");

											if (AppConstants.debugEnabled) { System.out.println("response: " + response); }

											// The VERSION payload must have two parts; the second
											// is compared numerically with the installed
											// versionName. For example, installed 2.1 against
											// remote 2.3 gives 2.1 < 2.3 and shows the update
											// dialog.
											if (splitted.length == 2) {
												PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),
														0);
												float app_version = Float.parseFloat(pInfo.versionName);

												float remote_highest_version = Float.parseFloat(splitted[1]);

												if (Float.compare(app_version, remote_highest_version) < 0) {

													AppUtils.showMessageDialog(GamesActivity.this,
															getString(R.string.you_need_to_download_an_update));
												}
											}
										}
									}
								}

								catch (StringIndexOutOfBoundsException ex) {

									if (AppConstants.debugEnabled) { ex.printStackTrace(); }
								}
								catch (Exception ex) {

									if (AppConstants.debugEnabled) { ex.printStackTrace(); }
								}
							}
						});
					}
				});
	}

	/**
	 * Slides the ad container down and makes it invisible when the animation ends. It is skipped
	 * for premium users, whose bannerLayout is never assigned.
	 */
	private void hideBanner() {

		if (!(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("premiumApp", false))) {

			Animation bannerOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.banner_move_down);

			bannerOut.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation arg0) {

					bannerLayout.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationStart(Animation arg0) {
				}
			});

			bannerLayout.startAnimation(bannerOut);
		}
	}

	/**
	 * Sets up ads for non-premium users behind a loading dialog. It shows or creates the promo
	 * banner, initialises MobileAds, starts location updates, registers the banner listener and
	 * builds the banners. The dialog is dismissed on both success and failure, and a failure also
	 * calls AppUtils.showInitError.
	 */
	private void initAds() {

		ProgressDialog dialog = new ProgressDialog(this);

		try {
			dialog.setMessage(getString(R.string.loading));
			dialog.show();
		}
		catch (Exception ex) {

			if (AppConstants.debugEnabled) { ex.printStackTrace(); }
		}

		// On the first call wbgBanner is null, so this only creates the hidden promo banner; the
		// later call from onResume shows it.
		resumeWbgBanner();

		try {
			MobileAds.initialize(this, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) { }
			});

			LocationUtils.getInstance().startLocationUpdates(this, 0);

			// The listener is created before it is handed to the manager and before banners are
			// built, so load callbacks have a target.
			createBannerListener();
			AdBannerManager.getInstance().setListener(bannerListener);
			AdBannerManager.getInstance().buildBannersFromProviders(this);

			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			catch (Exception ex) {

				if (AppConstants.debugEnabled) { ex.printStackTrace(); }
			}
		}
		catch (Exception ex) {

			if (AppConstants.debugEnabled) { ex.printStackTrace(); }

			try {

				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			catch (Exception _ex) {

				if (AppConstants.debugEnabled) { _ex.printStackTrace(); }
			}

			AppUtils.showInitError(this);
		}
	}

	/**
	 * Pauses and hides the promo banner; it does nothing before the banner exists.
	 */
	private void pauseWbgBanner() {
		if (wbgBanner != null) {

			if (AppConstants.debugEnabled) { Log.d(TAG, "Pause wbgBanner"); }
			wbgBanner.pause();
			wbgBannerLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Plays sound 1 once when the sound preference is on, recreating the player if onDestroy has
	 * cleared it. Errors, including OutOfMemoryError, are swallowed so a sound problem does not
	 * interrupt the list refresh that calls this.
	 */
	private void playSound() {

		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sound", false)) {
			try {
				if (soundPlayer == null) {
					soundPlayer = new SoundPlayer();
					soundPlayer.init(getBaseContext());
					soundPlayer.loadSound(1, R.raw.elevator);
				}
				soundPlayer.playOnce(1);
			}
			catch (OutOfMemoryError ex) {
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * Resumes and slides in an existing promo banner, or creates a hidden one if none exists yet.
	 * From a fresh start it therefore takes two calls to show the banner.
	 */
	private void resumeWbgBanner() {
		if (wbgBanner != null) {

			if (AppConstants.debugEnabled) { Log.d(TAG, "Resume wbgBanner"); }
			wbgBanner.resume();
			wbgBannerLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.banner_move_up));
			wbgBannerLayout.setVisibility(View.VISIBLE);
		}
		else {
			createWbgBanner();
		}
	}

	/**
	 * Downloads the game configuration when the latestConfigurationDownload stamp is older than
	 * config_refresh_min minutes, which defaults to 60. A request exception finishes the activity.
	 * When a reply arrives it is parsed first; then a blocked flag sends the user back to login,
	 * and otherwise the installed version is checked against banned_version_list.
	 */
	private void fetchConfiguration() {

		int configTimeout = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
				getInt("config_refresh_min", 60);

		long configTimeStamp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
				getLong("latestConfigurationDownload", 0);

		if (DateUtils.isOlderThanMinutes(configTimeStamp, configTimeout)) {

			ServerRequests2.loadGameConfiguration(
					this,
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
							getString("email", ""),
					new ResponseListener() {

						@Override
						public void onResponse(ServerException ex) {
							finish();
						}

						@Override
						public void onFailure(final String response) {

							if (mainHandler == null) {
								finish();
								return;
							}

							mainHandler.post(new Runnable() {

								@Override
								public void run() {

									if (isFinishing()) {
										return;
									}

									GameConfigParser.parseConfiguration(getApplicationContext(), response);

									SharedPreferences myPrefs = PreferenceManager.
											getDefaultSharedPreferences(getApplicationContext());

									SharedPreferences.Editor e = myPrefs.edit();

									// e.clear wipes every stored preference, including the
									// credentials, before the login screen starts.
									if (myPrefs.getBoolean("blocked", false)) {
										e.clear();
										e.commit();
										startActivity(new Intent("com.ralnovio.seabattleworld.activity.LOGIN"));
										GamesActivity.this.finish();
										return;
									}

									else {

										e.putBoolean("is_banned_version", false);
										// The banned list is pipe-separated and empty parts are
										// skipped. An exact match sets is_banned_version; for
										// example, installed 3.2 against "3.1|3.2".
										String[] s = myPrefs.getString("banned_version_list", "").split("\\|");

										if (s.length > 0) {

											try {
												PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),
														0);
												float app_version = Float.parseFloat(pInfo.versionName);

												for (String _s : s) {

													if (_s.equals(""))
														continue;

													float banned = Float.parseFloat(_s);

													if (Float.compare(app_version, banned) == 0) {

														e.putBoolean("is_banned_version", true);
														break;
													}
												}
											}
											catch (PackageManager.NameNotFoundException ex) {

												if (AppConstants.debugEnabled) { ex.printStackTrace(); }
												AppUtils.showMessageDialog(
														GamesActivity.this,
														getString(R.string.sea_battle_world),
														"An error have " + "occurded while loading data. Please try later.");
												// Returning here skips the commit below, so the
												// reset of is_banned_version is not saved.
												return;
											}
										}

										e.commit();

										// Read back after the commit so the dialog reflects the
										// stored result.
										if (myPrefs.getBoolean("is_banned_version", false)) {
											AppUtils.showMessageDialog(GamesActivity.this,
													getString(R.string.you_need_to_download_an_update));
										}
									}
								}
							});
						}
					});
		}
	}

	/**
	 * Replaces any running timer with a new one that fires immediately and then every 20 seconds.
	 * Each tick hops to the handler created here on the calling thread, normally the main thread
	 * from onResume or onRefresh. Non-premium users refetch only when the last list is more than 5
	 * seconds old and otherwise redraw the cached gameList file. Premium users fetch
	 * configuration, messages and the list on every tick.
	 */
	private void startGameListTimer() {

		// The old task and timer are cancelled first so two timers never reload in parallel.
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}

		if (timer != null) {
			timer.cancel();
			timer.purge();
		}

		timer = null;
		timer = new Timer();
		// Created on the calling thread, because TimerTask.run executes on the timer's own thread
		// and must not touch views.
		final Handler handler = new Handler();

		timerTask = new TimerTask() {

			@Override
			public void run() {

				if (paused) {
					return;
				}

				handler.post(new Runnable() {

					@Override
					public void run() {

						try {

							if (paused) {
								return;
							}

							// A finishing activity cancels its own task so later ticks stop.
							if (isFinishing()) {
								timerTask.cancel();
								return;
							}

							if (!(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
									getBoolean("premiumApp", false))) {

								long lastReload = PreferenceManager.
										getDefaultSharedPreferences(getApplicationContext()).
											getLong("gameupdate_time", 0);

								if (DateUtils.isOlderThanSeconds(lastReload, 5)) {

									if (AppConstants.debugEnabled) { System.out.println("Load new gamelist."); }
									fetchServerMessages();
									reloadGameList(firstLoad);
								}
								else {

									// Get from file instead
									if (AppConstants.debugEnabled) {
										System.out.println("Reuse old gamelist.");
									}

									new FileStore();
									String gameList = FileStore.readFile(getApplicationContext(), "gameList");
									String[] aRows;

									if (gameList != null) {

										aRows = gameList.split("\\n");
										if (aRows.length > 0) {
											showGameLists(aRows);
										}
									}
									else {

										if (AppConstants.debugEnabled) {
											System.out.println("Did not have any old list.");
										}
										// Without a cached file there is nothing to redraw, so
										// this falls back to a full fetch that includes
										// configuration.
										fetchConfiguration();
										fetchServerMessages();
										reloadGameList(firstLoad);
									}
								}
							}
							else {
								fetchConfiguration();
								fetchServerMessages();
								reloadGameList(firstLoad);
							}

							// Cleared after the first handled tick, so only that tick passes true
							// to reloadGameList.
							firstLoad = false;
						}
						catch (Exception ex) {
						}
					}
				});
			}
		};

		// A delay of 0 starts the first load at once; the period is 20 × 1000 ms.
		timer.scheduleAtFixedRate(timerTask, 0, 20 * 1000);
	}

	/**
	 * Inflates a random-request row with the same avatar sizing as createGameView. The row has no
	 * tag, so refreshPlayerImages skips it.
	 */
	private View createRandomGameView() {

		View v = inflater.inflate(R.layout.request_randomgame_layout, null);

		ImageView playerImage = (ImageView) v.findViewById(R.id.playerimage);
		ViewGroup.LayoutParams params = playerImage.getLayoutParams();
		DisplayMetrics metrics = MenuViewFactory.getDisplayMetrics(this);
		double magnifier = AppUtils.isLargeScreen(getApplicationContext()) ? 1.2 :
							AppUtils.isMediumScreen(getApplicationContext()) ? 1.1 : 1.0;
		params.height = (int) (60 * metrics.density * magnifier);
		params.width = (int) (60 * metrics.density * magnifier);
		playerImage.setLayoutParams(params);
		return v;
	}

	/**
	 * Pull-to-refresh handler. Restarting the timer triggers an immediate load, but only when the
	 * last pull-triggered restart is more than 10 seconds old, as tracked in
	 * lasttime_gamelist_updated. Either way, the spinner and refresh text are cleared after 3000
	 * ms, not when the load finishes.
	 */
	@Override
	public void onRefresh() {

		long lastUpdate = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
				getLong("lasttime_gamelist_updated", 0);

		refreshTextView.setVisibility(View.VISIBLE);

		if (DateUtils.isOlderThanSeconds(lastUpdate, 10)) {

			startGameListTimer();

			SharedPreferences.Editor e = PreferenceManager.
					getDefaultSharedPreferences(getApplicationContext()).edit();

			e.putLong("lasttime_gamelist_updated", System.currentTimeMillis());
			e.commit();
		}

		(new Handler()).postDelayed(new Runnable() {

			@Override
			public void run() {

				if (isFinishing()) {
					return;
				}

				refreshLayout.setRefreshing(false);
				refreshTextView.setVisibility(View.GONE);
			}
		}, 3000);
	}

	/**
	 * While an ad has taken the user out of the app, a back press refreshes the promo banner and
	 * clears the flag instead of leaving. The next back press hides the ad container and closes
	 * the screen normally.
	 */
	@Override
	public void onBackPressed() {

		if (mediaPlaying) {

			if (wbgBanner != null) {
				wbgBanner.refresh();
			}

			mediaPlaying = false;
		}
		else {

			hideBanner();
			super.onBackPressed();
		}


	}

	/**
	 * Runs the chosen context-menu action on the entry recorded by the row-menu listeners.
	 * Entry-based actions need selectedGame to be non-null, and id-based actions need
	 * selectedGameId above 0. Each action clears its selection after use, and unknown items return
	 * false so the platform can pass them on.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.pair_statistics:

				if (selectedGame != null) {

					// Pair statistics require the pair_statistics preference; without it, a dialog
					// offers to open the store with the matching purchase item.
					if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).
							getBoolean("pair_statistics", false)) {

						Intent i = new Intent("com.ralnovio.seabattleworld.activity.PAIR_STATISTICS");
						i.putExtra("USER_EMAIL", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
								getString("email", ""));
						i.putExtra("USER_NICKNAME", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
								getString("nickname", ""));
						i.putExtra("opponentEmail", selectedGame.getSubtitleKey());
						i.putExtra("opponentName", selectedGame.getSubtitle());
						startActivity(i);
					}
					else {

						AlertDialog.Builder builder = new AlertDialog.Builder(GamesActivity.this);
						builder.setIcon(R.mipmap.ic_launcher);
						builder.setTitle(getString(R.string.pair_statistics));
						builder.setMessage(getString(R.string.to_enable_this_feature_must_purchase));
						builder.setNegativeButton(R.string.cancel, null);
						builder.setPositiveButton(
								getString(R.string.visit_store),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										Intent i = new Intent("com.ralnovio.seabattleworld.activity.MAINSTORE");
										i.putExtra("FROM_ACTIVITY", "GamesActivity");
										i.putExtra("purchaseitem", "com.ralnovio.seabattleworld.android.pairstats");
										startActivity(i);
									}
								}
						);

						builder.show();
					}

					selectedGame = null;
				}

				break;

			case R.id.user_achievements:

				if (selectedGame != null) {

					openUserStats(selectedGame.getSubtitleKey(), selectedGame.getSubtitle());
					selectedGame = null;
				}

				break;

			case R.id.delete_game:

				// Ids are reset to -1 after use, so repeating a selection without a new long-press
				// is ignored.
				if (selectedGameId > 0) {

					deleteGame(selectedGameId);
					selectedGameId = -1;
				}

				break;

			case R.id.invite_to_rematch:

				if (selectedGame != null) {

					inviteToGame(selectedGame.getSubtitleKey());
					selectedGame = null;
				}

				break;

			case R.id.accept_game_invitation:

				if (selectedGameId > 0) {

					acceptInvitation(selectedGameId);
					selectedGameId = -1;
				}

				break;

			case R.id.reject_game_invitation:

				if (selectedGameId > 0) {

					rejectInvitation(selectedGameId);
					selectedGameId = -1;
				}

				break;

			case R.id.add_friend:

				if (selectedGame != null) {

					addFriend(selectedGame.getSubtitleKey());
					selectedGame = null;
				}

				break;

			case R.id.block_user:

				if (selectedGame != null) {

					confirmBlockUser(selectedGame.getSubtitle(), selectedGame.getSubtitleKey());
					selectedGame = null;
				}

				break;

			default:
				return false;
		}

		return true;
	}

	/**
	 * Binds the views and listeners, creates the main-thread handlers first because later
	 * callbacks post to them, and sets up ads only for non-premium users. No data loads here;
	 * onResume starts the timer that fetches the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (AppConstants.debugEnabled) { System.out.println("onCreate"); }

		mainHandler = new Handler(Looper.getMainLooper());
		updateHandler = new Handler(Looper.getMainLooper());
		setContentView(R.layout.games);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		refreshLayout.setOnRefreshListener(this);
		refreshTextView = (TextView) findViewById(R.id.refreshTextView);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		userStatBg = (ImageView) findViewById(R.id.userStatbg);

		userStatBg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				hideBanner();
				openUserStats(
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""),
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
								getString("nickname", "")
				);
			}
		});

		statisticsIcon = (ImageView) findViewById(R.id.statistics);
		statisticsIcon.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(),
						"table_more_arrow"));

		// The statistics arrow is sized to 20 dp, for example 40 px at density 2.0.
		MenuViewFactory.setRelativeImageViewSize(statisticsIcon,
				(int) (20 * MenuViewFactory.getDisplayMetrics(this).density),
				(int) (20 * MenuViewFactory.getDisplayMetrics(this).density));

		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.attach(this);

		newGameButton = (BackButton) findViewById(R.id.newgame);

		// New games are gated by checkGameLimit, which uses gameCount from the last list shown.
		newGameButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!checkGameLimit()) {
					return;
				}

				hideBanner();
				startActivity(new Intent("com.ralnovio.seabattleworld.activity.NEW_GAME"));
			}
		});

		messageCounter = (ImageView) findViewById(R.id.messageCounter);
		currentTitle = (TextView) findViewById(R.id.current_title);
		levelProgressLabel = (TextView) findViewById(R.id.level_progress_label);
		levelProgressText = (TextView) findViewById(R.id.level_progress);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		startNewGameText = (TextView) findViewById(R.id.start_new_game);
		startNewGameText.setVisibility(View.GONE);

		gameInvitationsHeader = (TextView) findViewById(R.id.gameInvitationsHeader);
		yourTurnHeader = (TextView) findViewById(R.id.yourTurnHeader);

		gameInvitationLayout = (LinearLayout) findViewById(R.id.gameInvitation);
		yourTurnLayout = (LinearLayout) findViewById(R.id.gameYourTurn);
		theirTurnLayout = (LinearLayout) findViewById(R.id.gameTheirTurn);
		finishedLayout = (LinearLayout) findViewById(R.id.gameFinished);
        requestedRandomLayout = (LinearLayout) findViewById(R.id.gameRequestedRandom);
		sentInvitationLayout = (LinearLayout) findViewById(R.id.gameMySentInvitation);
		theirTurnHeader = (TextView) findViewById(R.id.theirTurnHeader);
		finishedGamesHeader = (TextView) findViewById(R.id.finishedGamesHeader);
		sentInvitationHeader = (TextView) findViewById(R.id.mySentInvitationHeader);
		requestedRandomHeader = (TextView) findViewById(R.id.requestedRandomHeader);
		avatarLoader = new ProfilePictureLoader(this, avatarListener);

		final ScrollView scrolllist = (ScrollView) findViewById(R.id.scrolllist);
		// Posted so the scroll runs after the first layout pass, when the content height is known.
		scrolllist.post(new Runnable() {
			@Override
			public void run() {
				scrolllist.fullScroll(View.FOCUS_DOWN);
			}
		});

		// Banner containers are looked up only for non-premium users and stay null otherwise.
		if (!(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("premiumApp", false))) {

			bannerLayout = (FrameLayout) findViewById(R.id.banner);
			wbgBannerLayout = (FrameLayout) findViewById(R.id.wbgbanner);
			initAds();
		}

		// The sound is preloaded here; playSound creates a new player only if this one has been
		// cleared.
		soundPlayer = new SoundPlayer();
		soundPlayer.init(getBaseContext());
		soundPlayer.loadSound(1, R.raw.elevator);

		firstLoad = true;
	}

	/**
	 * Releases ad resources, stops the timer, clears the shared bitmap and drawable caches,
	 * unbinds drawables from the view tree and drops view and list references. showGameLists
	 * recreates the lists and refreshPlayerImages skips null layouts if either runs after this.
	 */
	@Override
	protected void onDestroy() {

		if (bannerLayout != null) {
			// The shared manager's listener is detached before the container is emptied, so the
			// manager no longer refers to this activity.
			AdBannerManager.getInstance().setListener(null);
			bannerLayout.removeAllViews();
			bannerLayout = null;
		}

		if (wbgBannerLayout != null) {
			wbgBannerLayout.removeAllViews();
		}

		if (wbgBanner != null) {
			wbgBanner.destroy();
			wbgBanner = null;
		}

		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}

		if (AppConstants.debugEnabled) { System.out.println("onDestroy"); }

		// Both caches are reached through getInstance, so clearing them affects every user of
		// those shared instances.
		BitmapCache.getInstance().clearCache();
		DrawableCache.getInstance().clearCache();

		AppUtils.unbindDrawables(findViewById(R.id.root));

		finishedLayout.removeAllViews();
		finishedLayout = null;

		gameInvitationLayout.removeAllViews();
		gameInvitationLayout = null;

		theirTurnLayout.removeAllViews();
		theirTurnLayout = null;

		yourTurnLayout.removeAllViews();
		yourTurnLayout = null;

		theirTurnGames = null;
		yourTurnGames = null;
		finishedGames = null;
		invitations = null;
		randomRequests = null;
		sentInvitations = null;

		backButton = null;
		newGameButton = null;
		statisticsIcon = null;
		startNewGameText = null;
		gameInvitationsHeader = null;
		yourTurnHeader = null;
		theirTurnHeader = null;
		finishedGamesHeader = null;
		requestedRandomHeader = null;
		sentInvitationHeader = null;
		currentTitle = null;
		levelProgressLabel = null;
		levelProgressText = null;
		progressBar = null;
		gameInvitationLayout = null;
		yourTurnLayout = null;
		theirTurnLayout = null;
		finishedLayout = null;
		messageCounter = null;
		soundPlayer = null;
		refreshLayout = null;
		refreshTextView = null;

		super.onDestroy();
	}

	/**
	 * Marks the screen as paused and stops the timer so no reload runs in the background; the
	 * promo banner is paused as well.
	 */
	@Override
	public void onPause() {

		paused = true;

		if (wbgBanner != null) {
			wbgBanner.pause();
		}

		Log.d(TAG, "onPause");

		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}

		if (timer != null) {
			timer.cancel();
			timer.purge();
		}

		timer = null;
		super.onPause();
	}

	/**
	 * Permission results are forwarded to AdSpace only for non-premium users, matching where ads
	 * are set up.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if (!(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
				getBoolean("premiumApp", false))) {
			AdSpace.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Clears paused and revalidates the account. If the account is still valid and the activity is
	 * not finishing, it shows the promo banner, requests an ad banner and restarts the list timer.
	 * A failed validation has already called finish, so the window is only hidden.
	 */
	@Override
	public void onResume() {

		paused = false;
		Log.d(TAG, "onResume");

		if (!checkAppValidation()) {

			setVisible(false);
		}
		else {

			if (!this.isFinishing()) {

				if (!(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
						getBoolean("premiumApp", false))) {

					resumeWbgBanner();
					AdBannerManager.getInstance().loadBanner(this);
				}

				startGameListTimer();
			}
		}

		paused = false;
		super.onResume();
	}

	/**
	 * Keeps the timer's paused check true while the activity is stopped; onResume clears it.
	 */
	@Override
	public void onStop() {
		super.onStop();
		paused = true;
	}
}
