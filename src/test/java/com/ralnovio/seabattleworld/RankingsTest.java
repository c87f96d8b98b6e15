/*
 * Tests the rankings screens: the top menu, the country menu, the sub menu and the list screen.
 * env.server computes the scores from games played through ServerClient requests. play() drives
 * one whole game, and playSeason() builds a fixed set of players and games whose expected scores
 * its comment lists. The list tests open RankingsListActivity with the extras the menus send and
 * compare its rendered rows as text. The ratio thresholds are static GameServer fields, lowered in
 * one test and restored by restoreSettings().
 */
package com.ralnovio.seabattleworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.seabattleworld.activity.CountryRankingsMenuActivity;
import com.ralnovio.seabattleworld.activity.RankingsListActivity;
import com.ralnovio.seabattleworld.activity.RankingsMenuActivity;
import com.ralnovio.seabattleworld.activity.RankingsSubMenuActivity;
import com.ralnovio.seabattleworld.network.ServerClient;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import gameserver.GameServer;

/** Rankings menus and lists, computed by the stand-in from games played through its requests. */
@RunWith(AppTestRunner.class)
public class RankingsTest {
	static final String PW = "secret1";
	static final String ALICE = "alice@example.com", BOB = "bob@example.com", CARL = "carl@example.com",
			DORA = "dora@example.com", EVE = "eve@example.com";
	/**
	 * A 10 by 10 board of 100 chars. Digits 5 to 1 mark ship cells, 5+4+3+3+2 = 17 in all, and '0'
	 * marks water; shots() writes hits and misses into copies of it.
	 */
	static final String FLEET = "5555500000" + "4444000000" + "3330000000" + "2220000000" + "1100000000" + "0".repeat(50);
	/**
	 * 400 days in milliseconds is 34,560,000,000, beyond int range, so the L makes the product a
	 * long. Moving a game back by it places the game outside the current month.
	 */
	static final long YEAR_MS = 400L * 24 * 60 * 60 * 1000;

	@Rule
	public TestEnv env = new TestEnv();

	/**
	 * The ratio thresholds are static, so values lowered by one test are reset here before the
	 * next.
	 */
	@After
	public void restoreSettings() {
		GameServer.minRatioGames = 100;
		GameServer.minRatioMonthGames = 20;
	}

	/** board with its first hits ship cells hit and three misses in row missRow (none if -1). */
	static String shots(String board, int hits, int missRow) {
		char[] c = board.toCharArray();
		// Ship cells are replaced in board order, each digit by the letter at its position in
		// "ABSDP", until no hits are left. For example, shots(FLEET, 5, 9) turns the five '5'
		// cells into 'A'.
		for (int i = 0; i < 100 && hits > 0; i++) {
			int k = "54321".indexOf(c[i]);
			if (k >= 0) {
				c[i] = "ABSDP".charAt(k);
				hits--;
			}
		}
		// Misses start at the row's first cell and mark the next three water cells as '-'. For
		// missRow -1 the condition fails at once and no miss is added. With FLEET, row 9 is all
		// water, so cells 90 to 92 become '-'.
		for (int i = missRow * 10, m = 0; missRow >= 0 && m < 3; i++) {
			if (c[i] == '0') {
				c[i] = '-';
				m++;
			}
		}
		return new String(c);
	}

	static void register(String email, String nickname, String country) throws Exception {
		// Registration must succeed with the reply "0". The country code passed here decides which
		// country lists the player joins.
		assertEquals("0", ServerClient.getInstance().registerUser(email, PW, nickname, "", "1.0", "35", "robolectric", country, false));
	}

	/**
	 * One game through the stand-in's requests: p1 invites p2, both place FLEET, p1 fires first;
	 * the loser hits loserHits ship cells, the winner sinks the whole fleet. Returns the game id.
	 */
	static int play(GameServer server, String p1, String p2, boolean p1Wins, int loserHits) throws Exception {
		ServerClient sc = ServerClient.getInstance();
		assertEquals("1", sc.sendInvitationWithLimit(p1, PW, p2, false));
		int id = 0;
		// Finds the invitation from p1 to p2 on the server; its id is also the game id used below.
		for (GameServer.Invitation i : server.invitations.values())
			if (i.from == server.user(p1).id && i.to == server.user(p2).id)
				id = i.id;
		assertEquals("1", sc.acceptInvitation(p2, PW, "" + id, false));
		assertEquals("1", sc.saveFleetPosition(p1, PW, id, 0, "", 0, "", 0, FLEET, false));
		assertEquals("1", sc.saveFleetPosition(p2, PW, id, 0, "", 0, "", 0, FLEET, false));
		// p1's first board holds the loser's hits only when p1 loses. A winning p1 starts with
		// misses only.
		String p1Board = shots(FLEET, p1Wins ? 0 : loserHits, 9);
		sc.makeDraw(p1, PW, id, 0, "", 0, "", 0, p1Board, 0, false);
		if (p1Wins) {
			sc.makeDraw(p2, PW, id, 0, "", 0, "", 0, shots(FLEET, loserHits, 9), 0, false);
			// The winner's final board hits all 17 ship cells, after which the game must have
			// status 2 on the server.
			sc.getMakeFinalDraw(p1, PW, id, 0, "", 0, "", 0, shots(p1Board, 17, -1), 0, false);
		} else {
			sc.getMakeFinalDraw(p2, PW, id, 0, "", 0, "", 0, shots(FLEET, 17, -1), 0, false);
		}
		assertEquals(2, server.games.get(id).status);
		return id;
	}

	/**
	 * Alice, Bob and Carl in SE, Dora in DK, Eve (SE) without games; Bob's friend is Alice. Two of
	 * the games finished over a year ago. All time: Alice 82 (3 played, 2 won), Dora 74 (2/2),
	 * Bob 42 (2/1), Carl 13 (3/0). This month: Alice 82 (3/2), Dora 37 (1/1), Bob 5 (1/0), Carl 3 (1/0).
	 */
	private void playSeason() throws Exception {
		register(ALICE, "Alice", "SE");
		register(BOB, "Bob", "SE");
		register(CARL, "Carl", "SE");
		register(DORA, "Dora", "DK");
		register(EVE, "Eve", "SE");
		assertEquals("1", ServerClient.getInstance().addFriendWithEmail(BOB, PW, ALICE, false));
		play(env.server, ALICE, BOB, true, 5);
		play(env.server, ALICE, CARL, true, 3);
		// play() returns the game id. Moving that game's last move back by YEAR_MS keeps it in the
		// all-time lists but takes it out of this month's.
		env.server.games.get(play(env.server, CARL, BOB, false, 10)).lastMove -= YEAR_MS;
		play(env.server, ALICE, DORA, false, 8);
		env.server.games.get(play(env.server, DORA, CARL, true, 0)).lastMove -= YEAR_MS;
	}

	private RankingsListActivity openList(String title, String type, String country) {
		Intent intent = new Intent(env.app, RankingsListActivity.class);
		// The period extra follows the title suffix, the same rule the sub menu uses.
		intent.putExtra("RANKINGS_PERIOD", title.endsWith("MONTH") ? "RANKINGS_PERIOD_MONTH" : "RANKINGS_PERIOD_ALL");
		intent.putExtra("RANKING_TYPE", type);
		intent.putExtra("COUNTRY_CODE", country);
		intent.putExtra("RANKING_TITLE", title);
		RankingsListActivity list = Robolectric.buildActivity(RankingsListActivity.class, intent).setup().get();
		TestEnv.settle();
		return list;
	}

	/** The shown rows as "1. Alice 82", ... */
	private static String rows(RankingsListActivity list) {
		LinearLayout layout = (LinearLayout) list.findViewById(R.id.rankingList);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			rows.add(((TextView) layout.getChildAt(i).findViewById(R.id.nickname)).getText() + " "
					+ ((TextView) layout.getChildAt(i).findViewById(R.id.totalscore)).getText());
		}
		return String.join(", ", rows);
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static int flagOf(ImageView image) {
		// Returns the resource id the flag bitmap was created from, so it can be compared with
		// R.drawable ids.
		return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	@Test
	public void rankingsMenuOpensFriendsCountryAndWorld() throws Exception {
		env.signIn(BOB, "Bob", PW);
		RankingsMenuActivity menu = env.start(RankingsMenuActivity.class, "RANKINGSMENU");
		LinearLayout rows = (LinearLayout) menu.findViewById(R.id.topRankings);
		// Three rows, in order: friends, country and world.
		assertEquals(3, rows.getChildCount());
		assertEquals(R.drawable.us, flagOf((ImageView) rows.getChildAt(1).findViewById(R.id.trophyImage)));
		rows.getChildAt(0).performClick();
		Intent friends = shadowOf(env.app).getNextStartedActivity();
		assertEquals("RANKING_TYPE_FRIEND", friends.getStringExtra("RANKING_TYPE"));
		rows.getChildAt(1).performClick();
		assertEquals("COUNTRYRANKINGSMENU", env.nextAction());
		rows.getChildAt(2).performClick();
		assertEquals("RANKING_TYPE_WORLD", shadowOf(env.app).getNextStartedActivity().getStringExtra("RANKING_TYPE"));

		// signed out: the menu closes
		env.prefs().edit().putString("password", "").commit();
		assertTrue(env.start(RankingsMenuActivity.class, "RANKINGSMENU").isFinishing());
	}

	@Test
	public void countryMenuListsNamedCountriesSortedWithFlags() throws Exception {
		register(ALICE, "Alice", "SE");
		register(DORA, "Dora", "DK");
		register("bea@example.com", "Bea", "BR");
		register("xena@example.com", "Xena", "XX");
		env.signIn(ALICE, "Alice", PW);
		CountryRankingsMenuActivity menu = env.start(CountryRankingsMenuActivity.class, "COUNTRYRANKINGSMENU");
		LinearLayout list = (LinearLayout) menu.findViewById(R.id.countryRankings);
		// XX has no name and is dropped; Brazil has no flag of its own
		assertEquals(3, list.getChildCount());
		String[] names = {"Brazil", "Denmark", "Sweden"};
		int[] flags = {R.drawable.xx, R.drawable.dk, R.drawable.se};
		for (int i = 0; i < 3; i++) {
			assertEquals(names[i], ((TextView) list.getChildAt(i).findViewById(R.id.countryTitle)).getText().toString());
			assertEquals(flags[i], flagOf((ImageView) list.getChildAt(i).findViewById(R.id.countryImage)));
		}
		// Clicking Denmark, the second row, opens the sub menu for DK as a country ranking.
		list.getChildAt(1).performClick();
		Intent next = shadowOf(env.app).getNextStartedActivity();
		assertEquals(TestEnv.ACTION + "RANKINGSSUBMENU", next.getAction());
		assertEquals("DK", next.getStringExtra("COUNTRY_CODE"));
		assertEquals("RANKING_TYPE_COUNTRY", next.getStringExtra("RANKING_TYPE"));
	}

	@Test
	public void subMenuOpensTheFourLists() throws Exception {
		env.signIn(BOB, "Bob", PW);
		Intent intent = new Intent(TestEnv.ACTION + "RANKINGSSUBMENU");
		intent.putExtra("RANKING_TYPE", "RANKING_TYPE_COUNTRY");
		intent.putExtra("COUNTRY_CODE", "DK");
		RankingsSubMenuActivity menu = Robolectric.buildActivity(RankingsSubMenuActivity.class, intent).setup().get();
		assertEquals("Denmark", ((TextView) menu.findViewById(R.id.rankingsSubMenuTitle)).getText().toString());
		assertEquals("Denmark top rankings", ((TextView) menu.findViewById(R.id.rankingsHeader)).getText().toString());
		LinearLayout buttons = (LinearLayout) menu.findViewById(R.id.topRankings);
		// Buttons map to titles by index. The null entry marks a child that is not a list button,
		// and the loop skips it.
		String[] titles = {"RANKING_TITLE_TOP_RANKINGS_MONTH", "RANKING_TITLE_TOP_RANKINGS_ALL", null,
				"RANKING_TITLE_RATIO_RANKINGS_MONTH", "RANKING_TITLE_RATIO_RANKINGS_ALL"};
		for (int i = 0; i < titles.length; i++) {
			if (titles[i] == null)
				continue;
			buttons.getChildAt(i).performClick();
			Intent next = shadowOf(env.app).getNextStartedActivity();
			assertEquals(RankingsListActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(titles[i], next.getStringExtra("RANKING_TITLE"));
			assertEquals(titles[i].endsWith("MONTH") ? "RANKINGS_PERIOD_MONTH" : "RANKINGS_PERIOD_ALL", next.getStringExtra("RANKINGS_PERIOD"));
			assertEquals("RANKING_TYPE_COUNTRY", next.getStringExtra("RANKING_TYPE"));
			assertEquals("DK", next.getStringExtra("COUNTRY_CODE"));
		}

		// started without a type: it closes
		assertTrue(Robolectric.buildActivity(RankingsSubMenuActivity.class).setup().get().isFinishing());
	}

	@Test
	public void rankingListShowsScoresAndYourPosition() throws Exception {
		playSeason();
		env.signIn(BOB, "Bob", PW);
		RankingsListActivity list = openList("RANKING_TITLE_TOP_RANKINGS_ALL", "RANKING_TYPE_WORLD", null);
		assertEquals("1. Alice 82, 2. Dora 74, 3. Bob 42, 4. Carl 13", rows(list));
		list.findViewById(R.id.you).performClick();
		// Bob is third of the four players who have games.
		assertEquals("You are number 3 in the list.", dialogMessage());

		// Eve has played no game: the month list goes without her and "You" estimates her place below its 4 rows
		env.signIn(EVE, "Eve", PW);
		list = openList("RANKING_TITLE_TOP_RANKINGS_MONTH", "RANKING_TYPE_WORLD", null);
		assertEquals("1. Alice 82, 2. Dora 37, 3. Bob 5, 4. Carl 3", rows(list));
		list.findViewById(R.id.you).performClick();
		TestEnv.settle();
		assertEquals("Unfortunately you are not on this list yet. You have 0 points; your estimated position is 8.", dialogMessage());

		// more players than a list holds: 20 rows, 50 with premium
		for (int i = 0; i < 22; i += 2) {
			register("p" + i + "@example.com", "P" + i, "SE");
			register("p" + (i + 1) + "@example.com", "P" + (i + 1), "SE");
			play(env.server, "p" + i + "@example.com", "p" + (i + 1) + "@example.com", true, 1);
		}
		// Eleven more games add 22 players, 26 in all. The free list stops at 20, and the premium
		// list shows all 26, under its cap of 50.
		list = openList("RANKING_TITLE_TOP_RANKINGS_ALL", "RANKING_TYPE_WORLD", null);
		assertEquals(20, ((LinearLayout) list.findViewById(R.id.rankingList)).getChildCount());
		env.prefs().edit().putBoolean("premiumApp", true).commit();
		list = openList("RANKING_TITLE_TOP_RANKINGS_ALL", "RANKING_TYPE_WORLD", null);
		assertEquals(26, ((LinearLayout) list.findViewById(R.id.rankingList)).getChildCount());
	}

	@Test
	public void eachTitleAndTypeShowsItsOwnList() throws Exception {
		playSeason();
		// Lowering the minimum game counts lets players with one to three games appear in the
		// ratio lists.
		GameServer.minRatioGames = 2;
		GameServer.minRatioMonthGames = 1;
		env.signIn(BOB, "Bob", PW);
		// Friend lists hold Bob and his friend Alice, country lists hold the SE players, and world
		// lists hold everyone with games. Ratios are wins over games played: Alice's 2 of 3 gives
		// 67%, and Bob's all-time 1 of 2 gives 50%.
		String[][] expected = {
				{"RANKING_TITLE_TOP_RANKINGS_MONTH", "RANKING_TYPE_FRIEND", "1. Alice 82, 2. Bob 5"},
				{"RANKING_TITLE_TOP_RANKINGS_MONTH", "RANKING_TYPE_COUNTRY", "1. Alice 82, 2. Bob 5, 3. Carl 3"},
				{"RANKING_TITLE_TOP_RANKINGS_MONTH", "RANKING_TYPE_WORLD", "1. Alice 82, 2. Dora 37, 3. Bob 5, 4. Carl 3"},
				{"RANKING_TITLE_TOP_RANKINGS_ALL", "RANKING_TYPE_FRIEND", "1. Alice 82, 2. Bob 42"},
				{"RANKING_TITLE_TOP_RANKINGS_ALL", "RANKING_TYPE_COUNTRY", "1. Alice 82, 2. Bob 42, 3. Carl 13"},
				{"RANKING_TITLE_TOP_RANKINGS_ALL", "RANKING_TYPE_WORLD", "1. Alice 82, 2. Dora 74, 3. Bob 42, 4. Carl 13"},
				{"RANKING_TITLE_RATIO_RANKINGS_MONTH", "RANKING_TYPE_FRIEND", "1. Alice 67%, 2. Bob 0%"},
				{"RANKING_TITLE_RATIO_RANKINGS_MONTH", "RANKING_TYPE_COUNTRY", "1. Alice 67%, 2. Bob 0%, 3. Carl 0%"},
				{"RANKING_TITLE_RATIO_RANKINGS_MONTH", "RANKING_TYPE_WORLD", "1. Dora 100%, 2. Alice 67%, 3. Bob 0%, 4. Carl 0%"},
				{"RANKING_TITLE_RATIO_RANKINGS_ALL", "RANKING_TYPE_FRIEND", "1. Alice 67%, 2. Bob 50%"},
				{"RANKING_TITLE_RATIO_RANKINGS_ALL", "RANKING_TYPE_COUNTRY", "1. Alice 67%, 2. Bob 50%, 3. Carl 0%"},
				{"RANKING_TITLE_RATIO_RANKINGS_ALL", "RANKING_TYPE_WORLD", "1. Dora 100%, 2. Alice 67%, 3. Bob 50%, 4. Carl 0%"}};
		for (String[] e : expected) {
			// The title and type form the failure message, so a mismatch names its list.
			assertEquals(e[0] + " " + e[1], e[2], rows(openList(e[0], e[1], "SE")));
		}
		// TOP_SCORE (no menu opens it): the best single game per player
		assertEquals("1. Dora 37", rows(openList("RANKING_TITLE_TOP_SCORE", "RANKING_TYPE_COUNTRY", "DK")));
	}
}
