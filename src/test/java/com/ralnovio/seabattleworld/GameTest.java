/*
 * Drives the game screens under Robolectric against the in-process GameServer held by the TestEnv
 * rule, with two accounts sharing one device. newGame registers both players and has Alice invite
 * Bob and Bob accept through ServerClient. It records the game's id in gameId, and open puts that
 * id into each intent, so newGame or placedGame must run before any screen opens. Helpers sign in
 * as a player, tap target cells, send raw touches, pick game menu items and read views, dialogs
 * and private fields. Each test then checks both the screens and the game state the server stores.
 */
package com.ralnovio.seabattleworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.seabattleworld.activity.FleetActivity;
import com.ralnovio.seabattleworld.activity.SeaBattleGameActivity;
import com.ralnovio.seabattleworld.model.Orientation;
import com.ralnovio.seabattleworld.model.Ship;
import com.ralnovio.seabattleworld.model.ShipBoard;
import com.ralnovio.seabattleworld.model.ShipType;
import com.ralnovio.seabattleworld.network.ServerClient;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.FileStore;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;

/** The game: placing the fleet, firing, turns, the game menu, resigning, game over. */
@RunWith(AppTestRunner.class)
public class GameTest {
	@Rule
	public TestEnv env = new TestEnv();

	private static final String ALICE = "alice@example.org", BOB = "bob@example.org", PW = "secret1";
	/** Carrier 0-4, battleship 20-23, submarine 40-42, destroyer 60-62, patrol boat 80-81. */
	private static final String FLEET = "5555500000" + "0000000000" + "4444000000" + "0000000000" + "3330000000"
			+ "0000000000" + "2220000000" + "0000000000" + "1100000000" + "0000000000";
	/**
	 * The 17 cells of FLEET in board order; firing at all of them sinks every ship.
	 */
	private static final int[] SHIP_CELLS = {0, 1, 2, 3, 4, 20, 21, 22, 23, 40, 41, 42, 60, 61, 62, 80, 81};

	/**
	 * Set by newGame, then read by open and by the tests for server calls and stored files.
	 */
	private int gameId;

	/** Alice invites Bob and Bob accepts: a new game, Alice is player 1. */
	private GameServer.Game newGame() throws Exception {
		env.register(ALICE, "Alice", PW);
		env.register(BOB, "Bob", PW);
		ServerClient sc = ServerClient.getInstance();
		sc.sendInvitationWithLimit(ALICE, PW, BOB, true);
		// Takes the id of the first pending invitation on the server as the one to accept.
		sc.acceptInvitation(BOB, PW, String.valueOf(env.server.invitations.keySet().iterator().next()), true);
		gameId = env.server.games.keySet().iterator().next();
		return env.server.games.get(gameId);
	}

	/** A game with both fleets placed (as FleetActivity sends them), Alice to fire. */
	private GameServer.Game placedGame() throws Exception {
		GameServer.Game g = newGame();
		// Each player saves FLEET under its player number; as the fleet test shows, player 1's
		// fleet ends up in board2 and player 2's in board1, so Alice fires at board1.
		ServerClient.getInstance().saveFleetPosition(ALICE, PW, gameId, 1, "Alice", g.p1, "Bob", g.p2, FLEET, true);
		ServerClient.getInstance().saveFleetPosition(BOB, PW, gameId, 2, "Alice", g.p1, "Bob", g.p2, FLEET, true);
		return g;
	}

	private void as(String email) {
		// The nickname follows from the email, so only Alice and Bob can be signed in this way.
		env.signIn(email, email.equals(ALICE) ? "Alice" : "Bob", PW);
	}

	private <T extends Activity> T open(Class<T> type, String action) {
		// The intent action, TestEnv.ACTION plus the screen's name, picks the activity, and the
		// game id goes in the gameID extra.
		Intent intent = new Intent(TestEnv.ACTION + action).putExtra("gameID", gameId);
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		TestEnv.settle();
		return activity;
	}

	private SeaBattleGameActivity openGame(String email) {
		as(email);
		return open(SeaBattleGameActivity.class, "SEABATTLEGAME");
	}

	private static String info(Activity game) {
		return ((TextView) game.findViewById(R.id.gameinfo)).getText().toString();
	}

	/** The three cannonballs above the board: o shown, - hidden. */
	private static String balls(Activity game) {
		String shown = "";
		for (int id : new int[] {R.id.shot_1, R.id.shot_2, R.id.shot_3})
			shown += game.findViewById(id).getVisibility() == View.VISIBLE ? "o" : "-";
		return shown;
	}

	private static View cell(SeaBattleGameActivity game, int cell) {
		RelativeLayout bricks = game.findViewById(R.id.gameBoardBricks);
		for (int i = 0; i < bricks.getChildCount(); i++) {
			View v = bricks.getChildAt(i);
			// Only cells that can still take a shot have a click listener, so null means the cell
			// cannot be aimed at: it was already fired on, or it is not this player's turn.
			if (Integer.valueOf(cell).equals(v.getTag()) && v.hasOnClickListeners())
				return v;
		}
		return null;
	}

	/** Taps a cell of the target board twice (aim, fire) and lets the cannon and the ball fly. */
	private static void fire(SeaBattleGameActivity game, int... cells) {
		for (int c : cells) {
			assertNotNull("cell " + c + " can be aimed at", cell(game, c));
			// The first click aims and the second fires; three seconds of main-looper time per
			// shot let the animation end before the next aim.
			cell(game, c).performClick();
			cell(game, c).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		}
		TestEnv.settle();
	}

	private static void touch(View view, int action, float x, float y) {
		// obtain hands out a pooled event, so it is recycled once dispatched.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Picks an item of the game menu and presses OK. */
	private static void menu(SeaBattleGameActivity game, int item) {
		// The tests use these menu items: 0 adds the opponent as a friend, 1 saves the scoreboard,
		// 2 opens the chat and 3 resigns.
		game.findViewById(R.id.menu).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(item);
		menu.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.settle();
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
	}

	private static Ship ship(View view) {
		return (Ship) view.getTag();
	}

	/** The cells of the ships on the board other than the given one. */
	private static ArrayList<Integer> others(RelativeLayout board, Ship ship) {
		ArrayList<Integer> cells = new ArrayList<>();
		// Gathers the cells held by every other ship, the list canPlaceAt and canRotate take, so a
		// ship is never blocked by its own cells.
		for (int i = 0; i < board.getChildCount(); i++)
			if (ship(board.getChildAt(i)) != ship)
				cells.addAll(ShipBoard.shipCells(ship(board.getChildAt(i))));
		return cells;
	}

	/** Each ship's picture stands as the ship does, in an unturned view, so that it fills the ship's cells. */
	private static void assertPicturesFollowShips(RelativeLayout board) {
		for (int i = 0; i < board.getChildCount(); i++) {
			ImageView view = (ImageView) board.getChildAt(i);
			Drawable picture = view.getDrawable();
			// A turned ship must get a taller picture, not a rotated view: rotation stays 0, and
			// the drawable is taller than it is wide exactly when the ship is vertical.
			assertEquals(0f, view.getRotation(), 0f);
			assertEquals(ship(view).getOrientation() == Orientation.VERTICAL, picture.getIntrinsicHeight() > picture.getIntrinsicWidth());
		}
	}

	private static String layout(RelativeLayout board) {
		StringBuilder s = new StringBuilder();
		// Records each ship's first cell and orientation, so any moved or turned ship changes the
		// string.
		for (int i = 0; i < board.getChildCount(); i++)
			s.append(ship(board.getChildAt(i)).getPosition()).append(ship(board.getChildAt(i)).getOrientation()).append(' ');
		return s.toString();
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so the field must be declared
		// there.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static String score(Activity game, int player) {
		return ((TextView) game.findViewById(player == 1 ? R.id.player1ScoreCounter : R.id.player2ScoreCounter)).getText().toString();
	}

	/** Sunk ships are drawn over the target board, half see-through. */
	private static int sunkShipsShown(SeaBattleGameActivity game) {
		RelativeLayout bricks = game.findViewById(R.id.gameBoardBricks);
		int sunk = 0;
		// Counts the children drawn with alpha below 1 as the sunk ships shown.
		for (int i = 0; i < bricks.getChildCount(); i++)
			if (bricks.getChildAt(i).getAlpha() < 1f)
				sunk++;
		return sunk;
	}

	/** The first count cells of a board holding one of the given characters, in board order. */
	private static int[] cells(String board, String kinds, int count) {
		int[] found = new int[count];
		// The loop stops only once count cells are found, so the board must hold at least that
		// many matches, or charAt runs past its end.
		for (int i = 0, n = 0; n < count; i++)
			if (kinds.indexOf(board.charAt(i)) >= 0)
				found[n++] = i;
		return found;
	}

	@Test
	public void loadOpensFleetPlacementThenWaitsForTheOpponent() throws Exception {
		GameServer.Game g = newGame();
		SeaBattleGameActivity game = openGame(ALICE);
		// Before Alice's fleet is placed, the game screen passes on to fleet placement and closes
		// itself.
		assertEquals("FLEETGAME", env.nextAction());
		assertTrue(game.isFinishing());
		ServerClient.getInstance().saveFleetPosition(ALICE, PW, gameId, 1, "Alice", g.p1, "Bob", g.p2, FLEET, true);
		game = openGame(ALICE);
		assertFalse(game.isFinishing());
		// With only Alice's fleet placed, the screen stays open but reports that it is not her
		// turn, and cell 0 takes no tap.
		assertEquals(env.app.getString(R.string.not_your_turn), info(game));
		assertNull(cell(game, 0));
	}

	@Test
	public void fleetDoneSendsTheBoardAndDoneWhileDraggingWaits() throws Exception {
		GameServer.Game g = newGame();
		as(ALICE);
		FleetActivity fleet = open(FleetActivity.class, "FLEETGAME");
		View done = fleet.findViewById(R.id.doneButton);
		RelativeLayout board = fleet.findViewById(R.id.myFleetGameBoard);
		View ship = board.getChildAt(0);
		// A touch down starts a drag; pressing Done during the drag must neither close the screen
		// nor send the fleet.
		touch(ship, MotionEvent.ACTION_DOWN, 5, 5);
		done.performClick();
		TestEnv.settle();
		assertFalse(fleet.isFinishing());
		assertFalse(g.placed1);
		touch(ship, MotionEvent.ACTION_CANCEL, 5, 5);
		// a plain tap on a ship moves nothing and leaves Done working
		touch(ship, MotionEvent.ACTION_DOWN, 5, 5);
		touch(ship, MotionEvent.ACTION_UP, 5, 5);
		done.performClick();
		TestEnv.settle();
		assertTrue(fleet.isFinishing());
		assertTrue(g.placed1);
		// The fleet lands in board2: 17 ship cells, five of them the carrier's digit 5 and three
		// the destroyer's digit 2.
		assertEquals(17, g.board2.replaceAll("0", "").length());
		assertEquals(5, g.board2.replaceAll("[^5]", "").length());
		assertEquals(3, g.board2.replaceAll("[^2]", "").length());
	}

	@Test
	public void fleetShipsAreRandomizedDraggedAndRotated() throws Exception {
		GameServer.Game g = newGame();
		as(ALICE);
		FleetActivity fleet = open(FleetActivity.class, "FLEETGAME");
		RelativeLayout board = fleet.findViewById(R.id.myFleetGameBoard);
		String before = layout(board);
		fleet.findViewById(R.id.randomizeButton).performClick();
		TestEnv.settle();
		// Randomize must move or turn at least one ship, so the layout string changes.
		assertFalse(before.equals(layout(board)));
		// Ten cells are taken to span the screen width; the cell size turns a board cell into
		// touch coordinates below.
		int cellSize = board.getChildAt(0).getResources().getDisplayMetrics().widthPixels / 10;

		// a double tap turns a ship that has room to turn
		Ship turned = null;
		// A random layout can leave no ship room to turn, so randomize again until some ship can.
		while (turned == null) {
			for (int i = 0; i < 5 && turned == null; i++)
				if (ShipBoard.canRotate(ship(board.getChildAt(i)), others(board, ship(board.getChildAt(i)))))
					turned = ship(board.getChildAt(i));
			if (turned == null)
				fleet.findViewById(R.id.randomizeButton).performClick();
		}
		assertPicturesFollowShips(board);
		Orientation was = turned.getOrientation();
		for (int tap = 0; tap < 2; tap++) {
			touch(turned.getView(), MotionEvent.ACTION_DOWN, 3, 3);
			touch(turned.getView(), MotionEvent.ACTION_UP, 3, 3);
		}
		assertFalse(was == turned.getOrientation());
		TestEnv.settle();
		assertPicturesFollowShips(board);
		// a tap, a pause, then a double tap turns it back
		touch(turned.getView(), MotionEvent.ACTION_DOWN, 3, 3);
		touch(turned.getView(), MotionEvent.ACTION_UP, 3, 3);
		// The pause lets the lone tap run out, so it does not join the two taps that follow.
		Thread.sleep(600);
		for (int tap = 0; tap < 2; tap++) {
			touch(turned.getView(), MotionEvent.ACTION_DOWN, 3, 3);
			touch(turned.getView(), MotionEvent.ACTION_UP, 3, 3);
		}
		assertTrue(was == turned.getOrientation());

		// drag the patrol boat onto a free cell, some way off
		Ship patrol = null;
		for (int i = 0; i < 5; i++)
			if (ship(board.getChildAt(i)).getType() == ShipType.PATROL_BOAT)
				patrol = ship(board.getChildAt(i));
		View patrolView = patrol.getView();
		int target = -1;
		// Searches down from the last cell for a legal spot more than 11 cells from the boat's
		// first cell, so the drag covers real distance.
		for (int c = 99; c >= 0 && target < 0; c--)
			if (Math.abs(c - patrol.getPosition()) > 11 && ShipBoard.canPlaceAt(patrol, c, others(board, patrol)))
				target = c;
		float x = patrolView.getLeft() + 3, y = patrolView.getTop() + 3;
		touch(patrolView, MotionEvent.ACTION_DOWN, x, y);
		Thread.sleep(250); // the listener tells a drag from a tap by the wall clock
		// Aims 3 pixels into the target cell's top-left corner: cell 57, for example, gives x = 7
		// cellSize + 3 and y = 5 cellSize + 3.
		float tx = (target % 10) * cellSize + 3, ty = (target / 10) * cellSize + 3;
		touch(patrolView, MotionEvent.ACTION_MOVE, tx, ty);
		touch(patrolView, MotionEvent.ACTION_UP, tx, ty);
		// Running the looper lets the drop finish before the ship's position is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(target, patrol.getPosition());

		fleet.findViewById(R.id.doneButton).performClick();
		TestEnv.settle();
		assertTrue(g.placed1);
		// A horizontal patrol boat's second cell is the next index; a vertical one's is ten
		// further on.
		int step = patrol.getOrientation() == Orientation.HORIZONTAL ? 1 : 10;
		assertEquals("11", "" + g.board2.charAt(target) + g.board2.charAt(target + step));
		// ShipType ordinals 0 to 4 map to the digits 5 down to 1, so the carrier is '5' and the
		// patrol boat '1'.
		char digit = "54321".charAt(turned.getType().ordinal());
		int first = g.board2.indexOf(digit);
		// Each ship has its own digit, so the cell after the turned ship's first cell holds the
		// same digit only when the ship lies horizontally.
		assertEquals(turned.getOrientation() == Orientation.HORIZONTAL, g.board2.charAt(first + 1) == digit);
	}

	@Test
	public void aimAndFireMarksTheShotsAndAPartialTurnIsRestored() throws Exception {
		placedGame();
		SeaBattleGameActivity game = openGame(ALICE);
		// A new turn starts with three shots and all three balls shown.
		assertTrue(info(game), info(game).startsWith("3 shots left"));
		assertEquals("ooo", balls(game));
		fire(game, 0);
		// Cell 0 is a carrier cell, and a hit costs no shot; the miss at 9 does.
		assertTrue(info(game).startsWith("3 shots left"));
		fire(game, 9);
		assertTrue(info(game).startsWith("2 shots left"));
		assertNull(cell(game, 0));
		// The part-played turn is kept in a local file, whose board starts with the 'A' just
		// marked.
		assertEquals("A", FileStore.readFile(env.app, "currentGame" + gameId).substring(0, 1));
		game.finish();
		// Reopening the game restores the shot count, the spent ball and the cells already fired
		// on from that file.
		game = openGame(ALICE);
		assertTrue(info(game).startsWith("2 shots left"));
		assertEquals("-oo", balls(game));
		assertNull(cell(game, 9));
		assertNotNull(cell(game, 19));
	}

	@Test
	public void spentBallsSubmitTheTurnAndTheSplashFollows() throws Exception {
		GameServer.Game g = placedGame();
		// With delay_frequency set to 1, the splash is expected after this turn.
		env.prefs().edit().putInt("delay_frequency", 1).commit();
		SeaBattleGameActivity game = openGame(ALICE);
		// One hit and three misses use up all three balls and send the turn to the server.
		fire(game, 0, 9, 19, 29);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(2, g.turn);
		// Bob's fleet, the board Alice fires at, is board1: the hit shows as 'A' and the misses as
		// '-'.
		assertEquals("A" + "---", "" + g.board1.charAt(0) + g.board1.charAt(9) + g.board1.charAt(19) + g.board1.charAt(29));
		assertEquals(env.app.getString(R.string.not_your_turn), info(game));
		assertEquals("ADSPLASH", env.nextAction());
		assertTrue(game.isFinishing());
		// The stored turn is emptied once it has been submitted.
		assertEquals("", FileStore.readFile(env.app, "currentGame" + gameId));
	}

	@Test
	public void menuAddsTheOpponentAsFriend() throws Exception {
		GameServer.Game g = placedGame();
		SeaBattleGameActivity game = openGame(ALICE);
		menu(game, 0);
		// Adding the friend shows a confirmation and stores Bob's id among Alice's friends on the
		// server.
		assertEquals("Bob was added to your friends list.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(env.server.user(ALICE).friends.contains(g.p2));
	}

	@Test
	public void menuSavesTheScoreboardAsAnImage() throws Exception {
		placedGame();
		SeaBattleGameActivity game = openGame(ALICE);
		menu(game, 1);
		assertEquals(env.app.getString(R.string.the_scoreboard_was_saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuOpensTheChatWhenChatIsOn() throws Exception {
		GameServer.Game g = placedGame();
		SeaBattleGameActivity game = openGame(ALICE);
		menu(game, 2);
		// With the chat preference off, the menu shows a dialog; once it is on, the menu starts
		// the chat screen addressed to Bob.
		assertEquals(env.app.getString(R.string.chat_is_disabled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		env.prefs().edit().putBoolean("chat", true).commit();
		menu(game, 2);
		Intent chat = shadowOf(env.app).getNextStartedActivity();
		assertEquals(TestEnv.ACTION + "CHAT", chat.getAction());
		assertEquals(BOB, chat.getStringExtra("messageToEmail"));
		assertEquals(String.valueOf(g.p2), chat.getStringExtra("messageToID"));
		// The ids travel as strings.
		assertEquals(String.valueOf(g.p1), chat.getStringExtra("messageFromID"));
	}

	@Test
	public void resignEndsTheGameForTheOpponentAndAFourthResignIsRefused() throws Exception {
		GameServer.Game g = placedGame();
		// Three calls leave no resign for today, as the refusal below shows; clearing the
		// preferences later lifts the limit.
		for (int i = 0; i < 3; i++)
			AppUtils.resetResignCount(env.app);
		SeaBattleGameActivity game = openGame(ALICE);
		menu(game, 3);
		// Presses OK on the resign confirmation.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.settle();
		assertEquals(env.app.getString(R.string.only_three_resigns_per_day), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A refused resign leaves the game running.
		assertEquals(1, g.status);
		env.prefs().edit().clear().commit();
		game = openGame(ALICE);
		menu(game, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.settle();
		assertTrue(game.isFinishing());
		assertEquals(2, g.status);
		// Resigning hands the win to the other player, and Bob is told when he next opens the
		// game.
		assertEquals(2, g.winner);
		game = openGame(BOB);
		assertEquals("Alice: " + env.app.getString(R.string.resigned_from_game), message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void myFleetPanelShowsTheOpponentsHits() throws Exception {
		GameServer.Game g = placedGame();
		SeaBattleGameActivity game = openGame(ALICE);
		// Cells 0 and 1 are hits and cost nothing; the three misses end Alice's turn.
		fire(game, 0, 1, 9, 19, 29);
		game = openGame(BOB);
		// A touch down on the fleet button shows Bob's own board with the hits it has taken.
		touch(game.findViewById(R.id.myfleet), MotionEvent.ACTION_DOWN, 1, 1);
		View panel = game.findViewById(R.id.myFleetGameBoard);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(String.format(env.app.getString(R.string.hits_on_your_fleet), "Alice", 2, 15),
				((TextView) panel.findViewById(R.id.previous_text)).getText().toString());
	}

	@Test
	public void soundsPlayFromTheirResources() throws Exception {
		placedGame();
		env.prefs().edit().putBoolean("sound", true).commit();
		SeaBattleGameActivity game = openGame(ALICE);
		fire(game, 0, 9);
		// The sound player is private, so its SoundPool is reached through reflection to ask which
		// sounds played.
		Object player = field(game, "soundPlayer");
		SoundPool pool = (SoundPool) field(player, "soundPool");
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.aim));
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.hit));
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.miss));
	}

	@Test
	public void gameOverDialogInvitesToARematch() throws Exception {
		GameServer.Game g = placedGame();
		SeaBattleGameActivity game = openGame(ALICE);
		// Hits never spend a shot, so Alice sinks all 17 cells in one turn, and the last hit ends
		// the game.
		fire(game, SHIP_CELLS);
		assertEquals(2, g.status);
		AlertDialog over = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(String.format(env.app.getString(R.string.this_game_is_finished), "Alice"), message(over));
		ListView options = over.findViewById(R.id.list);
		// Option 1 of the finished-game list invites the opponent to a rematch.
		options.performItemClick(null, 1, 1);
		over.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.settle();
		assertEquals(env.app.getString(R.string.game_invitation_was_sent), ShadowToast.getTextOfLatestToast());
		assertEquals(1, env.server.invitations.size());
		// The only invitation goes to Bob.
		assertEquals(g.p2, env.server.invitations.values().iterator().next().to);
	}

	@Test
	public void aWholeGameBetweenTwoAccounts() throws Exception {
		GameServer.Game g = newGame();
		// On first open, each player is sent to fleet placement and keeps the default layout by
		// pressing Done.
		for (String player : new String[] {ALICE, BOB}) {
			openGame(player);
			assertEquals("FLEETGAME", env.nextAction());
			open(FleetActivity.class, "FLEETGAME").findViewById(R.id.doneButton).performClick();
			TestEnv.settle();
		}
		assertTrue(g.placed1 && g.placed2);

		// Bob waits and polls while Alice hits once and misses three times
		SeaBattleGameActivity bobs = openGame(BOB);
		long waitingSince = System.currentTimeMillis();
		assertEquals(env.app.getString(R.string.not_your_turn), info(bobs));
		// Bob's fleet lies in board1: its first ship cell gives Alice a hit, and its first three
		// sea cells give misses.
		int[] bobsShips = cells(g.board1, "12345", 17);
		int[] sea = cells(g.board1, "0", 3);
		fire(openGame(ALICE), bobsShips[0], sea[0], sea[1], sea[2]);
		assertEquals(2, g.turn);
		// Waits until 21 seconds have passed since Bob's screen opened, so its polling can see
		// that the turn has passed to him.
		Thread.sleep(Math.max(0, 21000 - (System.currentTimeMillis() - waitingSince)));
		TestEnv.settle();
		assertTrue(info(bobs), info(bobs).startsWith("3 shots left"));
		// Player 1's score counts Alice's one hit.
		assertEquals("1", score(bobs, 1));

		// Bob sinks the patrol boat, then misses three times
		int[] alicesShips = cells(g.board2, "1", 2);
		sea = cells(g.board2, "0", 3);
		as(BOB); // one device here: the account signed in is the one that plays
		// Alice's fleet is board2, and its two '1' cells are her patrol boat; two hits and then
		// three misses end Bob's turn.
		fire(bobs, alicesShips[0], alicesShips[1], sea[0], sea[1], sea[2]);
		assertEquals(1, g.turn);
		// The sunk patrol boat's cells now read 'P'.
		assertEquals(2, g.board2.replaceAll("[^P]", "").length());

		// Alice sinks the whole fleet: the last hit ends the game
		SeaBattleGameActivity alices = openGame(ALICE);
		assertEquals("1", score(alices, 1));
		assertEquals("2", score(alices, 2));
		// Fires at the remaining 16 cells of Bob's fleet.
		fire(alices, Arrays.copyOfRange(bobsShips, 1, 17));
		assertEquals(2, g.status);
		assertEquals(1, g.winner);
		String won = String.format(env.app.getString(R.string.this_game_is_finished), "Alice");
		assertEquals(won, message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals("17", score(alices, 1));
		// All five sunk ships are drawn over the target board.
		assertEquals(5, sunkShipsShown(alices));

		SeaBattleGameActivity bobsLast = openGame(BOB);
		// Bob sees the same end dialog and the same final scores when he opens the game.
		assertEquals(won, message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals("17", score(bobsLast, 1));
		assertEquals("2", score(bobsLast, 2));
		String list = ServerClient.getInstance().getGamesAndStatistics(BOB, true, true);
		// Bob's game list has an entry for this game, starting with its id and then 2.
		assertTrue(list, list.startsWith("GAME|" + gameId + "|2|"));
	}
}
