/*
 * Tests the main menu, the settings list, the preference screen and the help page, each started
 * through TestEnv after a registration and sign-in. Starting the menu must report the app version
 * and EULA acceptance for the signed-in user. The menu buttons must launch their screens, and two
 * back presses must exit. On every resume the menu checks the server's minimum version and then
 * routes by flags stored in preferences. Settings and preferences differ between regular and guest
 * accounts, and each screen closes when the stored credentials are missing.
 */
package com.ralnovio.seabattleworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnovio.seabattleworld.activity.HelpActivity;
import com.ralnovio.seabattleworld.activity.MainMenuActivity;
import com.ralnovio.seabattleworld.activity.SettingsActivity;
import com.ralnovio.seabattleworld.utils.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import gameserver.GameServer;

/** The main menu and the screens it opens for settings and help. */
@RunWith(AppTestRunner.class)
public class MainMenuTest {
	@Rule
	public TestEnv env = new TestEnv();

	@Test
	public void startRegistersTheDeviceAndTheButtonsOpenTheirScreens() throws Exception {
		env.register("alice@example.com", "Alice", "alice1");
		env.register("bob@example.com", "Bob", "bob1");
		env.signIn("bob@example.com", "Bob", "bob1");
		// The guest flag is set in advance. Starting the menu then shows Bob's nickname dialog and
		// updates only Bob on the server, so Alice's version stays "1.0".
		env.prefs().edit().putBoolean("guest_account_created", true).commit();
		MainMenuActivity menu = env.start(MainMenuActivity.class, "MAINMENU");
		assertFalse(menu.isFinishing());
		assertTrue(message().startsWith("Your nickname is\n\nBob"));
		GameServer.User bob = env.server.user("bob@example.com");
		assertEquals("1.0 (1)", bob.appVersion);
		assertTrue(bob.eulaAccepted);
		assertTrue(env.prefs().getBoolean("user_eula_accepted_stored", false));
		assertEquals("1.0", env.server.user("alice@example.com").appVersion);

		// Buttons and expected screen actions are paired by index, so both arrays must keep the
		// same order and length.
		int[] buttons = {R.id.play, R.id.rankings, R.id.settings, R.id.upgrade, R.id.help, R.id.moreGames};
		String[] screens = {"GAMES", "RANKINGSMENU", "SETTINGS", "MAINSTORE", "HELP", "MORE_GAMES"};
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			assertEquals(screens[i], env.nextAction());
		}
		menu.findViewById(R.id.version).performClick();
		assertEquals("Version 1.0", message());
		// The first back press only warns with a toast; the second finishes the menu.
		menu.onBackPressed();
		assertEquals("Press back once more to exit.", ShadowToast.getTextOfLatestToast());
		assertFalse(menu.isFinishing());
		menu.onBackPressed();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void everyResumeChecksTheVersionThenRoutesByTheStoredFlags() throws Exception {
		env.register("bob@example.com", "Bob", "bob1");
		env.signIn("bob@example.com", "Bob", "bob1");
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class, new Intent(TestEnv.ACTION + "MAINMENU")).setup();
		TestEnv.settle();
		// the account screen's logout sets the flag; the menu acts on it when it comes back
		env.prefs().edit().putBoolean("logout", true).commit();
		// Requiring 1.5 puts the app's 1.0 below the minimum. The resume shows the update message,
		// stays open and leaves the logout flag untouched. The finally block resets the static so
		// that a failing assert cannot leak it into other tests.
		GameServer.minVersion = "1.5";
		try {
			menu.pause().resume();
			TestEnv.settle();
			assertEquals("Please download the latest version of Sea Battle World from Google Play.", message());
			assertFalse(menu.get().isFinishing());
			assertTrue(env.prefs().getBoolean("logout", false));
		} finally {
			GameServer.minVersion = null;
		}
		// Once the version is accepted, the pending logout is acted on: the menu finishes and
		// clears the flag.
		menu.pause().resume();
		TestEnv.settle();
		assertTrue(menu.get().isFinishing());
		assertFalse(env.prefs().getBoolean("logout", true));
		// Each later flag is checked on a fresh start. The upgrade flag finishes the menu and
		// clears itself. A refused EULA finishes it and starts a main-action intent. A blocked
		// account finishes it, opens login and wipes the stored email.
		env.prefs().edit().putBoolean("systemUpgradeNeeded", true).commit();
		assertTrue(env.start(MainMenuActivity.class, "MAINMENU").isFinishing());
		assertFalse(env.prefs().getBoolean("systemUpgradeNeeded", true));
		env.prefs().edit().putBoolean("user_eula_accepted", false).commit();
		assertTrue(env.start(MainMenuActivity.class, "MAINMENU").isFinishing());
		assertEquals(Intent.ACTION_MAIN, shadowOf(env.app).getNextStartedActivity().getAction());
		env.prefs().edit().putBoolean("user_eula_accepted", true).putBoolean("blocked", true).commit();
		assertTrue(env.start(MainMenuActivity.class, "MAINMENU").isFinishing());
		assertEquals("LOGIN", env.nextAction());
		assertEquals("", env.prefs().getString("email", ""));
	}

	@Test
	public void settingsRowsOpenAccountFriendsBlockListAndPreferences() throws Exception {
		env.register("bob@example.com", "Bob", "bob1");
		env.signIn("bob@example.com", "Bob", "bob1");
		SettingsActivity settings = env.start(SettingsActivity.class, "SETTINGS");
		ViewGroup rows = (ViewGroup) settings.findViewById(R.id.settingsList);
		// The four rows, in order: account, friends (tagged as coming from settings), block list
		// and the preferences screen.
		assertEquals(4, rows.getChildCount());
		rows.getChildAt(0).performClick();
		assertEquals("ACCOUNTSETTINGS", env.nextAction());
		rows.getChildAt(1).performClick();
		Intent friends = shadowOf(env.app).getNextStartedActivity();
		assertEquals(TestEnv.ACTION + "FRIENDS", friends.getAction());
		assertEquals("settings", friends.getStringExtra("FROM_ACTIVITY"));
		rows.getChildAt(2).performClick();
		assertEquals("BLOCKED_USERS", env.nextAction());
		rows.getChildAt(3).performClick();
		assertEquals(Preferences.class.getName(), env.nextAction());

		// A guest address routes the account row to the guest screen. With the password removed,
		// the settings screen closes as it starts.
		env.signIn("guest7@guest.invalid", "guest7", "x");
		settings = env.start(SettingsActivity.class, "SETTINGS");
		((ViewGroup) settings.findViewById(R.id.settingsList)).getChildAt(0).performClick();
		assertEquals("GUESTACCOUNTSETTINGS", env.nextAction());
		env.prefs().edit().remove("password").commit();
		assertTrue(env.start(SettingsActivity.class, "SETTINGS").isFinishing());
	}

	@Test
	public void preferencesShowTheSwitchesOfTheAccountTypeAndNoAdminSwitch() throws Exception {
		env.register("bob@example.com", "Bob", "bob1");
		env.signIn("bob@example.com", "Bob", "bob1");
		PreferenceActivity prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		TestEnv.settle();
		// Each switch must exist as a checkbox; its key serves as the failure message.
		for (String key : new String[] {"push_notification", "push_sound", "push_vibrate", "sound", "chat", "premiumAppGameListAfterSubmit"})
			assertTrue(key, prefs.findPreference(key) instanceof CheckBoxPreference);
		// A regular account gets neither admin switch, and premium stays off.
		assertNull(prefs.findPreference("adminPremium"));
		assertNull(prefs.findPreference("adminDebug"));
		assertFalse(env.prefs().getBoolean("premiumApp", false));

		// For a guest the sound switch remains, but the chat switch is removed.
		env.signIn("guest7@guest.invalid", "guest7", "x");
		prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		assertTrue(prefs.findPreference("sound") instanceof CheckBoxPreference);
		assertNull(prefs.findPreference("chat"));
	}

	@Test
	public void helpShowsTheHelpPageOrSaysItIsUnreachable() throws Exception {
		env.register("bob@example.com", "Bob", "bob1");
		env.signIn("bob@example.com", "Bob", "bob1");
		HelpActivity help = env.start(HelpActivity.class, "HELP");
		WebView page = (WebView) help.findViewById(R.id.webView1);
		// The page loads the help URL from resources, with JavaScript enabled.
		assertEquals(help.getString(R.string.help_url), shadowOf(page).getLastLoadedUrl());
		assertTrue(page.getSettings().getJavaScriptEnabled());
		// A load error reported through the page's client shows the retry message. Without a
		// stored email, the help screen closes as it starts.
		shadowOf(page).getWebViewClient().onReceivedError(page, -2, "host lookup", help.getString(R.string.help_url));
		assertEquals("Trouble getting the web page, please try later.", message());
		env.prefs().edit().remove("email").commit();
		assertTrue(env.start(HelpActivity.class, "HELP").isFinishing());
	}

	/** The message of the latest dialog that is not a progress dialog. */
	private static String message() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog))
				return String.valueOf(shadowOf((AlertDialog) shown.get(i)).getMessage());
		return null;
	}
}
