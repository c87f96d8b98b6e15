/*
 * Drives the account settings screens and the screens their rows open as Robolectric activities.
 * An env rule holds a GameServer, the preferences and the application. Most tests register and
 * sign in, start a screen by its intent action, click rows or buttons, and press dialog buttons
 * through ok(). They then call TestEnv.settle() before asserting on dialog texts, server records,
 * preferences, caches or the next started activity. Two tests hold requests with a latch while
 * recreating the screen, to check that the reply is still stored.
 */
package com.ralnovio.seabattleworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.seabattleworld.activity.AccountSettingsActivity;
import com.ralnovio.seabattleworld.activity.ChangeEmailActivity;
import com.ralnovio.seabattleworld.activity.ChangeNickActivity;
import com.ralnovio.seabattleworld.activity.ChangePasswordActivity;
import com.ralnovio.seabattleworld.activity.ConvertAccountActivity;
import com.ralnovio.seabattleworld.activity.GuestAccountSettingsActivity;
import com.ralnovio.seabattleworld.activity.MainActivity;
import com.ralnovio.seabattleworld.activity.MainMenuActivity;
import com.ralnovio.seabattleworld.activity.RemoveAccountActivity;
import com.ralnovio.seabattleworld.activity.RootMenuActivity;
import com.ralnovio.seabattleworld.chat.ChatMessage;
import com.ralnovio.seabattleworld.network.ServerClient;
import com.ralnovio.seabattleworld.network.StringCodec;
import com.ralnovio.seabattleworld.storage.ChatHistoryStore;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.BitmapCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import gameserver.GameServer;

/** The account settings screens and the screens their rows lead to, driven against the stand-in. */
@RunWith(AppTestRunner.class)
public class AccountSettingsTest {
	/**
	 * As a JUnit rule, env is built fresh around every test, so accounts and preferences from one
	 * test do not carry into the next.
	 */
	@Rule
	public TestEnv env = new TestEnv();

	@Test
	public void rowsLeadToTheirScreensAndTheNicknameOnlyOncePerPeriod() throws Exception {
		signUp("fay@example.com", "Fay", "secret1");
		AccountSettingsActivity settings = env.start(AccountSettingsActivity.class, "ACCOUNTSETTINGS");
		// Rows 2, 3 and 4 open the nickname, password and e-mail screens; env.nextAction reads the
		// action of the next started intent.
		row(settings, 2).performClick();
		assertEquals("CHANGE_NICKNAME", env.nextAction());
		row(settings, 3).performClick();
		assertEquals("CHANGE_PASSWORD", env.nextAction());
		row(settings, 4).performClick();
		assertEquals("CHANGE_EMAIL", env.nextAction());

		// A 3-day period with the last change one minute ago makes the nickname row refuse:
		// nothing starts, and the dialog names the 3-day period.
		env.prefs().edit().putInt("nick_change_days", 3).putLong("last_nick_change_days", System.currentTimeMillis() - 60000).commit();
		row(settings, 2).performClick();
		assertEquals(null, env.nextAction());
		assertEquals("Sorry, but you may only change your nickname once every 3 day period.", message());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void galleryPictureIsCroppedScaledUploadedAndShown() throws Exception {
		signUp("gus@example.com", "Gus", "secret1");
		// With no camera feature, item 0 of the picture dialog leads straight to picking from the
		// gallery.
		shadowOf(env.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		shadowOf(env.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Uri photo = Uri.parse("content://gallery/1");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		square(400, Color.RED).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// Reading the photo URI then yields the bytes of a 400-pixel red JPEG.
		shadowOf(env.app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg.toByteArray()));
		// Registers the Gallery provider below, which answers the file-path query for that URI.
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		AccountSettingsActivity settings = env.start(AccountSettingsActivity.class, "ACCOUNTSETTINGS");

		row(settings, 0).performClick();
		ok();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ok();
		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		// The started intent is a wrapper whose EXTRA_INTENT holds the ACTION_PICK intent.
		assertEquals(Intent.ACTION_PICK, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		Intent crop = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop result hands back a 300-pixel bitmap in "data". The asserts below show that it
		// ends up 100 by 100 on the server, in the cache and in the row image.
		shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", square(300, Color.BLUE)));
		TestEnv.settle();

		byte[] uploaded = env.server.user("gus@example.com").picture;
		Bitmap onServer = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
		assertEquals(100, onServer.getWidth());
		assertEquals(100, onServer.getHeight());
		assertNotNull(BitmapCache.getInstance().getFromCache(AppUtils.getPictureCacheKey("gus@example.com")));
		Bitmap shown = ((BitmapDrawable) ((ImageView) row(settings, 0).findViewById(R.id.userImage)).getDrawable()).getBitmap();
		assertEquals(100, shown.getWidth());
	}

	@Test
	public void removePictureClearsItOnTheServerAndTheDevice() throws Exception {
		signUp("hal@example.com", "Hal", "secret1");
		// With a camera present, item 2 of the picture dialog is the removal choice, as the
		// confirmation text asserted below shows.
		shadowOf(env.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		env.server.user("hal@example.com").picture = new byte[] {1, 2, 3};
		String key = AppUtils.getPictureCacheKey("hal@example.com");
		// A picture is seeded both on the server and in the cache, so the test can see both
		// cleared.
		BitmapCache.getInstance().putInCache(key, square(100, Color.GREEN));
		AccountSettingsActivity settings = env.start(AccountSettingsActivity.class, "ACCOUNTSETTINGS");

		row(settings, 0).performClick();
		ok();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ok();
		assertEquals("Are you sure you want to remove your account picture?", message());
		ok();
		TestEnv.settle();
		assertEquals("Account Picture Removed", title());
		assertNull(env.server.user("hal@example.com").picture);
		assertNull(BitmapCache.getInstance().getFromCache(key));
	}

	@Test
	public void removeAccountOnlyWithoutActiveGamesThenClearsTheDeviceAndRestarts() throws Exception {
		signUp("ida@example.com", "Ida", "secret1");
		env.register("jon@example.com", "Jon", "secret1");
		GameServer.Game game = new GameServer.Game();
		game.id = 1;
		game.p1 = env.server.user("ida@example.com").id;
		game.p2 = env.server.user("jon@example.com").id;
		// An open game between the two users makes the first removal attempt show the Active Games
		// dialog instead of starting the remove screen.
		env.server.games.put(game.id, game);
		AccountSettingsActivity settings = env.start(AccountSettingsActivity.class, "ACCOUNTSETTINGS");
		settings.findViewById(R.id.remove_account).performClick();
		ok();
		TestEnv.settle();
		assertEquals("Active Games Present", title());
		assertTrue(message().contains("Sea Battle World"));
		assertEquals(null, env.nextAction());
		// After the status is set to 2, the same click goes on to REMOVE_ACCOUNT.
		game.status = 2;
		settings.findViewById(R.id.remove_account).performClick();
		ok();
		TestEnv.settle();
		assertEquals("REMOVE_ACCOUNT", env.nextAction());

		// Chat history and a saved gameList file are created here so that the removal can be seen
		// to delete them.
		new ChatHistoryStore(env.app).addMessage("jon@example.com", new ChatMessage("jon@example.com", "Jon", "ida@example.com", "Ida", new Date(), "hi"));
		File saved = new File(env.app.getFilesDir(), "gameList");
		assertTrue(saved.createNewFile());
		RemoveAccountActivity remove = env.start(RemoveAccountActivity.class, "REMOVE_ACCOUNT");
		remove.findViewById(R.id.remove_account).performClick();
		ok();
		TestEnv.settle();
		assertNull(env.server.user("ida@example.com"));
		assertEquals("You have been removed!", title());
		assertEquals("", env.prefs().getString("email", ""));
		assertFalse(saved.exists());
		assertTrue(new ChatHistoryStore(env.app).loadMessages("jon@example.com").isEmpty());
		// After removal the app is restarted at MainActivity and the remove screen finishes.
		Intent restart = shadowOf(env.app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(remove.isFinishing());
	}

	@Test
	public void logoutOnEitherSettingsScreenClosesTheMainMenuAndTheRootMenuShowsNext() throws Exception {
		signUp("kim@example.com", "Kim", "secret1");
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class, new Intent(TestEnv.ACTION + "MAINMENU")).setup();
		TestEnv.settle();
		assertFalse(menu.get().isFinishing());
		// The main menu is paused and stopped so that it is in the background when logout happens.
		menu.pause().stop();
		AccountSettingsActivity settings = env.start(AccountSettingsActivity.class, "ACCOUNTSETTINGS");
		assertEquals("Log out", ((TextView) settings.findViewById(R.id.logout)).getText().toString());
		settings.findViewById(R.id.logout).performClick();
		assertTrue(settings.isFinishing());
		// On resuming, the main menu sees the logout flag and finishes.
		menu.restart().resume();
		TestEnv.settle();
		assertTrue(menu.get().isFinishing());
		// Clearing the started intents lets nextAction report only what the root menu starts.
		shadowOf(env.app).clearNextStartedActivities();
		RootMenuActivity root = env.start(RootMenuActivity.class, "ROOTMENU");
		assertFalse(root.isFinishing());
		assertEquals(null, env.nextAction());

		// A second logout from the guest settings screen clears the e-mail and sets the flag
		// again.
		env.signIn("guest9@guest.invalid", "guest9", "guestpass1");
		GuestAccountSettingsActivity guest = env.start(GuestAccountSettingsActivity.class, "GUESTACCOUNTSETTINGS");
		assertEquals("Log out", ((TextView) guest.findViewById(R.id.logout)).getText().toString());
		guest.findViewById(R.id.logout).performClick();
		assertTrue(guest.isFinishing());
		assertEquals("", env.prefs().getString("email", ""));
		assertTrue(env.prefs().getBoolean("logout", false));
	}

	@Test
	public void guestSettingsLeadToConversionWhichRegistersTheGuest() throws Exception {
		// The guest reply is split on '|', which has to be escaped because split takes a regex;
		// its first two fields are the e-mail and nickname.
		String[] guest = ServerClient.getInstance().registerGuestUser("guestpass1", "SE", "0", "1.0", "35", "robolectric", false).split("\\|");
		env.signIn(guest[0], guest[1], "guestpass1");
		GuestAccountSettingsActivity settings = env.start(GuestAccountSettingsActivity.class, "GUESTACCOUNTSETTINGS");
		row(settings, 2).performClick();
		assertEquals("CHANGE_NICKNAME", env.nextAction());
		// Row 0 of the guest screen opens the conversion screen and closes the guest settings.
		row(settings, 0).performClick();
		assertEquals("CONVERTACCOUNT", env.nextAction());
		assertTrue(settings.isFinishing());

		ConvertAccountActivity convert = env.start(ConvertAccountActivity.class, "CONVERTACCOUNT");
		// The mixed-case address is looked up below in lower case, so the stored address is
		// lowercased.
		type(convert, R.id.email_address, "Lou@Example.com");
		type(convert, R.id.nickname, "Lou");
		type(convert, R.id.password, "secret1");
		// Mismatched passwords are refused by a dialog before any request is sent.
		type(convert, R.id.password_again, "secret2");
		convert.findViewById(R.id.convert_account).performClick();
		assertEquals(env.app.getString(R.string.entered_passward_no_match), message());
		type(convert, R.id.password_again, "secret1");
		convert.findViewById(R.id.convert_account).performClick();
		ok();
		TestEnv.settle();
		assertEquals("Conversion Succeeded", title());
		ok();
		assertEquals("ACCOUNTSETTINGS", env.nextAction());
		GameServer.User lou = env.server.user("lou@example.com");
		assertFalse(lou.guest);
		assertEquals("Lou", lou.nickname);
		// The server keeps the MD5 hex of the password, while the preferences keep the plain text.
		assertEquals(StringCodec.md5Hex("secret1"), lou.password);
		assertEquals("lou@example.com", env.prefs().getString("email", ""));
		assertEquals("secret1", env.prefs().getString("password", ""));

		// another guest's screen is recreated before the reply: the converted account is stored all the same
		guest = ServerClient.getInstance().registerGuestUser("guestpass2", "SE", "0", "1.0", "35", "robolectric", false).split("\\|");
		env.signIn(guest[0], guest[1], "guestpass2");
		// The screen is built without an intent action; the latch from holdRequests keeps the
		// request pending until countDown, so the recreate happens before the reply arrives.
		ActivityController<ConvertAccountActivity> shown = Robolectric.buildActivity(ConvertAccountActivity.class).setup();
		type(shown.get(), R.id.email_address, "max@example.com");
		type(shown.get(), R.id.nickname, "Max");
		type(shown.get(), R.id.password, "secret2");
		type(shown.get(), R.id.password_again, "secret2");
		CountDownLatch hold = TestEnv.holdRequests();
		shown.get().findViewById(R.id.convert_account).performClick();
		ok();
		shown.recreate();
		hold.countDown();
		TestEnv.settle();
		assertEquals("max@example.com", env.prefs().getString("email", ""));
		assertEquals("secret2", env.prefs().getString("password", ""));
	}

	@Test
	public void changeNicknameRefusesTheSameAndATakenOneThenStoresTheNew() throws Exception {
		signUp("mia@example.com", "Mia", "secret1");
		env.register("ned@example.com", "Ned", "secret1");
		ChangeNickActivity nick = env.start(ChangeNickActivity.class, "CHANGE_NICKNAME");
		// Saving with the field untouched is refused as already being the current nickname.
		nick.findViewById(R.id.save).performClick();
		assertEquals("This is already your nickname, update is not needed.", message());
		// Lower-case "ned" is still reported as taken by Ned's account.
		type(nick, R.id.new_nickname, "ned");
		nick.findViewById(R.id.save).performClick();
		ok();
		TestEnv.settle();
		assertEquals(env.app.getString(R.string.nickname_occupied), title());
		type(nick, R.id.new_nickname, "Mira");
		nick.findViewById(R.id.save).performClick();
		ok();
		TestEnv.settle();
		assertEquals(env.app.getString(R.string.your_nickname_was_changed), message());
		assertEquals("Mira", env.server.user("mia@example.com").nickname);
		assertEquals("Mira", env.prefs().getString("nickname", ""));
		// A successful save stamps the time of the change, which feeds the once-per-period check.
		assertTrue(env.prefs().getLong("last_nick_change_days", 0) > 0);
	}

	@Test
	public void changeEmailChecksTheAddressAndStoresTheNewOne() throws Exception {
		signUp("oli@example.com", "Oli", "secret1");
		env.register("pam@example.com", "Pam", "secret1");
		ChangeEmailActivity email = env.start(ChangeEmailActivity.class, "CHANGE_EMAIL");
		// An address without an at sign is refused at once, with no settle needed, so the check
		// runs before any request.
		type(email, R.id.new_email, "oli.example.com");
		email.findViewById(R.id.save).performClick();
		assertEquals(env.app.getString(R.string.illegal_email), title());
		type(email, R.id.new_email, "pam@example.com");
		email.findViewById(R.id.save).performClick();
		// A taken address is only reported after the server replies, hence the settle.
		TestEnv.settle();
		assertEquals(env.app.getString(R.string.email_occupied), title());
		type(email, R.id.new_email, "oli@example.org");
		email.findViewById(R.id.save).performClick();
		TestEnv.settle();
		assertEquals(env.app.getString(R.string.operation_succeeded), title());
		// The new address is stored as the secondary e-mail, and the account is still found under
		// its original address.
		assertEquals("oli@example.org", env.server.user("oli@example.com").secondaryEmail);
		assertEquals("oli@example.org", env.prefs().getString("secondary_email", ""));
	}

	@Test
	public void changePasswordChecksTheFieldsAndStoresTheNewOne() throws Exception {
		signUp("quin@example.com", "Quin", "secret1");
		ChangePasswordActivity password = env.start(ChangePasswordActivity.class, "CHANGE_PASSWORD");
		type(password, R.id.old_password, "secret1");
		// Three characters are below the 5-character minimum that the message states.
		type(password, R.id.new_password, "abc");
		password.findViewById(R.id.save).performClick();
		assertTrue(message().startsWith("Your password must be between 5 and 32"));
		type(password, R.id.new_password, "secret2");
		type(password, R.id.new_password_again, "secret3");
		password.findViewById(R.id.save).performClick();
		assertEquals(env.app.getString(R.string.entered_passward_no_match), message());
		type(password, R.id.new_password_again, "secret2");
		password.findViewById(R.id.save).performClick();
		TestEnv.settle();
		assertEquals(env.app.getString(R.string.your_account_password_was_changed), message());
		assertEquals(StringCodec.md5Hex("secret2"), env.server.user("quin@example.com").password);
		assertEquals("secret2", env.prefs().getString("password", ""));

		// recreated before the reply: the changed password is stored all the same
		ActivityController<ChangePasswordActivity> shown = Robolectric.buildActivity(ChangePasswordActivity.class).setup();
		type(shown.get(), R.id.old_password, "secret2");
		type(shown.get(), R.id.new_password, "secret4");
		type(shown.get(), R.id.new_password_again, "secret4");
		CountDownLatch hold = TestEnv.holdRequests();
		shown.get().findViewById(R.id.save).performClick();
		// The screen is recreated while the request is held, and the new password is still written
		// to the preferences once the reply is released.
		shown.recreate();
		hold.countDown();
		TestEnv.settle();
		assertEquals("secret4", env.prefs().getString("password", ""));
	}

	/** Registers the account on the stand-in and stores the sign-in as LoginActivity does. */
	private void signUp(String email, String nickname, String password) throws Exception {
		env.register(email, nickname, password);
		env.signIn(email, nickname, password);
	}

	private static View row(Activity a, int index) {
		// Rows are the children of the accountSettings layout in order, so the indexes used above
		// follow that layout.
		return ((LinearLayout) a.findViewById(R.id.accountSettings)).getChildAt(index);
	}

	/**
	 * A solid square bitmap of the given colour, used as picture data of a known size.
	 */
	private static Bitmap square(int size, int color) {
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String title() {
		// String.valueOf turns a missing title into "null" instead of throwing, so a failed assert
		// shows what was found.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	private static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Presses the positive button of the dialog on top. */
	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the click, so the next dialog or request
		// is in place before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The gallery app's content provider, for the file path column that MediaStore gives. */
	public static class Gallery extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {"_data"});
			c.addRow(new Object[] {"/sdcard/DCIM/photo.jpg"});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
