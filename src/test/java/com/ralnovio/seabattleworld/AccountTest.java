/*
 * Drives the sign-in, registration and password-reset screens through their views under
 * Robolectric, and checks the dialogs they show, the preferences they store and the user records
 * in env.server. Each test registers users through the TestEnv rule and starts screens with
 * env.start or Robolectric.buildActivity. It then types into fields with type, clicks buttons, and
 * calls TestEnv.settle so network replies arrive before it asserts. assertDialog reads the latest
 * AlertDialog and dismisses it. ok presses the positive button where a confirmation stands between
 * a click and its request. Two cases hold replies with TestEnv.holdRequests, so a screen can be
 * recreated while its request is still pending.
 */
package com.ralnovio.seabattleworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;

import com.ralnovio.seabattleworld.activity.ConfirmPasswordResetActivity;
import com.ralnovio.seabattleworld.activity.CreateAccountActivity;
import com.ralnovio.seabattleworld.activity.LoginActivity;
import com.ralnovio.seabattleworld.activity.PasswordResetActivity;
import com.ralnovio.seabattleworld.activity.RootMenuActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import gameserver.GameServer;

/** The account screens: sign-in, registration, password reset, driven as a user does against the stand-in. */
@RunWith(AppTestRunner.class)
public class AccountTest {
	/**
	 * Per-test environment, used for the application (env.app), the server's user and game records
	 * (env.server), the stored preferences (env.prefs()) and the helpers register, start, signIn
	 * and nextAction.
	 */
	@Rule
	public TestEnv env = new TestEnv();

	@Before
	public void grantLocation() {
		// Runs before each test, so every screen started here finds fine location already granted
		// to the application.
		shadowOf(env.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@Test
	public void loginByEmailOrNicknameStoresCredentialsSyncsAchievementsAndReachesMainMenu() throws Exception {
		env.register("ann@example.com", "Ann", "secret1");
		// The achievement exists only in the server record, so the local achievements set checked
		// at the end shows that sign-in copied it down.
		env.server.user("ann@example.com").achievements.add("FirstGame");
		ActivityController<RootMenuActivity> root = Robolectric.buildActivity(RootMenuActivity.class).setup();
		// The root menu's login button only starts an intent; nextAction gives the value to
		// compare with, and the login screen is started on its own below.
		root.get().findViewById(R.id.login).performClick();
		assertEquals("LOGIN", env.nextAction());
		// The root menu is paused and stopped here, so restarting it at the end shows where it
		// sends a user who has signed in.
		root.pause().stop();
		LoginActivity login = env.start(LoginActivity.class, "LOGIN");

		login.findViewById(R.id.resetpassword).performClick();
		// The reset link starts its screen by class, so the expected value is the class name
		// rather than an action string.
		assertEquals(PasswordResetActivity.class.getName(), env.nextAction());
		// A second login screen takes the create-account click, so the one held in login keeps its
		// state for the steps below.
		env.start(LoginActivity.class, "LOGIN").findViewById(R.id.create_account_tv).performClick();
		assertEquals("CREATE_ACCOUNT", env.nextAction());
		type(login, R.id.email_address, "Ann@Example.com");
		login.findViewById(R.id.login).performClick();
		// An empty password is refused before any request goes out, so no settle is needed before
		// the dialog check.
		assertDialog(R.string.illegal_password, R.string.you_must_enter_a_password_for_your_account);
		type(login, R.id.password, "wrong1");
		login.findViewById(R.id.login).performClick();
		TestEnv.settle();
		// A wrong password gets the could-not-connect dialog rather than a password-specific one,
		// and the screen stays open.
		assertDialog(R.string.sea_battle_world, R.string.could_not_connect_try_later);
		assertFalse(login.isFinishing());

		// a screen recreated before the reply drops it instead of crashing on its cleared fields
		ActivityController<LoginActivity> shown = Robolectric.buildActivity(LoginActivity.class).setup();
		type(shown.get(), R.id.email_address, "ann@example.com");
		type(shown.get(), R.id.password, "secret1");
		// The latch keeps the request from completing until countDown, so recreate runs while the
		// reply is still pending.
		CountDownLatch hold = TestEnv.holdRequests();
		shown.get().findViewById(R.id.login).performClick();
		shown.recreate();
		hold.countDown();
		TestEnv.settle();
		// Nothing was stored: the reply meant for the replaced screen instance is dropped.
		assertEquals("", env.prefs().getString("email", ""));

		// Signing in by nickname: the stored email is the account's address, not the text typed
		// here.
		type(login, R.id.email_address, "ann");
		type(login, R.id.password, "secret1");
		login.findViewById(R.id.login).performClick();
		TestEnv.settle();
		assertTrue(login.isFinishing());
		assertEquals("ann@example.com", env.prefs().getString("email", ""));
		assertEquals("Ann", env.prefs().getString("nickname", ""));
		assertEquals("secret1", env.prefs().getString("password", ""));
		// The server record's OS version is built from the device release string and API level,
		// for example "13 (API 33)".
		assertEquals(Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")", env.server.user("ann@example.com").osVersion);
		// Only the presence of nick_change_days is checked, not its value.
		assertTrue(env.prefs().contains("nick_change_days"));
		assertEquals(Collections.singleton("FirstGame"),
				env.app.getSharedPreferences("achievements", 0).getStringSet("unlocked", null));
		// After a successful sign-in, restarting the root menu starts the main menu.
		root.restart().resume();
		assertEquals("MAINMENU", env.nextAction());
	}

	@Test
	public void createAccountRefusesTakenEmailAndNicknameThenRegisters() throws Exception {
		env.register("bob@example.com", "Bob", "secret1");
		CreateAccountActivity create = env.start(CreateAccountActivity.class, "CREATE_ACCOUNT");
		// Both the mixed-case address and the lower-case nickname clash with the existing account;
		// the two dialogs below show that email and nickname are compared case-insensitively.
		type(create, R.id.email_address, "Bob@Example.com");
		type(create, R.id.nickname, "bob");
		type(create, R.id.password, "secret2");
		// Mismatched passwords are refused at once, before any confirmation dialog or request.
		type(create, R.id.password_again, "secret3");
		create.findViewById(R.id.sign_up).performClick();
		assertDialog(R.string.illegal_password, R.string.entered_passward_no_match);
		type(create, R.id.password_again, "secret2");
		create.findViewById(R.id.sign_up).performClick();
		// Sign-up first shows a confirmation; the request goes out only after its positive button,
		// and settle waits for the reply.
		ok();
		TestEnv.settle();
		assertDialog(R.string.registration_failed, R.string.this_email_address_already_reg);
		type(create, R.id.email_address, "Carl@Example.com");
		create.findViewById(R.id.sign_up).performClick();
		ok();
		TestEnv.settle();
		assertDialog(R.string.registration_failed, R.string.nickname_occupied_info);
		// The failed attempts stored no account locally.
		assertEquals("", env.prefs().getString("email", ""));

		type(create, R.id.nickname, "Carl");
		create.findViewById(R.id.sign_up).performClick();
		ok();
		TestEnv.settle();
		// Only the title of the success dialog is checked; pressing its button afterwards finishes
		// the screen.
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(env.app.getString(R.string.registration_succeeded), shadowOf(done).getTitle().toString());
		ok();
		assertTrue(create.isFinishing());
		assertEquals("carl@example.com", env.prefs().getString("email", ""));
		assertEquals("Carl", env.server.user("carl@example.com").nickname);

		// the screen is recreated before the reply: the new account is still stored
		ActivityController<CreateAccountActivity> again = Robolectric.buildActivity(CreateAccountActivity.class).setup();
		type(again.get(), R.id.email_address, "dora@example.com");
		type(again.get(), R.id.nickname, "Dora");
		type(again.get(), R.id.password, "secret4");
		type(again.get(), R.id.password_again, "secret4");
		CountDownLatch hold = TestEnv.holdRequests();
		again.get().findViewById(R.id.sign_up).performClick();
		// Confirming sends the request, which the latch holds; the screen is recreated before the
		// request is released.
		ok();
		again.recreate();
		hold.countDown();
		TestEnv.settle();
		// Unlike sign-in above, the reply still stores the new account after the screen was
		// recreated.
		assertEquals("dora@example.com", env.prefs().getString("email", ""));
		assertEquals("secret4", env.prefs().getString("password", ""));
	}

	@Test
	public void passwordResetWithTheMailedCodeChangesThePassword() throws Exception {
		env.register("dan@example.com", "Dan", "secret1");
		// Started with null instead of an action string.
		PasswordResetActivity reset = env.start(PasswordResetActivity.class, null);
		type(reset, R.id.email_address, "dan@example.com");
		reset.findViewById(R.id.continues).performClick();
		TestEnv.settle();
		// A known address finishes the reset screen and starts the confirm screen with USER_EMAIL
		// carrying the address.
		assertTrue(reset.isFinishing());
		Intent next = shadowOf(env.app).getNextStartedActivity();
		assertEquals("dan@example.com", next.getStringExtra("USER_EMAIL"));
		// The confirm screen is built from the intent that was actually started, so it receives
		// the same extras.
		ConfirmPasswordResetActivity confirm = Robolectric.buildActivity(ConfirmPasswordResetActivity.class, next).setup().get();

		confirm.findViewById(R.id.confirm).performClick();
		assertDialog(R.string.illegal_code, R.string.you_must_enter_your_code);
		// Reads the code the server generated for this address, so the test can make sure the next
		// attempt is wrong.
		String code = GameServer.getResetCode("dan@example.com");
		// Picks whichever of the two six-digit strings differs from the real code, so the attempt
		// is sure to fail.
		type(confirm, R.id.confirmation_code, code.equals("000000") ? "000001" : "000000");
		confirm.findViewById(R.id.confirm).performClick();
		TestEnv.settle();
		assertDialog(R.string.illegal_request, R.string.could_not_locate_your_password_reset);

		// a new code is asked for and replaces the mailed one
		confirm.findViewById(R.id.resend).performClick();
		TestEnv.settle();
		assertDialog(R.string.resend_confirmation_code, R.string.password_changed_info);
		// Resending replaces the code on the server, so the first code no longer matches.
		assertFalse(code.equals(GameServer.getResetCode("dan@example.com")));
		code = GameServer.getResetCode("dan@example.com");

		type(confirm, R.id.confirmation_code, code);
		confirm.findViewById(R.id.confirm).performClick();
		TestEnv.settle();
		assertDialog(R.string.password_changed, R.string.password_changed_info);
		// The confirmed reset leaves a new password for the address; signing in with it proves the
		// change, and the login stores it locally.
		String mailed = GameServer.getMailedPassword("dan@example.com");
		LoginActivity login = env.start(LoginActivity.class, "LOGIN");
		type(login, R.id.email_address, "dan@example.com");
		type(login, R.id.password, mailed);
		login.findViewById(R.id.login).performClick();
		TestEnv.settle();
		assertTrue(login.isFinishing());
		assertEquals(mailed, env.prefs().getString("password", ""));
	}

	/**
	 * Replaces the whole text of the field, so calling it again on the same field overwrites the
	 * earlier value, as the retries above rely on.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Presses the positive button of the dialog on top. */
	private static void ok() {
		// Idling the main looper runs whatever the click posted before the test goes on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertDialog(int title, int message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// Title and message are joined into one string, so a failing check shows both.
		assertEquals(env.app.getString(title) + ": " + env.app.getString(message), shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage());
		// Dismissed after the check, so it no longer shows over the screen in later steps.
		d.dismiss();
	}
}
