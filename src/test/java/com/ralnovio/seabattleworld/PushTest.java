/*
 * Tests push handling by calling the Firebase services directly, as the messaging host would.
 * receive() passes a message to a freshly created messaging service, and push() writes the three
 * push switches the services read. The tests check that each data entry becomes its own
 * notification with the chosen sound or vibration, and that a notification payload opens the root
 * activity when tapped. Nothing may show when push is off or the message comes from another
 * sender. For tokens, a new one is stored and sent only with push on; switching push off sends "0"
 * and deletes the instance id, as does removing the account.
 */
package com.ralnovio.seabattleworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.ralnovio.seabattleworld.activity.RemoveAccountActivity;
import com.ralnovio.seabattleworld.activity.RootActivity;
import com.ralnovio.seabattleworld.notification.WBGFirebaseIDService;
import com.ralnovio.seabattleworld.notification.WBGFirebaseMessagingService;
import com.ralnovio.seabattleworld.utils.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;

/** Push messages and tokens, handed to the services as the host would. */
@RunWith(AppTestRunner.class)
public class PushTest {
	@Rule
	public TestEnv env = new TestEnv();

	private NotificationManager notifications() {
		return (NotificationManager) env.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void receive(RemoteMessage message) {
		// Each call uses a new service instance, created before the message is handed over.
		Robolectric.buildService(WBGFirebaseMessagingService.class).create().get().onMessageReceived(message);
	}

	private void push(boolean on, boolean sound, boolean vibrate) {
		// All three switches are written in one commit before the service reads them.
		env.prefs().edit().putBoolean("push_notification", on).putBoolean("push_sound", sound).putBoolean("push_vibrate", vibrate).commit();
	}

	@Test
	public void eachDataEntryShowsOneNotificationWithSoundAsSet() {
		push(true, true, false);
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("5", "Ann made her move");
		data.put("6", "Bob invited you");
		receive(new RemoteMessage(WBGFirebaseMessagingService.SENDER_ID, data, null));
		// Two data entries give two notifications, and the entry key "6" becomes the notification
		// id.
		assertEquals(2, shadowOf(notifications()).size());
		Notification n = shadowOf(notifications()).getNotification(6);
		assertEquals("Bob invited you", shadowOf(n).getContentText().toString());
		// Masking keeps only the sound and vibrate bits. With sound on and vibrate off, just
		// DEFAULT_SOUND remains.
		assertEquals(Notification.DEFAULT_SOUND, n.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
		// The notification goes on the default channel named in resources, and that channel must
		// be registered.
		assertEquals(env.app.getString(R.string.default_notification_channel_id), n.getChannelId());
		assertNotNull(notifications().getNotificationChannel(n.getChannelId()));
	}

	@Test
	public void notificationPayloadVibratesAsSetAndTapOpensRoot() {
		push(true, false, true);
		receive(new RemoteMessage(WBGFirebaseMessagingService.SENDER_ID, null, new RemoteMessage.Notification("Sea Battle", "Your turn")));
		assertEquals(1, shadowOf(notifications()).size());
		// A payload with a notification and no data is posted under id 0, with only vibrate set.
		Notification n = shadowOf(notifications()).getNotification(0);
		assertEquals("Your turn", shadowOf(n).getContentText().toString());
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
		// Its tap intent is an activity intent for RootActivity.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(RootActivity.class.getName(), tap.getComponent().getClassName());
		assertTrue(shadowOf(n.contentIntent).isActivity());
	}

	@Test
	public void nothingShowsWithPushOffOrFromAnotherSender() {
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("5", "Ann made her move");
		// Two messages, each stopped by one condition: push off, then a foreign sender with push
		// on. Neither posts anything.
		push(false, true, true);
		receive(new RemoteMessage(WBGFirebaseMessagingService.SENDER_ID, data, new RemoteMessage.Notification("t", "b")));
		push(true, true, true);
		receive(new RemoteMessage("someone-else", data, new RemoteMessage.Notification("t", "b")));
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void newTokenIsStoredAndSentOnlyWithPushOn() throws Exception {
		env.register("ann@example.com", "Ann", "secret1");
		env.signIn("ann@example.com", "Ann", "secret1");
		WBGFirebaseIDService service = Robolectric.buildService(WBGFirebaseIDService.class).create().get();
		push(false, false, false);
		// With push off the new token is neither stored nor sent. With push on it is stored
		// locally and becomes the user's device token on the server.
		service.onNewToken("token-off");
		assertEquals(null, env.prefs().getString("registration_id", null));
		push(true, false, false);
		service.onNewToken("token-on");
		assertEquals("token-on", env.prefs().getString("registration_id", null));
		assertEquals("token-on", env.server.user("ann@example.com").deviceToken);
	}

	@Test
	public void pushSwitchSendsTheTokenOrZeroAndDeletesTheInstanceId() throws Exception {
		env.register("ann@example.com", "Ann", "secret1");
		env.signIn("ann@example.com", "Ann", "secret1");
		push(true, false, false);
		String token = FirebaseInstanceId.getInstance().getToken();
		// Opening the preference screen with push on sends the current token and stores it.
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		TestEnv.settle();
		assertEquals(token, env.server.user("ann@example.com").deviceToken);
		assertEquals(token, env.prefs().getString("registration_id", null));
		((CheckBoxPreference) screen.findPreference("push_notification")).setChecked(false);
		TestEnv.settle();
		assertEquals("0", env.server.user("ann@example.com").deviceToken);
		assertEquals("0", env.prefs().getString("registration_id", null));
		assertNotEquals(token, FirebaseInstanceId.getInstance().getToken());
	}

	@Test
	public void removingTheAccountDeletesTheInstanceId() throws Exception {
		env.register("ann@example.com", "Ann", "secret1");
		env.signIn("ann@example.com", "Ann", "secret1");
		String token = FirebaseInstanceId.getInstance().getToken();
		RemoveAccountActivity remove = env.start(RemoveAccountActivity.class, "REMOVE_ACCOUNT");
		// Confirming the removal deletes the user on the server and the instance id.
		remove.findViewById(R.id.remove_account).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.settle();
		assertEquals(null, env.server.user("ann@example.com"));
		assertNotEquals(token, FirebaseInstanceId.getInstance().getToken());
	}
}
