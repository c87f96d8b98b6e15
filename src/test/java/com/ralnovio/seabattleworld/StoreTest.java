/*
 * Walks every path into the store and the upgrade screen while no purchase ever completes. The
 * paths are the main menu's upgrade button, the pair statistics offer from the games lobby and
 * from the profile, and the ad splash's button after its countdown. Screens may start several
 * activities, so started() drains the recorded intents until it finds the wanted action. Each test
 * first registers and signs in one account through the TestEnv rule. MainStoreActivity then lists
 * four items and UpgradeActivity shows a price, but pressing buy leaves both the preferences and
 * the server account unchanged.
 */
package com.ralnovio.seabattleworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.seabattleworld.activity.AdSplashActivity;
import com.ralnovio.seabattleworld.activity.GamesActivity;
import com.ralnovio.seabattleworld.activity.UserStatsActivity;
import com.ralnovio.seabattleworld.activity.MainMenuActivity;
import com.ralnovio.seabattleworld.activity.MainStoreActivity;
import com.ralnovio.seabattleworld.activity.UpgradeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import gameserver.GameServer;

/** The store and the upgrade screen with the billing stand-in as it is outside tests: nothing is paid. */
@RunWith(AppTestRunner.class)
public class StoreTest {
	@Rule
	public TestEnv env = new TestEnv();

	/**
	 * The prefix of each item id; the store passes this prefix plus the item name as the
	 * purchaseitem extra.
	 */
	private static final String SKU = "com.ralnovio.seabattleworld.android.";

	private void signIn() throws Exception {
		env.register("ann@example.com", "Ann", "secret1");
		env.signIn("ann@example.com", "Ann", "secret1");
	}

	/** The next started activity with this action, skipping others the screen started. */
	private Intent started(String action) {
		Intent next;
		// Consumes intents as it searches, so a later call only sees activities started after the
		// match.
		while ((next = shadowOf(env.app).getNextStartedActivity()) != null) {
			if ((TestEnv.ACTION + action).equals(next.getAction()))
				return next;
		}
		// Reached when the recorded intents run out without a match.
		throw new AssertionError("not started: " + action);
	}

	@Test
	public void mainMenuUpgradeOpensTheStore() throws Exception {
		signIn();
		MainMenuActivity menu = env.start(MainMenuActivity.class, "MAINMENU");
		menu.findViewById(R.id.upgrade).performClick();
		started("MAINSTORE");
	}

	/** Clicks the row of a list that shows this text. */
	private static void clickRow(ViewGroup list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (shows(list.getChildAt(i), text)) {
				list.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * Depth-first search: a view matches if it, or any TextView inside it, shows exactly this
	 * text.
	 */
	private static boolean shows(View v, String text) {
		if (v instanceof TextView)
			return text.equals(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	@Test
	public void lobbyPairStatisticsOffersTheStore() throws Exception {
		signIn();
		env.register("bob@example.com", "Bob", "secret2");
		// Game 700 is put straight into the server with the signed-in account as p1, so it appears
		// in the lobby's your-turn list.
		GameServer.Game game = new GameServer.Game();
		game.id = 700;
		game.p1 = env.server.user("ann@example.com").id;
		game.p2 = env.server.user("bob@example.com").id;
		game.created = game.lastMove = System.currentTimeMillis();
		env.server.games.put(game.id, game);
		GamesActivity lobby = env.start(GamesActivity.class, "GAMES");
		ViewGroup yourTurn = (ViewGroup) lobby.findViewById(R.id.gameYourTurn);
		// A long press opens the game's menu dialog; the pair statistics item is found by its
		// label and clicked.
		assertTrue(yourTurn.getChildAt(0).performLongClick());
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			if (lobby.getString(R.string.pair_statistics).equals(menu.getAdapter().getItem(i).toString()))
				menu.performItemClick(null, i, i);
		}
		// The offer dialog is posted, so the looper runs before the dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(lobby.getString(R.string.to_enable_this_feature_must_purchase), shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SKU + "pairstats", started("MAINSTORE").getStringExtra("purchaseitem"));
	}

	@Test
	public void profilePairStatisticsOffersTheStore() throws Exception {
		signIn();
		Intent intent = new Intent(TestEnv.ACTION + "USER_STATS").putExtra("USER_EMAIL", "ann@example.com").putExtra("USER_NICKNAME", "Ann");
		UserStatsActivity profile = Robolectric.buildActivity(UserStatsActivity.class, intent).setup().get();
		TestEnv.settle();
		clickRow((ViewGroup) profile.findViewById(R.id.generalStatistics), profile.getString(R.string.pair_statistics));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(profile.getString(R.string.to_enable_this_feature_must_purchase), shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		started("MAINSTORE");
	}

	@Test
	public void adSplashStoreButtonOpensTheStoreAfterTheCountdown() throws Exception {
		signIn();
		AdSplashActivity splash = env.start(AdSplashActivity.class, "ADSPLASH");
		View store = splash.findViewById(R.id.upgrade_premium);
		assertFalse(store.isEnabled());
		// Seven seconds of looper time let the countdown end and show the button, which was
		// disabled at the start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertTrue(store.isShown());
		store.performClick();
		started("MAINSTORE");
		assertTrue(splash.isFinishing());
	}

	@Test
	public void storeListsFourItemsUnpaidAndAnItemOpensItsUpgrade() throws Exception {
		signIn();
		MainStoreActivity store = env.start(MainStoreActivity.class, "MAINSTORE");
		ViewGroup items = (ViewGroup) store.findViewById(R.id.inapps);
		assertEquals(4, items.getChildCount());
		String[] titles = { store.getString(R.string.remove_delay), store.getString(R.string.pair_statistics),
				store.getString(R.string.hundredgames), store.getString(R.string.premium) };
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], ((TextView) items.getChildAt(i).findViewById(R.id.purchaseTitle)).getText().toString());
		}
		// The getBoolean defaults are true, so these checks pass only if false is stored.
		assertFalse(env.prefs().getBoolean("premiumApp", true));
		assertFalse(env.prefs().getBoolean("hundredgames", true));
		// The fourth item is premium; its click opens UPGRADE carrying that item's id.
		items.getChildAt(3).performClick();
		Intent upgrade = started("UPGRADE");
		assertEquals(SKU + "premium", upgrade.getStringExtra("purchaseitem"));
	}

	@Test
	public void upgradeEndsUnpaidWithNothingUnlocked() throws Exception {
		signIn();
		Intent intent = new Intent(TestEnv.ACTION + "UPGRADE").putExtra("purchaseitem", SKU + "hundredgames");
		UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
		TestEnv.settle();
		assertEquals(upgrade.getString(R.string.hundredgames), ((TextView) upgrade.findViewById(R.id.premiumTitle)).getText().toString());
		// Title and price follow the hundredgames item passed in the extra.
		assertEquals("$0.99", ((TextView) upgrade.findViewById(R.id.premiumPrice)).getText().toString());
		upgrade.findViewById(R.id.upgrade_premium).performClick();
		TestEnv.settle();
		// With nothing paid, the screen stays open, and neither the preference nor the account's
		// hundredGames flag is set.
		assertFalse(upgrade.isFinishing());
		assertFalse(env.prefs().getBoolean("hundredgames", false));
		GameServer.User ann = env.server.user("ann@example.com");
		assertFalse(ann.hundredGames);
	}
}
