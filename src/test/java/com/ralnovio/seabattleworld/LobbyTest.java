/*
 * Tests the game lobby screen (GamesActivity) under Robolectric, with TestEnv as a rule that
 * supplies env.server, sign-in, preferences and activity starting. Each test first builds server
 * state through the ServerClient singleton: it registers users with users(), sends invitations
 * with invite(), and accepts or resigns games. It then signs in one player, starts the lobby, and
 * checks the lists it renders, the dialogs it raises and the intents it starts. The helpers read
 * rows by their player line, answer invitation dialogs and pick long-press menu items. Each UI
 * action is followed by TestEnv.settle() before the asserts read the screen.
 */
package com.ralnovio.seabattleworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.seabattleworld.activity.GamesActivity;
import com.ralnovio.seabattleworld.network.ServerClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import gameserver.GameServer;

/** The game lobby (GamesActivity) against the stand-in, with several accounts. */
@RunWith(AppTestRunner.class)
public class LobbyTest {
	@Rule
	public TestEnv env = new TestEnv();

	/**
	 * The shared client singleton. The tests call it with other players' credentials, so they
	 * build server state before the lobby opens without going through the UI.
	 */
	private final ServerClient sc = ServerClient.getInstance();

	@Test
	public void acceptedInvitationShowsInBothPlayersLists() throws Exception {
		users("alice", "bob", "carol", "dave");
		invite("dave", "bob");
		// Dave's invitation is the first one created on the fresh server, so its id is "1".
		// Accepting it as Bob gives Bob an active game with Dave.
		sc.acceptInvitation("bob@example.com", "bob1", "1", false);
		invite("alice", "bob");
		invite("carol", "bob");
		invite("bob", "dave");
		invite("alice", "carol");
		env.signIn("bob@example.com", "Bob", "bob1");
		GamesActivity games = env.start(GamesActivity.class, "GAMES");
		// Of the pending invitations, Bob received the ones from Alice and Carol and sent the one
		// to Dave. Alice's invitation to Carol is not his and must not show.
		assertEquals("Game invitations (2)", text(games, R.id.gameInvitationsHeader));
		assertEquals("[Invitation from Alice, Invitation from Carol]", rows(games, R.id.gameInvitation).toString());
		assertEquals("[Invitation to Dave]", rows(games, R.id.gameMySentInvitation).toString());
		assertEquals("1. Beginner", text(games, R.id.current_title));

		// Option 0 accepts Alice's invitation and option 1 rejects Carol's. The invitation list
		// empties, and the two active games, with Alice and Dave, wait on the opponent.
		answer(games, "Invitation from Alice", 0);
		answer(games, "Invitation from Carol", 1);
		assertEquals(View.GONE, games.findViewById(R.id.gameInvitation).getVisibility());
		assertEquals("Their turn (2)", text(games, R.id.theirTurnHeader));
		assertEquals("[Game with Alice, Game with Dave]", rows(games, R.id.gameTheirTurn).toString());
		// Only Bob's invitation to Dave and Alice's to Carol remain on the server. Both answered
		// invitations are removed.
		assertEquals(2, env.server.invitations.size());

		// Tapping a game row opens the game screen with the server's game id, which bobsGameWith
		// looks up from the two players.
		row(games, R.id.gameTheirTurn, "Game with Alice").performClick();
		Intent open = shadowOf(env.app).getNextStartedActivity();
		assertEquals(TestEnv.ACTION + "SEABATTLEGAME", open.getAction());
		assertEquals(bobsGameWith("alice"), open.getIntExtra("gameID", 0));
		games.findViewById(R.id.newgame).performClick();
		assertEquals("NEW_GAME", env.nextAction());
		// The profile area opens the statistics screen for the signed-in player's own email.
		games.findViewById(R.id.userStatbg).performClick();
		assertEquals("bob@example.com", shadowOf(env.app).getNextStartedActivity().getStringExtra("USER_EMAIL"));

		// another sign-in on this device, later than the 5 s for which the lobby reuses its last list
		env.signIn("alice@example.com", "Alice", "alice1");
		// Dropping the stored fetch time makes this lobby load Alice's games instead of the list
		// just fetched for Bob.
		env.prefs().edit().remove("gameupdate_time").commit();
		games = env.start(GamesActivity.class, "GAMES");
		assertEquals("[Game with Bob]", rows(games, R.id.gameYourTurn).toString());
		// From Alice's side the same game is her turn. No fleet has been saved yet, so its status
		// line asks her to place hers.
		assertEquals("Place your fleet", ((TextView) row(games, R.id.gameYourTurn, "Game with Bob").findViewById(R.id.game_status)).getText());
		assertEquals("[Invitation to Carol]", rows(games, R.id.gameMySentInvitation).toString());
	}

	@Test
	public void atTheGameLimitNoGameStartsButTheInviterCanBeBlocked() throws Exception {
		// Twenty invite-and-accept rounds give Bob exactly 20 active games with Dave.
		users("bob", "carol", "dave");
		for (int i = 0; i < 20; i++) {
			invite("dave", "bob");
			// Each round has only the invitation just sent pending, because accepted invitations
			// leave the map, so the first key is its id.
			sc.acceptInvitation("bob@example.com", "bob1", String.valueOf(env.server.invitations.keySet().iterator().next()), false);
		}
		// Carol's invitation stays pending so it can be answered at the limit.
		invite("carol", "bob");
		env.signIn("bob@example.com", "Bob", "bob1");
		GamesActivity games = env.start(GamesActivity.class, "GAMES");
		assertEquals("Their turn (20)", text(games, R.id.theirTurnHeader));
		String sorry = "We are sorry, you can only have 20 active games at a time in the free version.";

		// At the limit, both starting a new game and accepting an invitation show the same
		// refusal. Neither starts a screen or creates a game.
		games.findViewById(R.id.newgame).performClick();
		assertEquals(sorry, message());
		assertNull(env.nextAction());
		answer(games, "Invitation from Carol", 0);
		assertEquals(sorry, message());
		assertEquals(20, env.server.games.size());

		// Option 3 opens Carol's profile and keeps the invitation. Option 2 asks to block her;
		// confirming blocks her and deletes her pending invitation.
		answer(games, "Invitation from Carol", 3);
		assertEquals("carol@example.com", shadowOf(env.app).getNextStartedActivity().getStringExtra("USER_EMAIL"));
		answer(games, "Invitation from Carol", 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.settle();
		assertEquals("Carol has been added to your block list.", message());
		assertTrue(env.server.invitations.isEmpty());
		assertEquals(View.GONE, games.findViewById(R.id.gameInvitation).getVisibility());
	}

	@Test
	public void longPressMenusActOnTheOpponent() throws Exception {
		// Invitation ids double as game ids here: accepting "1" gives the game with Alice, and "2"
		// and "3" give two games with Carol.
		users("alice", "bob", "carol");
		invite("alice", "bob");
		sc.acceptInvitation("bob@example.com", "bob1", "1", false);
		invite("carol", "bob");
		sc.acceptInvitation("bob@example.com", "bob1", "2", false);
		invite("carol", "bob");
		sc.acceptInvitation("bob@example.com", "bob1", "3", false);
		// Carol resigns game 2 and Bob resigns game 3. Both Carol games finish, and only the Alice
		// game stays active.
		sc.resignGame("carol@example.com", "carol1", 2, "Carol", 3, "Bob", 2, false);
		sc.resignGame("bob@example.com", "bob1", 3, "Carol", 3, "Bob", 2, false);
		env.signIn("bob@example.com", "Bob", "bob1");
		GamesActivity games = env.start(GamesActivity.class, "GAMES");
		assertEquals("Finished games (2)", text(games, R.id.finishedGamesHeader));
		View finished = games.findViewById(R.id.gameFinished);

		// Both finished rows have Carol as the opponent, so the first row serves every menu
		// action. After the rematch, the only invitation on the server is the one to Carol,
		// because all earlier ones were accepted.
		menu(((LinearLayout) finished).getChildAt(0), "Invite to rematch");
		assertEquals("The game invitation was sent.", ShadowToast.getTextOfLatestToast());
		assertEquals(env.server.user("carol@example.com").id, env.server.invitations.values().iterator().next().to);
		menu(((LinearLayout) finished).getChildAt(0), "Add to friends list");
		assertTrue(env.server.user("bob@example.com").friends.contains(env.server.user("carol@example.com").id));
		menu(((LinearLayout) finished).getChildAt(0), "View achievements");
		assertEquals("carol@example.com", shadowOf(env.app).getNextStartedActivity().getStringExtra("USER_EMAIL"));
		// Pair statistics is a paid feature. The dialog's positive button opens the store with
		// that item's id.
		menu(((LinearLayout) finished).getChildAt(0), "Pair statistics");
		assertEquals("To enable this feature you must buy it in the store.", message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.settle();
		Intent store = shadowOf(env.app).getNextStartedActivity();
		assertEquals(TestEnv.ACTION + "MAINSTORE", store.getAction());
		assertEquals("com.ralnovio.seabattleworld.android.pairstats", store.getStringExtra("purchaseitem"));
		menu(((LinearLayout) finished).getChildAt(0), "Delete game");
		assertEquals("Finished games (1)", text(games, R.id.finishedGamesHeader));

		// Blocking Alice is refused after confirmation because Bob still has an active game with
		// her, and his block list stays empty.
		menu(row(games, R.id.gameTheirTurn, "Game with Alice"), "Block user");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.settle();
		assertEquals("You cannot block a player you have active games with.", message());
		assertTrue(env.server.user("bob@example.com").blockedUsers.isEmpty());
	}

	@Test
	public void pullToRefreshShowsWhatChangedOnTheServer() throws Exception {
		users("alice", "bob", "carol");
		invite("alice", "bob");
		sc.acceptInvitation("bob@example.com", "bob1", "1", false);
		env.signIn("bob@example.com", "Bob", "bob1");
		// Server and local chat settings are set before the lobby starts. With no messages yet,
		// Alice's row shows no message marker.
		sc.setChatEnabled("bob@example.com", "1", false);
		env.prefs().edit().putBoolean("chat", true).putBoolean("chat_check", true).commit();
		GamesActivity games = env.start(GamesActivity.class, "GAMES");
		assertEquals(View.GONE, games.findViewById(R.id.gameInvitation).getVisibility());
		View alice = row(games, R.id.gameTheirTurn, "Game with Alice");
		assertEquals(View.GONE, alice.findViewById(R.id.message).getVisibility());

		// These server changes happen after the lobby has shown its list, so they appear only if
		// the refresh fetches again.
		invite("carol", "bob");
		invite("alice", "bob");
		sc.setOpenForRandomGame("bob@example.com", "bob1", false);
		assertEquals("1", sc.sendMessage("alice@example.com", "2", "bob@example.com", "hello", false));
		Thread.sleep(5000); // the lobby reuses a list younger than 5 s
		games.onRefresh();
		TestEnv.settle();
		// After the refresh the lobby shows both new invitations, the random game request, a
		// counted message for Alice and the message marker on her row.
		assertEquals("[Invitation from Alice, Invitation from Carol]", rows(games, R.id.gameInvitation).toString());
		assertEquals("Requested random games (1)", text(games, R.id.requestedRandomHeader));
		assertEquals(1, CounterStore.getInstance().getCount("alice@example.com"));
		alice = row(games, R.id.gameTheirTurn, "Game with Alice");
		assertEquals(View.VISIBLE, alice.findViewById(R.id.message).getVisibility());
	}

	private void users(String... names) throws Exception {
		for (String n : names)
			env.register(n + "@example.com", Character.toUpperCase(n.charAt(0)) + n.substring(1), n + "1");
	}

	private void invite(String from, String to) throws Exception {
		// Builds both addresses and the sender's password from the users() pattern, and requires
		// the success reply "1".
		assertEquals("1", sc.sendInvitationWithLimit(from + "@example.com", from + "1", to + "@example.com", false));
	}

	/**
	 * Returns the id of a game in which both Bob and the named player have a player number above
	 * zero, or 0 when there is no such game.
	 */
	private int bobsGameWith(String name) {
		int bob = env.server.user("bob@example.com").id, other = env.server.user(name + "@example.com").id;
		for (GameServer.Game g : env.server.games.values())
			if (g.playerNo(bob) > 0 && g.playerNo(other) > 0)
				return g.id;
		return 0;
	}

	private static String text(GamesActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The message of the latest dialog that is not a progress dialog. */
	private static String message() {
		List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks the shown dialogs newest first and skips progress dialogs, so a spinner shown
		// after an alert does not hide its message. Returns null when there is none.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof android.app.ProgressDialog))
				return shadowOf((AlertDialog) shown.get(i)).getMessage().toString();
		return null;
	}

	/** The player lines of a game list, sorted. */
	private static List<String> rows(GamesActivity a, int listId) {
		LinearLayout list = (LinearLayout) a.findViewById(listId);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.game_with_player)).getText().toString());
		// Sorting makes the comparison independent of the order in which the lobby lays out its
		// rows.
		Collections.sort(rows);
		return rows;
	}

	private static View row(GamesActivity a, int listId, String player) {
		LinearLayout list = (LinearLayout) a.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.game_with_player)).getText().toString().equals(player))
				return list.getChildAt(i);
		throw new AssertionError("no row " + player);
	}

	/** Taps an invitation and answers with the option at index (accept, reject, block, profile). */
	private static void answer(GamesActivity a, String player, int option) {
		row(a, R.id.gameInvitation, player).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The item must be selected before the positive button is pressed, because the button acts
		// on the selection.
		shadowOf(d.getListView()).performItemClick(option);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.settle();
	}

	/** Long-presses a row and picks the context menu item with this title. */
	private static void menu(View row, String item) {
		// The long click must report that it was handled. The newest dialog is then taken as the
		// menu, and its items are matched by title.
		assertTrue(row.performLongClick());
		TestEnv.settle();
		AlertDialog m = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < m.getListView().getAdapter().getCount(); i++)
			if (m.getListView().getAdapter().getItem(i).toString().equals(item)) {
				shadowOf(m.getListView()).performItemClick(i);
				TestEnv.settle();
				return;
			}
		throw new AssertionError("no menu item " + item);
	}
}
