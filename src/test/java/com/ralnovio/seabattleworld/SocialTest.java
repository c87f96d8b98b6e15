/*
 * Robolectric tests that drive the new-game screen and the player list screens against the
 * in-process game server held by TestEnv. Each test seeds server state through the helpers and
 * direct ServerClient calls, signs in one player and launches an activity from an action intent
 * with an optional FROM_ACTIVITY extra. It then clicks rows and dialog buttons, and calls
 * TestEnv.settle() after each request so background work and main-thread callbacks finish. Finally
 * it checks dialog messages, toasts, started intents and the server's games, invitations, friends
 * and achievements.
 */
package com.ralnovio.seabattleworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.seabattleworld.activity.BlockedUsersActivity;
import com.ralnovio.seabattleworld.activity.FindPlayerActivity;
import com.ralnovio.seabattleworld.activity.FriendsActivity;
import com.ralnovio.seabattleworld.activity.NewGameActivity;
import com.ralnovio.seabattleworld.activity.PreviousOpponentsActivity;
import com.ralnovio.seabattleworld.network.ServerClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import gameserver.GameServer;

/** New game and the player lists: friends, find player, previous opponents, block list. */
@RunWith(AppTestRunner.class)
public class SocialTest {
	/**
	 * A JUnit rule applied around each test; it supplies env.server, env.app, register, signIn and
	 * prefs, which the tests and helpers below share.
	 */
	@Rule
	public TestEnv env = new TestEnv();

	/**
	 * Used to build server state outside the UI (friends, blocks, invitations); each such call
	 * returns "1" on success, which the helpers assert.
	 */
	private final ServerClient sc = ServerClient.getInstance();

	@Test
	public void randomOpponentPairsTwoOpenPlayers() throws Exception {
		users("bob", "carol", "dave");
		env.signIn("bob@example.com", "Bob", "bob1");
		NewGameActivity newGame = start(NewGameActivity.class, "NEW_GAME", null);
		row(newGame, "Random opponent").performClick();
		// Declining the confirmation must not register a request: Bob's randomRequests stays 0.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestEnv.settle();
		assertEquals(0, env.server.user("bob@example.com").randomRequests);
		joinRandom(newGame);
		// After registering for a random game the new-game screen finishes.
		assertTrue(newGame.isFinishing());

		env.signIn("carol@example.com", "Carol", "carol1");
		joinRandom(start(NewGameActivity.class, "NEW_GAME", null));
		env.signIn("dave@example.com", "Dave", "dave1");
		joinRandom(start(NewGameActivity.class, "NEW_GAME", null));
		// Bob and Carol, the first two requests, are paired into the one game in request order (p1
		// Bob, p2 Carol); Dave's request stays open and counts 1.
		assertEquals(1, env.server.games.size());
		GameServer.Game game = env.server.games.values().iterator().next();
		assertEquals(env.server.user("bob@example.com").id, game.p1);
		assertEquals(env.server.user("carol@example.com").id, game.p2);
		assertEquals(1, env.server.user("dave@example.com").randomRequests);
	}

	@Test
	public void contactsEmailIsLookedUpAndInvited() throws Exception {
		users("bob", "carol");
		env.signIn("bob@example.com", "Bob", "bob1");
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		// The Contact flow reads this provider, so the permission is granted before the row is
		// tapped.
		shadowOf(env.app).grantPermissions(Manifest.permission.READ_CONTACTS);
		NewGameActivity newGame = start(NewGameActivity.class, "NEW_GAME", null);
		row(newGame, "Contact").performClick();
		Intent pick = shadowOf(newGame).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// the contact holds carol twice, then the player's own address: the list shows each once
		shadowOf(newGame).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		AlertDialog addresses = ShadowAlertDialog.getLatestAlertDialog();
		// The provider yields carol, carol, bob; the dialog lists the two distinct addresses, with
		// Bob's own address at index 1.
		assertEquals(2, addresses.getListView().getCount());
		shadowOf(addresses.getListView()).performItemClick(1);
		TestEnv.settle();
		assertEquals("This is your own e-mail address.", message());

		shadowOf(newGame).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		// A fresh pick, this time choosing index 0, Carol's address, which the server looks up as
		// a registered player.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
		TestEnv.settle();
		AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
		// Row 1 of the found-player dialog holds the invite choice; selecting it and pressing the
		// positive button sends the invitation to Carol.
		assertEquals("Invite Carol to a game of Sea Battle?", found.getListView().getAdapter().getItem(1).toString());
		shadowOf(found.getListView()).performItemClick(1);
		found.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.settle();
		assertEquals("The game invitation was sent.", ShadowToast.getTextOfLatestToast());
		assertEquals(env.server.user("carol@example.com").id, env.server.invitations.values().iterator().next().to);
	}

	@Test
	public void newGameRowsOpenTheirScreensAndTheEmailInviteEarnsTheAchievement() throws Exception {
		users("alice", "bob");
		env.signIn("bob@example.com", "Bob", "bob1");
		NewGameActivity newGame = start(NewGameActivity.class, "NEW_GAME", null);
		row(newGame, "Friend").performClick();
		// Both the Friend and the Previous opponents rows pass "newgame_friend" as FROM_ACTIVITY.
		assertEquals("newgame_friend", started("FRIENDS").getStringExtra("FROM_ACTIVITY"));
		row(newGame, "Previous opponents").performClick();
		assertEquals("newgame_friend", started("PREVIOUS_OPPONENTS").getStringExtra("FROM_ACTIVITY"));
		row(newGame, "Find player").performClick();
		assertEquals("newgame_findplayer", started("FIND_PLAYER").getStringExtra("FROM_ACTIVITY"));

		row(newGame, "Invite player").performClick();
		// Invite player starts a chooser for a result; the mail intent travels inside it as
		// EXTRA_INTENT.
		Intent chooser = shadowOf(newGame).getNextStartedActivityForResult().intent;
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Join me in Sea Battle World", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Bob has invited you"));
		// The achievement is granted even when the chooser comes back cancelled; only the inviting
		// player gains it.
		shadowOf(newGame).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		TestEnv.settle();
		assertTrue(env.server.user("bob@example.com").achievements.contains("InviteFriend"));
		assertTrue(env.server.user("alice@example.com").achievements.isEmpty());
	}

	@Test
	public void friendsAreInvitedDeletedAndImported() throws Exception {
		users("alice", "bob", "carol", "dave");
		befriend("bob", "alice", "dave");
		// Alice blocks Bob, so Bob's invite to Alice below ends in the "could not find
		// information" message instead of an invitation.
		assertEquals("1", sc.blockUser("alice@example.com", "alice1", "bob@example.com", false));
		// Carol is not a friend but shares an active game with Bob, which makes her the one player
		// imported later.
		game("carol", "bob");
		env.signIn("bob@example.com", "Bob", "bob1");
		FriendsActivity friends = start(FriendsActivity.class, "FRIENDS", "newgame_friend");
		assertEquals("[Alice, Dave]", names(friends, R.id.friendsList).toString());
		tapAndConfirm(player(friends, R.id.friendsList, "Alice"));
		assertEquals("Could not find information about the other player.", message());
		tapAndConfirm(player(friends, R.id.friendsList, "Dave"));
		assertEquals("The game invitation was sent.", ShadowToast.getTextOfLatestToast());
		assertTrue(friends.isFinishing());
		assertEquals(env.server.user("dave@example.com").id, env.server.invitations.values().iterator().next().to);

		// Opened from settings, confirming a tapped friend removes that friend instead of
		// inviting: Alice disappears.
		friends = start(FriendsActivity.class, "FRIENDS", "settings");
		tapAndConfirm(player(friends, R.id.friendsList, "Alice"));
		assertEquals("[Dave]", names(friends, R.id.friendsList).toString());
		// Confirming the find-button dialog imports one friend, Carol, appended after the existing
		// list.
		friends.findViewById(R.id.findButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.settle();
		assertEquals("1 friends were imported.", message());
		assertEquals("[Dave, Carol]", names(friends, R.id.friendsList).toString());

		// Opened from pair statistics, a plain tap starts PAIR_STATISTICS with the friend's
		// address as opponentEmail.
		friends = start(FriendsActivity.class, "FRIENDS", "pair_stats_friends");
		player(friends, R.id.friendsList, "Carol").performClick();
		assertEquals("carol@example.com", started("PAIR_STATISTICS").getStringExtra("opponentEmail"));
	}

	@Test
	public void findPlayerSearchesAndRefusesYourself() throws Exception {
		users("alice", "bob", "carol");
		env.signIn("bob@example.com", "Bob", "bob1");
		FindPlayerActivity find = start(FindPlayerActivity.class, "FIND_PLAYER", "newgame_findplayer");
		find.findViewById(R.id.search).performClick();
		TestEnv.settle();
		// An empty query shows no rows at all.
		assertEquals(0, ((ViewGroup) find.findViewById(R.id.playerList)).getChildCount());
		EditText query = (EditText) find.findViewById(R.id.searchPlayer);
		query.setText("o");
		// The Enter key runs the same search as the button; "o" matches Bob and Carol but not
		// Alice.
		query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		TestEnv.settle();
		assertEquals("[Bob, Carol]", names(find, R.id.playerList).toString());
		// Tapping yourself shows the refusal straight away, without an invite dialog, and sends
		// nothing.
		player(find, R.id.playerList, "Bob").performClick();
		assertEquals("You cannot start a game with yourself.", message());
		assertTrue(env.server.invitations.isEmpty());
		tapAndConfirm(player(find, R.id.playerList, "Carol"));
		assertEquals("The game invitation was sent.", ShadowToast.getTextOfLatestToast());
		assertTrue(find.isFinishing());
		assertEquals(env.server.user("carol@example.com").id, env.server.invitations.values().iterator().next().to);

		// Opened from settings, confirming a found player adds a friend instead of sending an
		// invitation.
		find = start(FindPlayerActivity.class, "FIND_PLAYER", "settings");
		((EditText) find.findViewById(R.id.searchPlayer)).setText("carol");
		find.findViewById(R.id.search).performClick();
		TestEnv.settle();
		tapAndConfirm(player(find, R.id.playerList, "Carol"));
		assertEquals("The player was added to your friends list.", ShadowToast.getTextOfLatestToast());
		assertTrue(env.server.user("bob@example.com").friends.contains(env.server.user("carol@example.com").id));
	}

	@Test
	public void previousOpponentsAreSortedByNameAndInvited() throws Exception {
		users("alice", "bob", "carol", "dave");
		game("dave", "bob");
		game("bob", "alice");
		game("carol", "bob");
		env.signIn("bob@example.com", "Bob", "bob1");
		// The day window is read from preferences and shown in the header text.
		env.prefs().edit().putInt("previous_opponent_days", 30).commit();
		PreviousOpponentsActivity opponents = start(PreviousOpponentsActivity.class, "PREVIOUS_OPPONENTS", "newgame_friend");
		assertEquals("Your opponents during the last 30 days", ((TextView) opponents.findViewById(R.id.opponentsInfo)).getText());
		assertEquals("[Alice, Carol, Dave]", names(opponents, R.id.friendsList).toString());
		// Confirming without picking a game type in the dialog's list sends no invitation.
		tapAndConfirm(player(opponents, R.id.friendsList, "Carol"));
		assertTrue(env.server.invitations.isEmpty());
		player(opponents, R.id.friendsList, "Carol").performClick();
		AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
		// The invite dialog carries a list (R.id.list) of game types; item 0 is chosen before
		// confirming.
		ListView types = (ListView) invite.findViewById(R.id.list);
		shadowOf(types).performItemClick(0);
		invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.settle();
		assertEquals("The game invitation was sent.", ShadowToast.getTextOfLatestToast());
		assertEquals(env.server.user("carol@example.com").id, env.server.invitations.values().iterator().next().to);
	}

	@Test
	public void blockListUnblocksAndBlocksFoundPlayers() throws Exception {
		users("alice", "bob", "carol", "dave", "eve");
		assertEquals("1", sc.blockUser("bob@example.com", "bob1", "alice@example.com", false));
		assertEquals("1", sc.blockUser("bob@example.com", "bob1", "carol@example.com", false));
		game("dave", "bob");
		env.signIn("bob@example.com", "Bob", "bob1");
		BlockedUsersActivity blocked = start(BlockedUsersActivity.class, "BLOCKED_USERS", null);
		assertEquals(View.VISIBLE, blocked.findViewById(R.id.blockHeader).getVisibility());
		assertEquals("[Alice, Carol]", names(blocked, R.id.blockeduserList).toString());
		// Confirming a tapped blocked player unblocks them.
		tapAndConfirm(player(blocked, R.id.blockeduserList, "Alice"));
		assertEquals("[Carol]", names(blocked, R.id.blockeduserList).toString());

		blocked.findViewById(R.id.findButton).performClick();
		Intent next = started("FIND_PLAYER");
		assertEquals("BlockedUser", next.getStringExtra("FROM_ACTIVITY"));
		// Built from the exact started intent, so the find screen sees FROM_ACTIVITY "BlockedUser"
		// and offers blocking.
		FindPlayerActivity find = Robolectric.buildActivity(FindPlayerActivity.class, next).setup().get();
		((EditText) find.findViewById(R.id.searchPlayer)).setText("e");
		find.findViewById(R.id.search).performClick();
		TestEnv.settle();
		assertEquals("[Alice, Dave, Eve]", names(find, R.id.playerList).toString());
		// Blocking takes two confirmations: the tap's dialog, then a second dialog, which
		// tapAndConfirm(null) confirms.
		tapAndConfirm(player(find, R.id.playerList, "Dave"));
		tapAndConfirm(null);
		// An active game (Dave versus Bob) prevents blocking.
		assertEquals("You cannot block a player you have active games with.", message());
		tapAndConfirm(player(find, R.id.playerList, "Eve"));
		tapAndConfirm(null);
		assertEquals("Eve has been added to your block list.", message());
		blocked = start(BlockedUsersActivity.class, "BLOCKED_USERS", null);
		assertEquals("[Carol, Eve]", names(blocked, R.id.blockeduserList).toString());
	}

	/** A contact with three addresses, two of them the same. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Paths starting with /data/emails get three addresses in column data1 (Carol twice, then
		 * Bob); any other URI gets the one contact, id 7.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.getPath().startsWith("/data/emails")) {
				MatrixCursor emails = new MatrixCursor(new String[] {"data1"});
				for (String email : new String[] {"carol@example.com", "carol@example.com", "bob@example.com"})
					emails.addRow(new Object[] {email});
				return emails;
			}
			// Id 7 matches the contact URI the tests return from the pick intent.
			MatrixCursor contact = new MatrixCursor(new String[] {"_id", "display_name"});
			contact.addRow(new Object[] {"7", "Carol Contact"});
			return contact;
		}

		/**
		 * The provider is read-only: type, insert, delete and update return null or 0.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private void users(String... names) throws Exception {
		for (String n : names)
			env.register(n + "@example.com", Character.toUpperCase(n.charAt(0)) + n.substring(1), n + "1");
	}

	/**
	 * Adds each listed player to who's friends, by e-mail, asserting the server's "1".
	 */
	private void befriend(String who, String... friends) throws Exception {
		for (String f : friends)
			assertEquals("1", sc.addFriendWithEmail(who + "@example.com", who + "1", f + "@example.com", false));
	}

	/** An active game: from invites, to accepts. */
	private void game(String from, String to) throws Exception {
		assertEquals("1", sc.sendInvitationWithLimit(from + "@example.com", from + "1", to + "@example.com", false));
		// Accepted invitations leave the map (the previous-opponents test finds it empty after
		// three games), so the first key is the invitation just sent.
		int id = env.server.invitations.keySet().iterator().next();
		assertEquals("1", sc.acceptInvitation(to + "@example.com", to + "1", String.valueOf(id), false));
	}

	/**
	 * The action is TestEnv.ACTION plus the short name; setup() runs create, start and resume, and
	 * settle() lets the first server load finish before the test reads the screen.
	 */
	private static <T extends Activity> T start(Class<T> type, String action, String from) {
		Intent intent = new Intent(TestEnv.ACTION + action);
		if (from != null)
			intent.putExtra("FROM_ACTIVITY", from);
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		TestEnv.settle();
		return activity;
	}

	/**
	 * Each call consumes the next activity started through the application and asserts its action.
	 */
	private Intent started(String action) {
		Intent next = shadowOf(env.app).getNextStartedActivity();
		assertEquals(TestEnv.ACTION + action, next.getAction());
		return next;
	}

	/**
	 * Taps Random opponent, confirms, checks the registration message and dismisses it with its
	 * positive button.
	 */
	private void joinRandom(NewGameActivity newGame) {
		row(newGame, "Random opponent").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.settle();
		assertEquals("You have been registered for a random game. The game starts when an opponent is found.", message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.settle();
	}

	/** A new-game row by its title. */
	private static View row(NewGameActivity a, String title) {
		// Scans the direct children of the new-game list and matches a row by any nested TextView
		// text; a missing row fails the test.
		ViewGroup list = (ViewGroup) a.findViewById(R.id.newGameWithList);
		for (int i = 0; i < list.getChildCount(); i++)
			if (hasText(list.getChildAt(i), title))
				return list.getChildAt(i);
		throw new AssertionError("no row " + title);
	}

	/**
	 * Depth-first search with exact text equality; views that are neither a TextView nor a
	 * ViewGroup never match.
	 */
	private static boolean hasText(View v, String text) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString().equals(text);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (hasText(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/**
	 * Reads each row's nickname in display order, so assertions on the result also check sorting.
	 */
	private static List<String> names(Activity a, int listId) {
		ViewGroup list = (ViewGroup) a.findViewById(listId);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.nickname)).getText().toString());
		return names;
	}

	/**
	 * Returns the first row whose nickname equals name exactly.
	 */
	private static View player(Activity a, int listId, String name) {
		ViewGroup list = (ViewGroup) a.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.nickname)).getText().toString().equals(name))
				return list.getChildAt(i);
		throw new AssertionError("no player " + name);
	}

	/** Taps a row (or nothing, when null) and presses the positive button of the dialog it opens. */
	private static void tapAndConfirm(View row) {
		// With null, only the newest dialog is confirmed, which is how a second confirmation
		// dialog is answered.
		if (row != null)
			row.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.settle();
	}

	/** The message of the latest dialog that is not a progress dialog. */
	private static String message() {
		// Walks from newest to oldest, skipping ProgressDialog, itself an AlertDialog, so a
		// spinner shown during a request does not hide the result; returns null when there is no
		// such dialog.
		List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof android.app.ProgressDialog))
				return String.valueOf(shadowOf((AlertDialog) shown.get(i)).getMessage());
		return null;
	}
}
