/*
 * Checks the statistics screens against games played on the GameServer. playGames registers four
 * accounts and plays three games, one of them dated back a year. Each test then signs in a player
 * and opens UserStatsActivity, PairStatisticsActivity, AchievementsActivity, NewGameActivity or
 * LoginActivity through an action intent, settling after setup. The screens fill LinearLayouts row
 * by row, so texts() flattens each row to a string for a single assertion. The last test calls the
 * line parsers directly, to fix which malformed server lines yield null.
 */
package com.ralnovio.seabattleworld;

import static com.ralnovio.seabattleworld.RankingsTest.ALICE;
import static com.ralnovio.seabattleworld.RankingsTest.BOB;
import static com.ralnovio.seabattleworld.RankingsTest.CARL;
import static com.ralnovio.seabattleworld.RankingsTest.EVE;
import static com.ralnovio.seabattleworld.RankingsTest.PW;
import static com.ralnovio.seabattleworld.RankingsTest.YEAR_MS;
import static com.ralnovio.seabattleworld.RankingsTest.play;
import static com.ralnovio.seabattleworld.RankingsTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnovio.seabattleworld.activity.AchievementsActivity;
import com.ralnovio.seabattleworld.activity.GameListActivity;
import com.ralnovio.seabattleworld.activity.HomeActivity;
import com.ralnovio.seabattleworld.activity.LoginActivity;
import com.ralnovio.seabattleworld.activity.NewGameActivity;
import com.ralnovio.seabattleworld.activity.PairStatisticsActivity;
import com.ralnovio.seabattleworld.activity.UserStatsActivity;
import com.ralnovio.seabattleworld.server.GameInfoParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Player statistics, pair statistics and achievements, from games played on the stand-in. */
@RunWith(AppTestRunner.class)
public class StatsTest {
	@Rule
	public TestEnv env = new TestEnv();

	/**
	 * Alice beats Bob (Bob hits 5) and Carl (Carl hits 3) this month; Bob beat Alice (Alice hits
	 * 4) over a year ago. Alice: 78 points, 3 played, 2 won, 1 lost. Eve has played no game.
	 */
	private void playGames() throws Exception {
		register(ALICE, "Alice", "SE");
		register(BOB, "Bob", "SE");
		register(CARL, "Carl", "DK");
		register(EVE, "Eve", "SE");
		play(env.server, ALICE, BOB, true, 5);
		// play returns the game's key; moving lastMove back by YEAR_MS puts that game outside this
		// month while it still counts in the totals.
		env.server.games.get(play(env.server, BOB, ALICE, true, 4)).lastMove -= YEAR_MS;
		play(env.server, ALICE, CARL, true, 3);
	}

	private <T extends Activity> T open(Class<T> type, String action, String... extras) {
		Intent intent = new Intent(TestEnv.ACTION + action);
		// Extras come as name, value pairs, so an odd count fails on the last index.
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		// Settling after setup lets the screen's server requests return before the caller reads
		// its views.
		TestEnv.settle();
		return activity;
	}

	/** Each row's texts joined with "=" (title=value), or the row's single text. */
	private static List<String> texts(LinearLayout list, int... ids) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			List<String> parts = new ArrayList<>();
			for (int id : ids)
				if (row.findViewById(id) != null)
					parts.add(((TextView) row.findViewById(id)).getText().toString());
			rows.add(String.join("=", parts));
		}
		return rows;
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void userStatsShowsTheProfileAchievementsAndUnpaidPairStats() throws Exception {
		playGames();
		env.signIn(ALICE, "Alice", PW);
		UserStatsActivity stats = open(UserStatsActivity.class, "USER_STATS", "USER_EMAIL", ALICE, "USER_NICKNAME", "Alice");
		LinearLayout rows = (LinearLayout) stats.findViewById(R.id.generalStatistics);
		// Worked numbers: 2 won of 3 played gives 66.7%, and 78 points earned plus 222 left puts
		// the next level at 300. The thirteenth row holds neither text, hence the empty last
		// entry, and subList stops before the rows that follow it.
		assertEquals("[Nickname=Alice, Country=Sweden, Sea Battle points=78, Current level=1, Current title=Beginner, Next title=Expert, "
				+ "Points left to reach next level=222, Played games=3, Won games=2, Win ratio=66.7%, Tie games=0, Lost games=1, ]",
				texts(rows, R.id.title, R.id.points).subList(0, 13).toString());
		// Row 13 opens the achievements; row 15, for an unpaid account, offers the store with the
		// pairstats item.
		rows.getChildAt(13).performClick();
		Intent achievements = shadowOf(env.app).getNextStartedActivity();
		assertEquals(TestEnv.ACTION + "ACHIEVEMENTS", achievements.getAction());
		assertEquals(ALICE, achievements.getStringExtra("USER_EMAIL"));
		rows.getChildAt(15).performClick();
		AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(env.app.getString(R.string.to_enable_this_feature_must_purchase), dialogMessage());
		buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.settle();
		Intent store = shadowOf(env.app).getNextStartedActivity();
		assertEquals(TestEnv.ACTION + "MAINSTORE", store.getAction());
		assertEquals("com.ralnovio.seabattleworld.android.pairstats", store.getStringExtra("purchaseitem"));

		// another player's profile has no pair statistics row
		stats = open(UserStatsActivity.class, "USER_STATS", "USER_EMAIL", CARL, "USER_NICKNAME", "Carl");
		rows = (LinearLayout) stats.findViewById(R.id.generalStatistics);
		// Another player's profile has 14 rows, ending before the pair statistics row, and the
		// country code DK is shown as Denmark.
		assertEquals(14, rows.getChildCount());
		assertEquals("Denmark", ((TextView) rows.getChildAt(1).findViewById(R.id.points)).getText().toString());
	}

	@Test
	public void pairStatisticsShowsEachSectionAndTheOverall() throws Exception {
		playGames();
		env.signIn(ALICE, "Alice", PW);
		PairStatisticsActivity pair = open(PairStatisticsActivity.class, "PAIR_STATISTICS", "USER_EMAIL", ALICE,
				"USER_NICKNAME", "Alice", "opponentEmail", BOB, "opponentName", "Bob");
		int[] ids = {R.id.games_played, R.id.games_won, R.id.games_lost, R.id.tie_games, R.id.win_ratio};
		// Two section rows, one holding the win and one the loss; overall sums them to 2 played, 1
		// won, 1 lost and 50.00%.
		assertEquals("[1=1=0=0=100.00%, 1=0=1=0=0.00%]", texts((LinearLayout) pair.findViewById(R.id.reversiList), ids).toString());
		assertEquals(View.VISIBLE, pair.findViewById(R.id.overallList).getVisibility());
		assertEquals("[2=1=1=0=50.00%]", texts((LinearLayout) pair.findViewById(R.id.overallList), ids).toString());

		// no games with Eve: the message instead
		open(PairStatisticsActivity.class, "PAIR_STATISTICS", "USER_EMAIL", ALICE, "USER_NICKNAME", "Alice",
				"opponentEmail", EVE, "opponentName", "Eve");
		// With no shared game, the screen shows a message dialog instead of the lists.
		assertTrue(dialogMessage().startsWith("We could not located any game statistics between you and Eve."));
	}

	@Test
	public void achievementsShowEarnedTotalsAndRateOnOwnProfile() throws Exception {
		playGames();
		env.signIn(CARL, "Carl", PW);
		AchievementsActivity mine = open(AchievementsActivity.class, "ACHIEVEMENTS", "USER_EMAIL", CARL, "USER_NICKNAME", "Carl");
		LinearLayout list = (LinearLayout) mine.findViewById(R.id.achievements);
		assertEquals("[Games, First game=10 points=Finish your first game, Ten games=20 points=Finish ten games, "
				+ "Victories, First victory=10 points=Win a game, Ten victories=30 points=Win ten games, "
				+ "Social, I like it=10 points=Rate the game in the Google Play, Invite a friend=10 points=Invite a friend by e-mail]",
				texts(list, R.id.headerText, R.id.title, R.id.points, R.id.description).toString());
		// This player has finished one game and won none, so only First game is earned: 1 of 6
		// achievements, and 10 of 90 points (10+20+10+30+10+10), which the bar shows as 10.
		assertEquals("1 / 6", ((TextView) mine.findViewById(R.id.achievements_earned)).getText().toString());
		assertEquals("10 / 90", ((TextView) mine.findViewById(R.id.achievements_points)).getText().toString());
		assertEquals(10, ((ProgressBar) mine.findViewById(R.id.progressBar1)).getProgress());
		// recreated, the screen loads in onCreate and again in onRestoreInstanceState: counted once
		AchievementsActivity recreated = Robolectric.buildActivity(AchievementsActivity.class, mine.getIntent()).setup().recreate().get();
		TestEnv.settle();
		assertEquals("1 / 6", ((TextView) recreated.findViewById(R.id.achievements_earned)).getText().toString());

		// Alice looks at Carl's list: his "I like it" is not hers to rate
		env.signIn(ALICE, "Alice", PW);
		AchievementsActivity his = open(AchievementsActivity.class, "ACHIEVEMENTS", "USER_EMAIL", CARL, "USER_NICKNAME", "Carl");
		// Row 7 is the rate entry; when the signed-in player does not own the profile, it gets no
		// click listener.
		assertFalse(((LinearLayout) his.findViewById(R.id.achievements)).getChildAt(7).hasOnClickListeners());

		env.signIn(CARL, "Carl", PW);
		// Clicks the list from the first screen, opened while its owner was signed in. The click
		// opens ACTION_VIEW and records Rate on the server, which raises the points to 20 / 90.
		list.getChildAt(7).performClick();
		TestEnv.settle();
		assertEquals(Intent.ACTION_VIEW, shadowOf(env.app).getNextStartedActivity().getAction());
		assertTrue(env.server.user(CARL).achievements.contains("Rate"));
		mine = open(AchievementsActivity.class, "ACHIEVEMENTS", "USER_EMAIL", CARL, "USER_NICKNAME", "Carl");
		assertEquals("20 / 90", ((TextView) mine.findViewById(R.id.achievements_points)).getText().toString());
	}

	@Test
	public void savedAchievementsReachTheStoreAtLogin() throws Exception {
		playGames();
		env.signIn(CARL, "Carl", PW);
		NewGameActivity newGame = open(NewGameActivity.class, "NEWGAME");
		LinearLayout buttons = (LinearLayout) newGame.findViewById(R.id.newGameWithList);
		// Scans every row of the new-game list and clicks the one whose title is the invite
		// string.
		for (int i = 0; i < buttons.getChildCount(); i++) {
			TextView title = (TextView) buttons.getChildAt(i).findViewById(R.id.rankingTitle);
			if (title != null && title.getText().toString().equals(env.app.getString(R.string.invite_player)))
				buttons.getChildAt(i).performClick();
		}
		ShadowActivity.IntentForResult chooser = shadowOf(newGame).getNextStartedActivityForResult();
		// backing out of the e-mail chooser still counts as an invitation
		shadowOf(newGame).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		TestEnv.settle();
		assertTrue(env.server.user(CARL).achievements.contains("InviteFriend"));

		// Clearing the preferences first means the unlocked set read afterwards can only have come
		// from the server at login.
		env.prefs().edit().clear().putBoolean("user_eula_accepted", true).putString("android_server_ip", "127.0.0.1").commit();
		shadowOf(env.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		LoginActivity login = open(LoginActivity.class, "LOGIN");
		((EditText) login.findViewById(R.id.email_address)).setText(CARL);
		((EditText) login.findViewById(R.id.password)).setText(PW);
		login.findViewById(R.id.login).performClick();
		TestEnv.settle();
		// Login copies the server's achievements (FirstGame from play, InviteFriend from above)
		// into the separate achievements preferences as the unlocked set.
		assertEquals(new HashSet<>(List.of("FirstGame", "InviteFriend")), env.app.getSharedPreferences("achievements",
				Context.MODE_PRIVATE).getStringSet("unlocked", null));
	}

	@Test
	public void gameListAndHomeAreInTheBuildAndManifest() throws Exception {
		playGames();
		env.signIn(ALICE, "Alice", PW);
		for (Class<? extends Activity> type : List.of(GameListActivity.class, HomeActivity.class)) {
			// Resolving the explicit intent checks that each activity is declared in the manifest;
			// the extra is given because GameListActivity closes when started without extras.
			Intent intent = new Intent(env.app, type).putExtra("FROM_ACTIVITY", "test");
			assertEquals(type.getName(), env.app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			TestEnv.settle();
			assertFalse(activity.isFinishing());
		}
		// GameListActivity's opponent request answered without an error dialog
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		// Passes when either no dialog was shown or the latest one is closed.
		assertTrue(last == null || !last.isShowing());
		// started without extras: it closes
		assertTrue(Robolectric.buildActivity(GameListActivity.class).setup().get().isFinishing());
	}

	@Test
	public void statisticLinesThatCannotBeReadAreSkipped() {
		// Player lines are id|name|email|country|level; a missing or non-numeric id, or an empty
		// line, gives null.
		PlayerSummary player = PlayerSummaryFactory.parsePlayerSummary("7|Alice|alice@example.com|SE|82");
		assertEquals("7 Alice alice@example.com SE 82", player.getPlayerId() + " " + player.getName() + " " + player.getEmail()
				+ " " + player.getCountryCode() + " " + player.getLevel());
		assertNull(PlayerSummaryFactory.parsePlayerSummary("Alice|alice@example.com|SE|82"));
		assertNull(PlayerSummaryFactory.parsePlayerSummary("x|Alice|alice@example.com|SE|82"));
		assertNull(PlayerSummaryFactory.parsePlayerSummary(""));

		// Ranking lines need five fields with a numeric rating, and the fifth field is read into
		// country.
		RankingEntry ratio = RankingEntryFactory.parseRankingEntry("Alice|66.7|Beginner|3|alice@example.com");
		assertEquals("Alice 66.7 Beginner 3 alice@example.com", ratio.getName() + " " + ratio.getRating() + " " + ratio.getTitle()
				+ " " + ratio.getPoints() + " " + ratio.getCountry());
		assertNull(RankingEntryFactory.parseRankingEntry("Alice|n/a|Beginner|3|alice@example.com"));
		assertNull(RankingEntryFactory.parseRankingEntry("Alice|66.7|Beginner|3"));

		// Opponent lines need four fields, with numbers after the country code.
		OpponentUser opponent = OpponentUserFactory.parseOpponentUser("SE|2|1|0");
		assertEquals("SE 2 1 0", opponent.getCountryCode() + " " + opponent.getScore() + " " + opponent.getWins() + " " + opponent.getLosses());
		assertNull(OpponentUserFactory.parseOpponentUser("SE|2|1"));
		assertNull(OpponentUserFactory.parseOpponentUser("SE|2|one|0"));
		assertNull(OpponentUserFactory.parseOpponentUser("SE"));

		// Achievement lines need a fifth field; with 2 in that field, the entry is not active.
		assertNull(GameInfoParser.parse("First game|Finish your first game|10|Games"));
		assertFalse(GameInfoParser.parse("First game|Finish your first game|10|Games|2").isActive());
	}
}
