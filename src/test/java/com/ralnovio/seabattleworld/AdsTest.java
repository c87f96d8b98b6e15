/*
 * Checks what the lobby, the game screen, the delay screen and the more-games screen show around
 * advertising, using the ad configuration that GameServer serves. Tests sign in through signedIn,
 * which also parses the fetched game configuration. They open screens with Robolectric and then
 * wait, either with TestEnv.settle or by moving the main looper's clock forward with idle. Static
 * failLoads switches on the ad library classes make loads fail, and some tests edit the shared
 * adConfiguration and recommendedApps lists. restore therefore resets these after each test, and
 * freshAdManagers clears the two manager singletons before and after each test. playTurn writes a
 * game straight into the server's records and submits one turn by tapping board cells.
 */
package com.ralnovio.seabattleworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.MobileAds;
import com.ralnovio.seabattleworld.activity.AdSplashActivity;
import com.ralnovio.seabattleworld.activity.GamesActivity;
import com.ralnovio.seabattleworld.activity.MoreGamesActivity;
import com.ralnovio.seabattleworld.activity.SeaBattleGameActivity;
import com.ralnovio.seabattleworld.ads.AdBannerManager;
import com.ralnovio.seabattleworld.ads.AdProviders;
import com.ralnovio.seabattleworld.ads.AdTakeoverManager;
import com.ralnovio.seabattleworld.ads.PromoBanner;
import com.ralnovio.seabattleworld.network.ServerClient;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.utils.GameConfigParser;
import com.widespace.AdSpace;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import gameserver.GameServer;

/** Banners and the promo banner in the lobby, takeovers and the delay screen after a turn, more games. */
@RunWith(AppTestRunner.class)
public class AdsTest {
	/**
	 * Per-test environment, providing the application, the server records, the preferences and the
	 * register, signIn and start helpers.
	 */
	@Rule
	public TestEnv env = new TestEnv();

	private static final String EMAIL = "anna@example.org";
	/**
	 * 100 characters: five groups of ten digits followed by fifty zeros, used for both boards;
	 * cells 97 to 99, which playTurn taps, fall in the zero tail.
	 */
	private static final String FLEET = "5555500000" + "4444000000" + "3330000000" + "2220000000" + "1100000000" + "0".repeat(50);
	/**
	 * Copied when each test instance is created, before the test edits GameServer.adConfiguration,
	 * so restore can put the entries back.
	 */
	private final List<String> adConfiguration = new ArrayList<>(GameServer.adConfiguration);

	/** The ad managers are process-wide singletons: no test sees the banners and takeovers of another. */
	@Before
	public void freshAdManagers() throws Exception {
		// Sets the private static field instance to null by reflection on each class;
		// getDeclaredField throws NoSuchFieldException if a class declares no field of that name.
		for (Class<?> type : Arrays.asList(AdBannerManager.class, AdTakeoverManager.class)) {
			java.lang.reflect.Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	@After
	public void restore() throws Exception {
		freshAdManagers();
		// A chained assignment resets all three failure switches at once.
		MobileAds.failLoads = AdSettings.failLoads = AdSpace.failLoads = false;
		GameServer.adConfiguration.clear();
		GameServer.adConfiguration.addAll(adConfiguration);
		// Emptied rather than restored, since no copy of it is taken.
		GameServer.recommendedApps.clear();
	}

	/** Signed in, with the configuration that the start-up chain fetched and stored. */
	private void signedIn() throws Exception {
		env.register(EMAIL, "Anna", "secret1");
		env.signIn(EMAIL, "Anna", "secret1");
		// Parses the configuration as the start-up chain would, so it is in place before any
		// screen opens.
		GameConfigParser.parseConfiguration(env.app, ServerClient.getInstance().getGameConfiguration(EMAIL, true));
	}

	private ActivityController<GamesActivity> lobby() {
		ActivityController<GamesActivity> lobby = Robolectric.buildActivity(GamesActivity.class, new Intent(TestEnv.ACTION + "GAMES")).setup();
		// Lets the lobby's start-up requests finish before the caller inspects it.
		TestEnv.settle();
		return lobby;
	}

	/** The user opens something else and comes back to the lobby. */
	private static void comeBack(ActivityController<GamesActivity> lobby) {
		// Pausing and resuming is what makes the lobby pick up banners that loaded since it
		// opened, as the first test shows.
		lobby.pause().resume();
		TestEnv.settle();
	}

	private static void idle(int seconds) {
		// Moves the main looper's clock forward by the given seconds and runs any delayed tasks
		// that fall due, such as on-screen timers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Opens a game where it is Anna's turn and misses three times, which submits the turn. */
	private SeaBattleGameActivity playTurn() throws Exception {
		env.register("bob@example.org", "Bob", "secret2");
		GameServer.Game game = new GameServer.Game();
		game.id = 77;
		game.p1 = env.server.user(EMAIL).id;
		game.p2 = env.server.user("bob@example.org").id;
		// Both fleets are marked placed with the same board, so the screen opens at play rather
		// than at fleet placement.
		game.placed1 = game.placed2 = true;
		game.board1 = game.board2 = FLEET;
		game.created = game.lastMove = System.currentTimeMillis();
		env.server.games.put(game.id, game);
		SeaBattleGameActivity screen = Robolectric.buildActivity(SeaBattleGameActivity.class,
				new Intent(TestEnv.ACTION + "SEABATTLEGAME").putExtra("gameID", game.id)).setup().get();
		TestEnv.settle();
		// Cells 99, 98 and 97 get two taps each, three seconds apart. The board's children are
		// looked up again on every tap, and only a child tagged with the cell number that still
		// has a click listener is clicked.
		for (int cell = 99; cell > 96; cell--) {
			for (int tap = 0; tap < 2; tap++) {
				ViewGroup board = (ViewGroup) screen.findViewById(R.id.gameBoardBricks);
				for (int i = 0; i < board.getChildCount(); i++) {
					if (Integer.valueOf(cell).equals(board.getChildAt(i).getTag()) && board.getChildAt(i).hasOnClickListeners()) {
						board.getChildAt(i).performClick();
						break;
					}
				}
				idle(3);
			}
		}
		TestEnv.settle();
		idle(3);
		// After the three taps, the server's turn field has moved to 2.
		assertEquals(2, env.server.games.get(game.id).turn);
		return screen;
	}

	@Test
	public void nonPremiumLobbyShowsThePromoBannerThenANetworkBanner() throws Exception {
		signedIn();
		ActivityController<GamesActivity> lobby = lobby();
		ViewGroup banner = (ViewGroup) lobby.get().findViewById(R.id.banner);
		ViewGroup promo = (ViewGroup) lobby.get().findViewById(R.id.wbgbanner);
		assertEquals(View.VISIBLE, promo.getVisibility());
		// Before any banner has loaded, the promo slot holds a PromoBanner and the banner slot is
		// empty.
		assertTrue(promo.getChildAt(0) instanceof PromoBanner);
		assertEquals(0, banner.getChildCount());

		// The banners loaded meanwhile: on return the first ready one replaces the promo banner.
		comeBack(lobby);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The loaded banner's first child is a layout whose first child carries the label text.
		assertEquals("Advertisement", ((TextView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0)).getText().toString());
		assertEquals(View.INVISIBLE, promo.getVisibility());
	}

	@Test
	public void promoBannerImageZeroOpensTheStoreAndTheOthersTheirLinks() throws Exception {
		// All three providers fail, so the promo banner stays on every visit.
		MobileAds.failLoads = AdSettings.failLoads = AdSpace.failLoads = true;
		signedIn();
		ActivityController<GamesActivity> lobby = lobby();
		ViewGroup promo = (ViewGroup) lobby.get().findViewById(R.id.wbgbanner);
		boolean store = false, link = false;
		// Up to five visits, stopping once both a store image and a link image have been clicked;
		// the image shown may differ between visits.
		for (int visit = 0; visit < 5 && !(store && link); visit++) {
			assertEquals(View.VISIBLE, promo.getVisibility());
			View image = promo.getChildAt(0);
			image.performClick();
			Intent next = shadowOf(env.app).getNextStartedActivity();
			// An identity check: the store image's background is the very drawable object that
			// DrawableCache returns for that name.
			if (image.getBackground() == DrawableCache.getInstance().getDrawable(env.app, "games_view_ad_0")) {
				// Image zero starts the main store screen; every other image opens an http link
				// with ACTION_VIEW.
				assertEquals(TestEnv.ACTION + "MAINSTORE", next.getAction());
				store = true;
			} else {
				assertEquals(Intent.ACTION_VIEW, next.getAction());
				assertTrue(next.getDataString().startsWith("http"));
				link = true;
			}
			comeBack(lobby);
		}
		assertTrue(store && link);
	}

	@Test
	public void premiumLobbyShowsNoAds() throws Exception {
		signedIn();
		// Set before the lobby opens; commit writes it synchronously.
		env.prefs().edit().putBoolean("premiumApp", true).commit();
		ActivityController<GamesActivity> lobby = lobby();
		comeBack(lobby);
		for (int id : new int[] {R.id.banner, R.id.wbgbanner}) {
			ViewGroup layout = (ViewGroup) lobby.get().findViewById(id);
			// Both slots stay empty and invisible, even after coming back.
			assertEquals(0, layout.getChildCount());
			assertEquals(View.INVISIBLE, layout.getVisibility());
		}
	}

	@Test
	public void failingBannerProvidersFallBackToTheNext() throws Exception {
		// The Google and Facebook loaders fail while AdSpace still loads, so the banner slot ends
		// up holding an AdSpace view.
		MobileAds.failLoads = AdSettings.failLoads = true;
		signedIn();
		ActivityController<GamesActivity> lobby = lobby();
		comeBack(lobby);
		ViewGroup banner = (ViewGroup) lobby.get().findViewById(R.id.banner);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(banner.getChildAt(0) instanceof AdSpace);
	}

	@Test
	public void readyTakeoverShowsAfterASubmittedTurn() throws Exception {
		signedIn();
		SeaBattleGameActivity screen = playTurn();
		ViewGroup takeover = (ViewGroup) screen.findViewById(R.id.banner);
		assertEquals(View.VISIBLE, takeover.getVisibility());
		// The takeover replaces the game screen's banner slot, with the AdMob label as its first
		// child and the skip text as its second.
		assertEquals(screen.getString(R.string.ad_by_admob), ((TextView) takeover.getChildAt(0)).getText().toString());
		TextView skip = (TextView) takeover.getChildAt(1);
		assertEquals(screen.getString(R.string.skip_ad), skip.getText().toString());
		// Skip is visible once three more seconds have passed.
		idle(3);
		assertEquals(View.VISIBLE, skip.getVisibility());
		skip.performClick();
		idle(2);
		// After the skip and two more seconds, the game screen finishes and no other screen is
		// started.
		assertTrue(screen.isFinishing());
		assertNull(env.nextAction());
	}

	@Test
	public void withoutAReadyAdTheDelayScreenFollowsTheTurn() throws Exception {
		MobileAds.failLoads = AdSettings.failLoads = AdSpace.failLoads = true;
		// Sets the value of the delay_frequency entry to 1 and leaves other entries as they are,
		// so the delay is due on this turn.
		GameServer.adConfiguration.replaceAll(entry -> entry.startsWith("delay_frequency|") ? "delay_frequency|1" : entry);
		signedIn();
		SeaBattleGameActivity screen = playTurn();
		// With no ad ready, submitting the turn starts the delay screen.
		assertEquals("ADSPLASH", env.nextAction());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void delayComesEveryDelayFrequencyTurnsUnlessRemoved() throws Exception {
		signedIn();
		boolean[] shown = new boolean[6];
		for (int turn = 0; turn < 6; turn++) {
			shown[turn] = AdProviders.isTimeToShowDelay(env.app);
		}
		// With the served configuration, six calls give true on the third and sixth, so each call
		// counts one turn and the delay falls on every third.
		assertTrue(Arrays.equals(new boolean[] {false, false, true, false, false, true}, shown));
		// removedelay turns the delay off regardless of the count.
		env.prefs().edit().putBoolean("removedelay", true).commit();
		for (int turn = 0; turn < 3; turn++) {
			assertFalse(AdProviders.isTimeToShowDelay(env.app));
		}
	}

	@Test
	public void adSplashShowsATipCountsDownThenOffersTheStore() throws Exception {
		signedIn();
		AdSplashActivity splash = Robolectric.buildActivity(AdSplashActivity.class, new Intent(TestEnv.ACTION + "ADSPLASH")).setup().get();
		String tip = ((TextView) splash.findViewById(R.id.upgrade_info)).getText().toString();
		// The tip is either an entry of the stored delay_tip_list or the store hint; the message
		// argument prints the tip when the check fails.
		assertTrue(tip, env.prefs().getString("delay_tip_list", "").contains(tip) || tip.startsWith("Visit the Store"));
		View upgrade = splash.findViewById(R.id.upgrade_premium);
		assertEquals(View.INVISIBLE, upgrade.getVisibility());
		// Back is ignored while the countdown runs.
		splash.onBackPressed();
		assertFalse(splash.isFinishing());

		// After seven seconds the upgrade and close views become visible.
		idle(7);
		assertEquals(View.VISIBLE, upgrade.getVisibility());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.close).getVisibility());
		upgrade.performClick();
		Intent store = shadowOf(env.app).getNextStartedActivity();
		assertEquals(TestEnv.ACTION + "MAINSTORE", store.getAction());
		// The store intent carries the splash screen's simple class name as FROM_ACTIVITY, and the
		// splash finishes.
		assertEquals("AdSplashActivity", store.getStringExtra("FROM_ACTIVITY"));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void moreGamesListsTheAppsWithIconsAndClearsTheNewAppIndicator() throws Exception {
		signedIn();
		// The new-app flag is set on the server record and in the local preferences, so the test
		// can see the screen clear both.
		env.server.user(EMAIL).newApp = 1;
		env.prefs().edit().putInt("android_new_app", 1).commit();
		// Three pipe-separated app records are served to the screen.
		GameServer.recommendedApps.addAll(Arrays.asList(
				"2|Chess World|Play chess|https://example.org/chess|chessworld|Chess|4",
				"3|Dice World|Roll dice|https://example.org/dice|diceworld|Dice|3",
				"4|Word World|Find words|https://example.org/words|wordworld|Words|5"));
		Activity screen = env.start(MoreGamesActivity.class, "MORE_GAMES");
		TestEnv.settle();

		ViewGroup apps = (ViewGroup) screen.findViewById(R.id.apps);
		// The apps list holds one row, whose icon is a bitmap 64 pixels wide, while rec_apps shows
		// one child per recommended record.
		assertEquals(1, apps.getChildCount());
		ImageView icon = (ImageView) apps.getChildAt(0).findViewById(R.id.image);
		assertTrue(icon.getDrawable() instanceof BitmapDrawable);
		assertEquals(64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.rec_app_table).getVisibility());
		assertEquals(3, ((ViewGroup) screen.findViewById(R.id.rec_apps)).getChildCount());

		// Clicking the row opens this app's store page with ACTION_VIEW.
		apps.getChildAt(0).performClick();
		Intent open = shadowOf(env.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.ralnovio.seabattleworld", open.getDataString());
		// Opening the row clears the flag: 0 replaces 1 both on the server and in the preferences.
		assertEquals(0, env.server.user(EMAIL).newApp);
		assertEquals(0, env.prefs().getInt("android_new_app", -1));
	}
}
