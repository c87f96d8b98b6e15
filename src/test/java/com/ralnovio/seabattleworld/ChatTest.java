/*
 * Tests chat between the two players of a game: sending and history on the chat screen, the lock
 * when the opponent has chat off, input checks, clearing, unread counts in the lobby and the game,
 * the chat preference, and ChatMessageFactory's line format. newGame sets up a game through
 * ServerClient calls and placeFleet. as switches the signed-in player and turns chat on locally,
 * so one test can act as both players in turn. Screens are opened with Robolectric and recorded in
 * opened, and pauseScreens pauses them after each test. poll pauses and resumes a chat screen so
 * it fetches again.
 */
package com.ralnovio.seabattleworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.seabattleworld.activity.ChatActivity;
import com.ralnovio.seabattleworld.activity.FleetActivity;
import com.ralnovio.seabattleworld.activity.GamesActivity;
import com.ralnovio.seabattleworld.activity.SeaBattleGameActivity;
import com.ralnovio.seabattleworld.chat.ChatMessage;
import com.ralnovio.seabattleworld.chat.ChatMessageFactory;
import com.ralnovio.seabattleworld.network.ServerClient;
import com.ralnovio.seabattleworld.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Chat between the two players of a game: the chat screen, the unread badge, the chat switch. */
@RunWith(AppTestRunner.class)
public class ChatTest {
	/**
	 * Per-test environment, providing the application, the server's users, games, invitations and
	 * messages, and the signIn and register helpers.
	 */
	@Rule
	public TestEnv env = new TestEnv();

	private static final String ALICE = "alice@example.org", BOB = "bob@example.org", PW = "secret1";

	/** Alice invites Bob, Bob accepts, both place their fleets; Alice has turned chat on, Bob as told. */
	private int newGame(boolean bobChats) throws Exception {
		env.register(ALICE, "Alice", PW);
		env.register(BOB, "Bob", PW);
		ServerClient sc = ServerClient.getInstance();
		sc.sendInvitationWithLimit(ALICE, PW, BOB, true);
		// The invitation id is the first key in the server's invitations, which assumes it is the
		// only one.
		sc.acceptInvitation(BOB, PW, String.valueOf(env.server.invitations.keySet().iterator().next()), true);
		sc.setChatEnabled(ALICE, "1", true);
		// Chat is on for ALICE on the server; for BOB it depends on bobChats.
		sc.setChatEnabled(BOB, bobChats ? "1" : "0", true);
		// The game id is read the same way, as the first and only game.
		int id = env.server.games.keySet().iterator().next();
		as(ALICE);
		placeFleet(id);
		as(BOB);
		placeFleet(id);
		return id;
	}

	/** The signed-in player places the fleet as the fleet screen offers it. */
	private void placeFleet(int id) {
		// Pressing done without moving any ship accepts the fleet as the screen first placed it.
		Robolectric.buildActivity(FleetActivity.class, new Intent(TestEnv.ACTION + "FLEETGAME").putExtra("gameID", id))
				.setup().get().findViewById(R.id.doneButton).performClick();
		TestEnv.settle();
	}

	private void as(String email) {
		env.signIn(email, email.equals(ALICE) ? "Alice" : "Bob", PW);
		// chat and chat_check are both set to true for whichever player is now signed in.
		env.prefs().edit().putBoolean("chat", true).putBoolean("chat_check", true).commit();
	}

	/** Screens that poll: paused when the test ends, so that none polls the next test's server. */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@After
	public void pauseScreens() {
		// Screens the test already destroyed are skipped; only the rest are paused.
		for (ActivityController<?> c : opened)
			if (!c.get().isDestroyed())
				c.pause();
	}

	private ActivityController<SeaBattleGameActivity> openGame(int id) {
		ActivityController<SeaBattleGameActivity> game = Robolectric.buildActivity(SeaBattleGameActivity.class,
				new Intent(TestEnv.ACTION + "SEABATTLEGAME").putExtra("gameID", id)).setup();
		opened.add(game);
		TestEnv.settle();
		return game;
	}

	/** The chat as the game screen's chat button opens it (the game screen stays below it). */
	private ActivityController<ChatActivity> openChat(ActivityController<SeaBattleGameActivity> game) {
		game.get().findViewById(R.id.chat).performClick();
		// The game is paused as it would be when the chat covers it, and the chat is built from
		// the very intent that the button started.
		game.pause();
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				shadowOf(env.app).getNextStartedActivity()).setup();
		opened.add(chat);
		TestEnv.settle();
		// Settled twice, because the chat's first fetch is two requests, one after the other.
		TestEnv.settle();
		return chat;
	}

	private ActivityController<ChatActivity> openChat(int id) {
		return openChat(openGame(id));
	}

	/** Each row as "L text" (from the opponent) or "R text" (own). */
	private static String rows(ChatActivity chat) {
		LinearLayout list = chat.findViewById(R.id.chatList);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// A row belongs to the opponent when its tag equals the intent's messageToEmail extra.
			boolean other = row.getTag().equals(chat.getIntent().getStringExtra("messageToEmail"));
			sb.append(other ? "L " : "R ").append(((TextView) row.findViewById(R.id.message)).getText()).append('\n');
		}
		return sb.toString();
	}

	private static void send(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.chatInputText)).setText(text);
		chat.findViewById(R.id.send).performClick();
		TestEnv.settle();
	}

	private static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// null when no dialog has been shown yet.
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	/** The chat polls again when it comes back to the front (two requests, one after the other). */
	private static void poll(ActivityController<ChatActivity> chat) {
		chat.pause().resume();
		TestEnv.settle();
		TestEnv.settle();
	}

	@Test
	public void twoPlayersChatAndEachKeepsTheHistorySortedByTime() throws Exception {
		int id = newGame(true);
		as(ALICE);
		ActivityController<ChatActivity> alice = openChat(id);
		as(BOB);
		ActivityController<ChatActivity> bob = openChat(id);
		send(bob.get(), "Hi Alice");
		// More than a second passes between sends, so the two messages get different times and
		// sort in send order.
		Thread.sleep(1100);
		send(alice.get(), "Hello Bob");
		poll(alice);
		poll(bob);
		// Each screen shows the same messages with the sides swapped.
		assertEquals("L Hi Alice\nR Hello Bob\n", rows(alice.get()));
		assertEquals("R Hi Alice\nL Hello Bob\n", rows(bob.get()));
		send(bob.get(), "Ready?");
		send(alice.get(), "Yes");
		poll(alice);
		poll(bob);
		assertEquals("R Hi Alice\nL Hello Bob\nR Ready?\nL Yes\n", rows(bob.get()));
		alice.pause().stop().destroy();
		as(ALICE);
		// A newly opened chat rebuilds the whole history in time order after the old screen is
		// destroyed.
		assertEquals("L Hi Alice\nR Hello Bob\nL Ready?\nR Yes\n", rows(openChat(id).get()));
		// One server message per send, four in all.
		assertEquals(4, env.server.messages.size());
	}

	@Test
	public void opponentWithChatOffLocksTheInput() throws Exception {
		int id = newGame(false);
		as(ALICE);
		ChatActivity chat = openChat(id).get();
		// The dialog and the disabled input appear when the chat opens, before anything is sent.
		assertEquals(env.app.getString(R.string.your_opponent_has_not_enable_chat), dialogMessage());
		assertFalse(chat.findViewById(R.id.chatInputText).isEnabled());
		assertFalse(chat.findViewById(R.id.send).isEnabled());
	}

	@Test
	public void sendRefusesEmptyIllegalAndTooLongMessages() throws Exception {
		int id = newGame(true);
		as(ALICE);
		ChatActivity chat = openChat(id).get();
		// An empty message shows no toast.
		send(chat, "");
		assertNull(ShadowToast.getTextOfLatestToast());
		// A pipe, a backslash and a pound sign each get the not-legal dialog; the message argument
		// names the input that failed.
		for (String bad : new String[] {"a|b", "back\\slash", "50 £"}) {
			send(chat, bad);
			assertEquals(bad, env.app.getString(R.string.your_chat_message_not_legal), dialogMessage());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		// 161 characters exceed the 160 limit named in the toast and nothing is sent; exactly 160
		// is accepted.
		send(chat, "x".repeat(161));
		assertEquals(env.app.getString(R.string.too_many_characters, 160), ShadowToast.getTextOfLatestToast());
		assertEquals(0, env.server.messages.size());
		send(chat, "y".repeat(160));
		assertEquals(env.app.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
		assertEquals(1, env.server.messages.size());
		assertEquals("R " + "y".repeat(160) + "\n", rows(chat));
	}

	@Test
	public void clearEmptiesTheConversationAfterConfirming() throws Exception {
		int id = newGame(true);
		as(ALICE);
		ActivityController<ChatActivity> chat = openChat(id);
		send(chat.get(), "Hello Bob");
		send(chat.get(), "Anyone?");
		chat.get().findViewById(R.id.clearButton).performClick();
		assertEquals(env.app.getString(R.string.are_you_sure_you_want_to_clear), dialogMessage());
		// Confirming the clear empties the list, and a newly opened chat is empty too.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.settle();
		assertEquals("", rows(chat.get()));
		chat.pause().stop().destroy();
		assertEquals("", rows(openChat(id).get()));
	}

	@Test
	public void unreadCountShowsInLobbyAndGameAndClearsWhenRead() throws Exception {
		int id = newGame(true);
		as(BOB);
		ActivityController<ChatActivity> bob = openChat(id);
		send(bob.get(), "Hi Alice");
		send(bob.get(), "Your move");
		// BOB's chat is destroyed, so ALICE's screens find both messages unread.
		bob.pause().stop().destroy();
		as(ALICE);
		ActivityController<GamesActivity> lobby = openLobby();
		// Exactly one visible badge in the lobby's view tree, for the one game with unread
		// messages.
		assertEquals(1, visibleBadges(lobby.get().getWindow().getDecorView()));
		lobby.pause();
		ActivityController<SeaBattleGameActivity> game = openGame(id);
		TextView counter = game.get().findViewById(R.id.chatCounter);
		assertEquals(View.VISIBLE, counter.getVisibility());
		// The game's counter shows the unread count, here 2.
		assertEquals("2", counter.getText().toString());
		ActivityController<ChatActivity> chat = openChat(game);
		assertEquals("L Hi Alice\nL Your move\n", rows(chat.get()));
		chat.pause().stop().destroy();
		// Back on the game after reading, the counter is hidden and a new lobby shows no badge.
		game.resume();
		assertEquals(View.INVISIBLE, counter.getVisibility());
		assertEquals(0, visibleBadges(openLobby().get().getWindow().getDecorView()));
	}

	private ActivityController<GamesActivity> openLobby() {
		ActivityController<GamesActivity> lobby = Robolectric.buildActivity(GamesActivity.class, new Intent(TestEnv.ACTION + "GAMES")).setup();
		opened.add(lobby);
		TestEnv.settle();
		return lobby;
	}

	private static int visibleBadges(View v) {
		// A view counts when its id is message, it is visible and it has a parent; every child
		// group is searched recursively.
		int n = v.getId() == R.id.message && v.getVisibility() == View.VISIBLE && v.getParent() != null ? 1 : 0;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				n += visibleBadges(((ViewGroup) v).getChildAt(i));
		return n;
	}

	@Test
	public void chatSwitchAsksConsentThenTellsTheServer() throws Exception {
		env.register(ALICE, "Alice", PW);
		env.signIn(ALICE, "Alice", PW);
		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		TestEnv.settle();
		// The first switch-on shows the chat_agreement dialog; accepting tells the server and
		// stores chat as true.
		clickPreference(prefs, "chat");
		assertEquals(env.app.getString(R.string.chat_agreement), dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.settle();
		assertTrue(env.server.user(ALICE).chatEnabled);
		assertTrue(env.prefs().getBoolean("chat", false));
		// Switching off shows no dialog before the server and the preference are updated.
		clickPreference(prefs, "chat");
		TestEnv.settle();
		assertFalse(env.server.user(ALICE).chatEnabled);
		assertFalse(env.prefs().getBoolean("chat", true));
	}

	private static void clickPreference(Preferences prefs, String key) {
		ListView list = prefs.getListView();
		Preference p = prefs.findPreference(key);
		// Clicks the adapter row whose item is the preference itself, as a tap on the list would;
		// no match throws.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == p) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		throw new AssertionError("no preference " + key);
	}

	@Test
	public void guestsChatButtonStaysDisabled() throws Exception {
		env.register(BOB, "Bob", PW);
		// The reply is split on |; field 0 is used as the guest's email and field 1 as the
		// nickname.
		String[] guest = ServerClient.getInstance().registerGuestUser("device1", "SE", "0", "1.0", "35", "robolectric", true).split("\\|");
		String guestPw = "device1"; // RegGuestUser sends md5(deviceId) as the password
		ServerClient.getInstance().sendInvitationWithLimit(guest[0], guestPw, BOB, true);
		ServerClient.getInstance().acceptInvitation(BOB, PW, String.valueOf(env.server.invitations.keySet().iterator().next()), true);
		int id = env.server.games.keySet().iterator().next();
		as(BOB);
		placeFleet(id);
		// The guest places the fleet second and opens the game, with the local chat preference
		// turned on.
		env.signIn(guest[0], guest[1], guestPw);
		env.prefs().edit().putBoolean("chat", true).commit();
		placeFleet(id);
		SeaBattleGameActivity game = openGame(id).get();
		assertFalse(game.isFinishing());
		// The game screen stays open, but its chat button is disabled for the guest.
		assertFalse(game.findViewById(R.id.chat).isEnabled());
	}

	@Test
	public void factoryReadsItsOwnLinesAndRefusesBadOnes() {
		// encode joins the six fields with |, leaving the | inside the text as it is.
		String line = ChatMessageFactory.encode(BOB, "Bob", ALICE, "Alice", "2024-05-01 10:00:00", "a|b: c");
		assertEquals(BOB + "|Bob|" + ALICE + "|Alice|2024-05-01 10:00:00|a|b: c", line);
		// The text after the fifth separator keeps its pipe and colon when parsed.
		ChatMessage m = ChatMessageFactory.parse(line);
		assertEquals(BOB, m.getSenderEmail());
		assertEquals("a|b: c", m.getText());
		assertEquals(1714557600000L, m.getTimestamp().getTime());
		// Encoding the parsed message gives back the same line.
		assertEquals(line, ChatMessageFactory.encode(m));
		// null, a line without text, an unreadable date and a single field each give null instead
		// of an exception.
		assertNull(ChatMessageFactory.parse(null));
		assertNull(ChatMessageFactory.parse(BOB + "|Bob|" + ALICE + "|Alice|2024-05-01 10:00:00"));
		assertNull(ChatMessageFactory.parse(BOB + "|Bob|" + ALICE + "|Alice|yesterday|hi"));
		assertNull(ChatMessageFactory.parse("0"));
	}
}
