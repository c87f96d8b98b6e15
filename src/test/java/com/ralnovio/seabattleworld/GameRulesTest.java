/*
 * Checks the board rules in ShipBoard and the record reader in SaveParser on boards stored as
 * 100-character strings, where a cell's index is its row times ten plus its column. In these
 * strings '0' is sea and a digit from 1 to 5 is a ship cell. A shot turns a sea cell into '-' and
 * a ship cell into a letter. The ship helper builds Ship objects directly, and pack and record
 * build a record line as the server sends it, so each test feeds plain strings in and checks what
 * comes back.
 */
package com.ralnovio.seabattleworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnovio.seabattleworld.model.GameSession;
import com.ralnovio.seabattleworld.model.Orientation;
import com.ralnovio.seabattleworld.model.SaveParser;
import com.ralnovio.seabattleworld.model.Ship;
import com.ralnovio.seabattleworld.model.ShipBoard;
import com.ralnovio.seabattleworld.model.ShipType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The rules the game rests on: placing ships, hits and sinks, the board string, the game record. */
@RunWith(AppTestRunner.class)
public class GameRulesTest {
	/** Carrier down column 9 (9..49), battleship 20-23, submarine 40-42, destroyer down 56/66/76, patrol boat 80-81. */
	private static final String FLEET = "0000000005" + "0000000005" + "4444000005" + "0000000005" + "3330000005"
			+ "0000002000" + "0000002000" + "0000002000" + "1100000000" + "0000000000";

	private static Ship ship(ShipType type, int length, Orientation orientation, int position) {
		Ship s = new Ship();
		s.setType(type);
		s.setLength(length);
		s.setOrientation(orientation);
		s.setPosition(position);
		return s;
	}

	/**
	 * Builds a mutable list of cells, the form in which canPlaceAt and canRotate take the cells
	 * other ships already hold.
	 */
	private static ArrayList<Integer> cells(Integer... cells) {
		return new ArrayList<>(Arrays.asList(cells));
	}

	@Test
	public void shipsStayOnTheBoardAndOffEachOther() {
		Ship battleship = ship(ShipType.BATTLESHIP, 4, Orientation.HORIZONTAL, 46);
		assertEquals(cells(46, 47, 48, 49), ShipBoard.shipCells(battleship));
		assertTrue(ShipBoard.canPlaceAt(battleship, 46, cells()));
		// At 47 the horizontal ship would need 47 to 50, and 50 starts the next row, so placement
		// is refused rather than wrapped.
		assertFalse(ShipBoard.canPlaceAt(battleship, 47, cells()));
		assertFalse(ShipBoard.canPlaceAt(battleship, 46, cells(49)));
		// At 36 the ship covers 36 to 39, right above the occupied 49; only shared cells are
		// refused, so ships may touch.
		assertTrue(ShipBoard.canPlaceAt(battleship, 36, cells(49)));
		battleship.setOrientation(Orientation.VERTICAL);
		assertEquals(cells(47, 57, 67, 77), ShipBoard.shipCellsAt(battleship, 47));
		// Vertically, 69 gives 69, 79, 89 and 99 in the last row, while 79 would need 109, which
		// is off the board.
		assertTrue(ShipBoard.canPlaceAt(battleship, 69, cells()));
		assertFalse(ShipBoard.canPlaceAt(battleship, 79, cells()));

		// a double tap turns a ship about its middle cell, and back again
		Ship carrier = ship(ShipType.AIRCRAFT_CARRIER, 5, Orientation.HORIZONTAL, 42);
		// The carrier at 42 covers 42 to 46 with 44 in the middle, so turning it needs 24, 34, 44,
		// 54 and 64: a taken 64 blocks the turn, but 43 does not, since the turned ship leaves
		// that cell.
		assertFalse(ShipBoard.canRotate(carrier, cells(64)));
		assertTrue(ShipBoard.canRotate(carrier, cells(43)));
		ShipBoard.rotate(carrier);
		assertEquals(Orientation.VERTICAL, carrier.getOrientation());
		assertEquals(cells(24, 34, 44, 54, 64), ShipBoard.shipCells(carrier));
		ShipBoard.rotate(carrier);
		assertEquals(cells(42, 43, 44, 45, 46), ShipBoard.shipCells(carrier));
		// At 12 the middle is 14 and a vertical ship would need rows above row 0; vertical at 51
		// the middle is 71 and a horizontal ship would run from 69 to 73 across a row end, so both
		// turns are refused.
		assertFalse(ShipBoard.canRotate(ship(ShipType.AIRCRAFT_CARRIER, 5, Orientation.HORIZONTAL, 12), cells()));
		assertFalse(ShipBoard.canRotate(ship(ShipType.AIRCRAFT_CARRIER, 5, Orientation.VERTICAL, 51), cells()));
	}

	@Test
	public void aShotHitsMissesAndSinks() {
		String board = FLEET;
		// checkShipCell gives 0 for sea or an already struck cell, 1 for a hit and 2 for the hit
		// that sinks a ship; markHit returns a new string, and board is left as it was.
		assertEquals(0, ShipBoard.checkShipCell(board, 0));
		assertEquals("-", ShipBoard.markHit(board, 0).substring(0, 1));
		assertEquals(1, ShipBoard.checkShipCell(board, 80));
		board = ShipBoard.markHit(board, 80);
		assertEquals('P', board.charAt(80));
		assertEquals(2, ShipBoard.checkShipCell(board, 81));
		board = ShipBoard.markHit(board, 81);
		assertTrue(ShipBoard.isPatrolComplete(board));
		// A struck cell scores 0 like sea, and marking it again returns an equal board.
		assertEquals(0, ShipBoard.checkShipCell(board, 81));
		assertEquals(board, ShipBoard.markHit(board, 81));

		// The fifteen cells of the other four ships, one ship after another; letters holds the
		// mark each cell should show once hit.
		int[] order = {9, 19, 29, 39, 49, 20, 21, 22, 23, 40, 41, 42, 56, 66, 76};
		String letters = "AAAAABBBBSSSDDD";
		for (int i = 0; i < order.length; i++) {
			// Indexes 4, 8, 11 and 14 are the last cells of the carrier, battleship, submarine and
			// destroyer, so those shots return 2, and isFullyPlaced turns true only after the very
			// last one.
			assertEquals(i == 4 || i == 8 || i == 11 || i == 14 ? 2 : 1, ShipBoard.checkShipCell(board, order[i]));
			board = ShipBoard.markHit(board, order[i]);
			assertEquals(letters.charAt(i), board.charAt(order[i]));
			assertEquals(i == order.length - 1, ShipBoard.isFullyPlaced(board));
		}
		assertTrue(ShipBoard.isCarrierComplete(board) && ShipBoard.isBattleshipComplete(board)
				&& ShipBoard.isSubmarineComplete(board) && ShipBoard.isDestroyerComplete(board));
		board = ShipBoard.markHit(board, 99);
		// With all 17 ship cells struck and one miss added at 99, the count expected is 17.
		assertEquals(17, ShipBoard.countNonShip(board));
	}

	@Test
	public void boardIndexIsRowTimesTenPlusColumn() {
		// Every index from 0 to 99 round-trips: 57 is row 5, column 7, and oneBasedIndex(6, 8)
		// gives 57 again.
		for (int i = 0; i < 100; i++) {
			assertEquals(i / 10, ShipBoard.row(i));
			assertEquals(i % 10, ShipBoard.column(i));
			assertEquals(i, ShipBoard.checkedIndex(i / 10, i % 10));
			assertEquals(i, ShipBoard.oneBasedIndex(i / 10 + 1, i % 10 + 1));
		}
		// Past the last cell, column returns -1 rather than a wrapped value.
		assertEquals(-1, ShipBoard.column(100));
		assertEquals("50", ShipBoard.withCharAt("00", 0, '5'));

		// the ships read back from a board: first cell and direction
		List<Ship> ships = ShipBoard.parseShips(RuntimeEnvironment.getApplication(), ShipBoard.markHit(FLEET, 9));
		assertEquals(5, ships.size());
		int[] starts = {9, 20, 40, 56, 80};
		Orientation h = Orientation.HORIZONTAL, v = Orientation.VERTICAL;
		Orientation[] ways = {v, h, h, v, h};
		for (int i = 0; i < 5; i++) {
			assertEquals(ShipType.values()[i], ships.get(i).getType());
			assertEquals(starts[i], ships.get(i).getPosition());
			assertEquals(ways[i], ships.get(i).getOrientation());
		}
	}

	/** A record field as the server packs it: the StringCodec reply form with pads a, b. */
	private static String pack(String text, int a, int b) {
		// With a = 2 and b = 3, the text is wrapped as "xy" + text + "xyz", Base64-encoded from
		// its UTF-8 bytes and reversed, then framed as "qrs" + reversed + "qr", with each '=' of
		// padding written as '@'.
		String t2 = Base64.getEncoder().encodeToString(("xyz".substring(0, a) + text + "xyz".substring(0, b)).getBytes(StandardCharsets.UTF_8));
		return ("qrs".substring(0, b) + new StringBuilder(t2).reverse() + "qrs".substring(0, a)).replace('=', '@');
	}

	private static String record(String... fields) {
		// Because the fields are joined on '|', an empty field keeps its place in the record.
		return String.join("|", fields);
	}

	@Test
	public void theGameRecordIsReadFieldByField() {
		String p1Target = ShipBoard.markHit(FLEET, 9), p2Target = ShipBoard.markHit(FLEET, 0);
		// There are twenty fields: the entries at 16 and 17 carry the two packed target boards,
		// and the message is at 19.
		String[] f = {"2342", "7", "Alice", "Alice@Example.org", "Expert", "9", "Bob", "BOB@example.org", "Beginner", "2",
				"1", "1", "", "2024-05-01 10:00:00", "Y", "N", pack(p1Target, 2, 3), pack(p2Target, 2, 3), "", "Bob's turn"};
		GameSession game = SaveParser.parse(record(f));
		assertEquals(42, game.getGameId());
		assertEquals(7, game.getPlayer1Id());
		assertEquals("Alice", game.getPlayer1Nickname());
		// The email is expected in lower case whatever case the record uses.
		assertEquals("alice@example.org", game.getPlayer1Email());
		assertEquals("Expert", game.getPlayer1Title());
		assertEquals(9, game.getPlayer2Id());
		assertEquals("Bob", game.getPlayer2Nickname());
		assertEquals("bob@example.org", game.getPlayer2Email());
		assertEquals("Beginner", game.getPlayer2Title());
		assertEquals(2, game.getTurn());
		assertEquals(1, game.getWinner());
		// Field 12 is empty, yet winner 1 is expected to give player 1's nickname.
		assertEquals("Alice", game.getWinnerNickname());
		assertEquals(1, game.getStatus());
		assertEquals("2024-05-01 10:00:00", game.getLastMoveTime());
		assertTrue(game.isPlayer1FleetPlaced());
		assertFalse(game.isPlayer2FleetPlaced());
		// The empty field 18 is read as -1.
		assertEquals(-1, game.getPendingMode());
		assertEquals("Bob's turn", game.getMessageText());

		// each player fires at its own board and sees the other as its fleet
		assertEquals(1, game.getPlayerNumber("alice@example.org"));
		// Each player's fleet board is the other player's target board, so the same two strings
		// appear crosswise.
		assertEquals(p1Target, game.getTargetBoard("alice@example.org"));
		assertEquals(p2Target, game.getFleetBoard("alice@example.org"));
		assertEquals(p2Target, game.getTargetBoard("bob@example.org"));
		assertEquals(p1Target, game.getFleetBoard("bob@example.org"));
		// Setting Bob's target board leaves Alice's board untouched.
		game.setTargetBoard("bob@example.org", FLEET);
		assertEquals(FLEET, game.getTargetBoard("bob@example.org"));
		assertEquals(p1Target, game.getTargetBoard("alice@example.org"));

		String[] noMessage = f.clone();
		noMessage[19] = "";
		assertEquals("", SaveParser.parse(record(noMessage)).getMessageText());
		String[] broken = f.clone();
		// A turn that is not a number fails the whole parse, and so does a record with a
		// twenty-first field.
		broken[9] = "two";
		assertNull(SaveParser.parse(record(broken)));
		assertNull(SaveParser.parse(record(f) + "|extra"));
	}
}
