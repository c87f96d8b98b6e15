package com.ralnovio.seabattleworld.billing.iab.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralnovio.seabattleworld.AppTestRunner;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.TestEnv;
import com.ralnovio.seabattleworld.activity.GamesActivity;
import com.ralnovio.seabattleworld.activity.MainStoreActivity;
import com.ralnovio.seabattleworld.activity.UpgradeActivity;
import com.ralnovio.seabattleworld.ads.AdProviders;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import gameserver.GameServer;

/** The store with the billing stand-in set to paid, which only tests in this package can do. */
@RunWith(AppTestRunner.class)
public class PaidStoreTest {
	@Rule
	public TestEnv env = new TestEnv();

	private static final String SKU = "com.ralnovio.seabattleworld.android.";

	/**
	 * Without this reset, a later test would start out paid or already owning products.
	 */
	@After
	public void unpay() {
		BillingHelper.paid = false;
		BillingHelper.ownedSkus.clear();
	}

	/**
	 * register throws unless the server replies "0". The returned server user is read after the
	 * app's requests to see which flags they set.
	 */
	private GameServer.User signIn() throws Exception {
		env.register("ann@example.com", "Ann", "secret1");
		env.signIn("ann@example.com", "Ann", "secret1");
		return env.server.user("ann@example.com");
	}

	/** n active games of Ann's on the stand-in, her turn in each. */
	private void activeGames(int n) throws Exception {
		// Game ids start at 700, so n = 50 gives ids 700 to 749, all with Ann as p1.
		env.register("bob@example.com", "Bob", "secret2");
		for (int i = 0; i < n; i++) {
			GameServer.Game game = new GameServer.Game();
			game.id = 700 + i;
			game.p1 = env.server.user("ann@example.com").id;
			game.p2 = env.server.user("bob@example.com").id;
			game.created = game.lastMove = System.currentTimeMillis();
			env.server.games.put(game.id, game);
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void paidUpgradeUnlocksHundredGamesAndReachesTheServer() throws Exception {
		GameServer.User ann = signIn();
		// Set before the flow starts, so that launchPurchaseFlow posts RESULT_OK.
		// handleActivityResult then adds the product to ownedSkus and reports success.
		BillingHelper.paid = true;
		Intent intent = new Intent(TestEnv.ACTION + "UPGRADE").putExtra("purchaseitem", SKU + "hundredgames");
		UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
		TestEnv.settle();
		upgrade.findViewById(R.id.upgrade_premium).performClick();
		// Runs the posted purchase result and waits for the app's server request that follows it.
		TestEnv.settle();
		assertTrue(upgrade.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());
		assertTrue(env.prefs().getBoolean("hundredgames", false));
		assertTrue(ann.hundredGames);
		assertFalse(ann.premium);
		// the lobby now allows up to 100 games
		activeGames(50);
		GamesActivity lobby = env.start(GamesActivity.class, "GAMES");
		// getNextStartedActivity consumes each started activity, so this loop empties the queue.
		// After it, nextAction reflects only the new-game click.
		while (env.nextAction() != null)
			;
		lobby.findViewById(R.id.newgame).performClick();
		// The premium test below is refused at 50 games, so reaching NEW_GAME with 50 shows that
		// the limit was raised.
		assertEquals("NEW_GAME", env.nextAction());
	}

	@Test
	public void ownedItemsSetTheFlagsShowAsBoughtAndRestoreSendsThem() throws Exception {
		GameServer.User ann = signIn();
		BillingHelper.ownedSkus.add(SKU + "premium");
		BillingHelper.ownedSkus.add(SKU + "pairstats");
		MainStoreActivity store = env.start(MainStoreActivity.class, "MAINSTORE");
		assertTrue(env.prefs().getBoolean("premiumApp", false));
		assertTrue(env.prefs().getBoolean("pair_statistics", false));
		// The default is true, so a false result means the store wrote the key as false.
		assertFalse(env.prefs().getBoolean("removedelay", true));
		ViewGroup items = (ViewGroup) store.findViewById(R.id.inapps);
		// The fourth item is one of the owned products: it only shows the already-purchased
		// dialog, and no screen opens.
		items.getChildAt(3).performClick();
		assertEquals(store.getString(R.string.upgrade_already_purchased), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(null, env.nextAction());
		store.findViewById(R.id.restoreButton).performClick();
		TestEnv.settle();
		assertEquals(store.getString(R.string.restored), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Restore sends only the owned products, so exactly the two matching flags are set on the
		// server.
		assertTrue(ann.premium && ann.pairStats);
		assertFalse(ann.hundredGames || ann.removeDelay);
	}

	@Test
	public void premiumPathsOpenWithPremiumPairStatisticsAndRemoveDelay() throws Exception {
		signIn();
		BillingHelper.ownedSkus.add(SKU + "premium");
		BillingHelper.ownedSkus.add(SKU + "pairstats");
		BillingHelper.ownedSkus.add(SKU + "removedelay");
		env.start(MainStoreActivity.class, "MAINSTORE");
		activeGames(50);
		GamesActivity lobby = env.start(GamesActivity.class, "GAMES");
		while (env.nextAction() != null)
			;
		// no ads in the lobby
		assertEquals(0, ((ViewGroup) lobby.findViewById(R.id.wbgbanner)).getChildCount());
		// the game limit is 50, without the free-version remark
		lobby.findViewById(R.id.newgame).performClick();
		// Premium does not raise the limit: 50 active games are refused, and the message is
		// formatted with 50.
		assertEquals(String.format(lobby.getString(R.string.we_are_sorry), 50),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(null, env.nextAction());
		// pair statistics open from a game
		assertTrue(((ViewGroup) lobby.findViewById(R.id.gameYourTurn)).getChildAt(0).performLongClick());
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The menu entry is found by its text, not by its position.
		for (int i = 0; i < menu.getCount(); i++) {
			if (lobby.getString(R.string.pair_statistics).equals(menu.getAdapter().getItem(i).toString()))
				menu.performItemClick(null, i, i);
		}
		// Runs the work posted by the item click, so that the started activity is queued.
		idle();
		assertEquals("PAIR_STATISTICS", env.nextAction());
		// no delay splash, however often it is asked
		for (int i = 0; i < 4; i++)
			assertFalse(AdProviders.isTimeToShowDelay(env.app));
	}
}
