/*
 * Drives the start-up chain past the licence check by calling RootActivity's private
 * connectToServer through reflection. Each test then reads which action was started next
 * (USER_AGREEMENT, ROOTMENU or MAINMENU) and what was written to the shared preferences. Server
 * behaviour is steered through GameServer's static fields, which the After method resets so that
 * settings from one test cannot leak into the next. The TestEnv rule gives each test its server,
 * its preferences and helpers that register accounts and sign them in. The last test feeds
 * GameConfigParser a configuration string directly, to pin down how each line is stored.
 */
package com.ralnovio.seabattleworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;

import com.ralnovio.seabattleworld.activity.MainActivity;
import com.ralnovio.seabattleworld.activity.RootActivity;
import com.ralnovio.seabattleworld.activity.RootMenuActivity;
import com.ralnovio.seabattleworld.activity.UserAgreementActivity;
import com.ralnovio.seabattleworld.utils.GameConfigParser;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import gameserver.GameServer;

/**
 * The start-up chain behind the licence check (what allow() invokes), the agreement screen and the
 * root menu, against the game server stand-in.
 */
@RunWith(AppTestRunner.class)
public class StartupChainTest {
	@Rule
	public TestEnv env = new TestEnv();

	@After
	public void resetServerSettings() {
		// minVersion, bannedVersions, refusedDevices and guestsPerDevice are static, so without
		// this reset a test that tightens them would change every later test.
		GameServer.minVersion = null;
		GameServer.bannedVersions.clear();
		GameServer.refusedDevices.clear();
		GameServer.guestsPerDevice = 3;
	}

	/** Starts the root screen (the licence stand-in refuses) and runs what allow() runs. */
	private RootActivity allowed() throws Exception {
		// RootActivity stops at the refused licence, so invoking connectToServer runs the path an
		// accepted licence would take.
		RootActivity root = env.start(RootActivity.class, "ROOT");
		Method connect = RootActivity.class.getDeclaredMethod("connectToServer");
		// connectToServer is private, so access must be opened before invoke.
		connect.setAccessible(true);
		connect.invoke(root);
		// Lets the queued server work finish before callers read the next action or the
		// preferences.
		TestEnv.settle();
		return root;
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void firstStartShowsTheAgreementAndAgreeRestartsTheApp() throws Exception {
		// With the agreement not yet accepted, the chain must stop at the agreement screen instead
		// of a menu.
		env.prefs().edit().putBoolean("user_eula_accepted", false).commit();
		allowed();
		assertEquals("USER_AGREEMENT", env.nextAction());

		UserAgreementActivity agreement = env.start(UserAgreementActivity.class, "USER_AGREEMENT");
		agreement.findViewById(R.id.view_eula).performClick();
		// The view button opens the agreement text through an ACTION_VIEW intent.
		assertEquals(Intent.ACTION_VIEW, shadowOf(env.app).getNextStartedActivity().getAction());
		agreement.findViewById(R.id.agree).performClick();
		assertTrue(env.prefs().getBoolean("user_eula_accepted", false));
		assertTrue(agreement.isFinishing());
		Intent restart = shadowOf(env.app).getNextStartedActivity();
		// Agreeing restarts through MainActivity, which starts ROOT again, so the whole chain runs
		// a second time and now reaches the root menu.
		assertEquals(MainActivity.class.getName(), env.app.getPackageManager().resolveActivity(restart, 0).activityInfo.name);
		Robolectric.buildActivity(MainActivity.class, restart).setup();
		assertEquals("ROOT", env.nextAction());
		allowed();
		assertEquals("ROOTMENU", env.nextAction());
	}

	@Test
	public void withoutAccountTheChainEndsInTheRootMenu() throws Exception {
		RootActivity root = allowed();
		assertEquals("ROOTMENU", env.nextAction());
		assertTrue(root.isFinishing());
		// Even without an account the chain loads the configuration: the server address and the
		// values under l6 and l6_low are stored before the root menu opens.
		assertEquals("127.0.0.1", env.prefs().getString("fe_server_ip", ""));
		assertEquals("God", env.prefs().getString("l6", ""));
		assertEquals(10000, env.prefs().getInt("l6_low", 0));
	}

	@Test
	public void storedAccountLogsInToTheMainMenu() throws Exception {
		env.register("anna@example.org", "Anna", "secret1");
		// The address is stored in different letter case and with an empty nickname, so reaching
		// the main menu shows that e-mail matches regardless of case and that the nickname is
		// filled in from the server.
		env.signIn("Anna@Example.org", "", "secret1");
		allowed();
		assertEquals("MAINMENU", env.nextAction());
		assertEquals("Anna", env.prefs().getString("nickname", ""));
	}

	@Test
	public void wrongStoredPasswordEndsInTheRootMenu() throws Exception {
		env.register("anna@example.org", "Anna", "secret1");
		env.signIn("anna@example.org", "Anna", "wrong1");
		allowed();
		assertEquals("ROOTMENU", env.nextAction());
	}

	@Test
	public void blockedUserIsSignedOutToTheRootMenu() throws Exception {
		env.register("anna@example.org", "Anna", "secret1");
		// The account is blocked on the server, so the chain must sign out: it ends in the root
		// menu, and the stored e-mail and password are removed.
		env.server.user("anna@example.org").blocked = true;
		env.signIn("anna@example.org", "Anna", "secret1");
		allowed();
		assertEquals("ROOTMENU", env.nextAction());
		assertFalse(env.prefs().contains("email"));
		assertFalse(env.prefs().contains("password"));
	}

	@Test
	public void oldOrBannedVersionShowsTheUpdateDialog() throws Exception {
		String update = env.app.getString(R.string.you_need_to_download_an_update);
		// Runs two passes, first with a minimum version above the app's and then with an explicit
		// ban on the app's version; both must give the same update dialog.
		for (int i = 0; i < 2; i++) {
			if (i == 0) {
				GameServer.minVersion = "1.5";
			} else {
				GameServer.minVersion = null;
				GameServer.bannedVersions.add("1"); // as a float it is the app's 1.0
			}
			RootActivity root = env.start(RootActivity.class, "ROOT");
			// Keeps the licence dialog from start-up, so the check below proves that a new dialog
			// was shown rather than the refusal.
			AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
			Method connect = RootActivity.class.getDeclaredMethod("connectToServer");
			connect.setAccessible(true);
			connect.invoke(root);
			TestEnv.settle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertNotSame(licence, dialog);
			assertEquals(update, message(dialog));
			// No action is started, because the update dialog halts the chain.
			assertNull(env.nextAction());
		}
	}

	@Test
	public void guestIsRegisteredAndGoesToTheMainMenu() {
		shadowOf(env.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		RootMenuActivity menu = env.start(RootMenuActivity.class, "ROOTMENU");
		menu.findViewById(R.id.guest).performClick();
		// The guest button asks for confirmation, and the positive button starts registration.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.settle();
		assertEquals("MAINMENU", env.nextAction());
		String email = env.prefs().getString("email", "");
		// The stored e-mail is the address the server made for the guest; looking it up proves the
		// account is flagged as a guest and that its nickname was copied locally.
		GameServer.User guest = env.server.user(email);
		assertTrue(guest.guest);
		assertEquals(guest.nickname, env.prefs().getString("nickname", ""));
	}

	@Test
	public void refusedDeviceGetsItsDialog() {
		shadowOf(env.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// With one guest allowed per device, the three passes give three outcomes. The first
		// creates a guest and opens the main menu. The second shows a "Guest Account" dialog and
		// leaves the button enabled. The third, with the device refused by brand and model, shows
		// "Device Blocked" and disables the button.
		GameServer.guestsPerDevice = 1;
		for (String title : new String[] {null, "Guest Account", "Device Blocked"}) {
			if (title != null && title.equals("Device Blocked")) {
				GameServer.refusedDevices.add(android.os.Build.BRAND + " " + android.os.Build.MODEL);
			}
			// Removing the stored e-mail makes each pass start as a device with no signed-in
			// account.
			env.prefs().edit().remove("email").commit();
			RootMenuActivity menu = env.start(RootMenuActivity.class, "ROOTMENU");
			menu.findViewById(R.id.guest).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			TestEnv.settle();
			if (title == null) {
				assertEquals("MAINMENU", env.nextAction());
			} else {
				assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
				assertEquals(title.equals("Guest Account"), menu.findViewById(R.id.guest).isEnabled());
			}
		}
		// Only the first pass created an account on the server.
		assertEquals(1, env.server.users.size());
	}

	@Test
	public void rootMenuButtonsAndExistingSignIn() {
		RootMenuActivity menu = env.start(RootMenuActivity.class, "ROOTMENU");
		menu.findViewById(R.id.create_account).performClick();
		assertEquals("CREATE_ACCOUNT", env.nextAction());
		menu.findViewById(R.id.login).performClick();
		assertEquals("LOGIN", env.nextAction());

		// Once an account is stored, opening the root menu forwards straight to the main menu and
		// finishes.
		env.signIn("anna@example.org", "Anna", "secret1");
		menu = env.start(RootMenuActivity.class, "ROOTMENU");
		assertEquals("MAINMENU", env.nextAction());
		assertTrue(menu.isFinishing());
	}

	@Test
	public void configurationLines() {
		env.prefs().edit().putString("fe_server_ip", "10.0.0.7").putBoolean("user_eula_accepted", true).commit();
		// Lines are separated by ';' and the key from the value by '|'. The string covers flags, a
		// list key given twice, a value holding an extra '|', a bare key, a NULL server address
		// and values stored under other preference keys.
		GameConfigParser.parseConfiguration(env.app, "blocked|1;android_banned_version|1.0;android_banned_version|2.1;"
				+ "l1|Beginner|x;l2;android_server_ip|NULL;eula_accepted|0;chat_enabled|2;android_premium|0");
		assertTrue(env.prefs().getBoolean("blocked", false));
		// Repeated android_banned_version lines are gathered into one '|'-joined list under
		// banned_version_list.
		assertEquals("1.0|2.1", env.prefs().getString("banned_version_list", null));
		assertFalse(env.prefs().contains("l1")); // a value holding '|' drops the line
		assertEquals("", env.prefs().getString("l2", null)); // a bare key is NULL, stored as ""
		assertEquals("10.0.0.7", env.prefs().getString("android_server_ip", ""));
		// eula_accepted 0 does not clear an agreement already accepted on this device.
		assertTrue(env.prefs().getBoolean("user_eula_accepted", false));
		// chat_enabled 2 is read as true and stored under the key chat.
		assertTrue(env.prefs().getBoolean("chat", false));

		// one bad number drops the whole configuration, the previous values stay
		GameConfigParser.parseConfiguration(env.app, "blocked|0;l1_low|x");
		// l1_low must be a number, and x fails to parse, so blocked|0 earlier in the same string
		// is not applied either.
		assertTrue(env.prefs().getBoolean("blocked", false));
		assertEquals("1.0|2.1", env.prefs().getString("banned_version_list", null));
	}
}
