/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications when the
 * push_notification preference is on and the sender equals SENDER_ID. Each data-payload entry
 * becomes its own notification, with the key as notification id and the value as text. A
 * notification-payload message is shown under id 0. showNotification gives every notification the
 * app name as title, an intent that reopens RootActivity in a fresh task, and sound and vibration
 * chosen from preferences.
 */
package com.ralnovio.seabattleworld.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.activity.RootActivity;

import java.util.Map;

public class WBGFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = WBGFirebaseMessagingService.class.getSimpleName();

	private static final String KEY_TITLE = "title";
	private static final String EMPTY_TEXT = "";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_IMAGE = "image";
	private static final String KEY_ACTION = "action";
	private static final String KEY_DATA = "data";
	private static final String KEY_ACTION_DESTINATION = "action_destination";

	public static final String TYPE_1 = "1";
	public static final String TYPE_2 = "2";
	public static final String TYPE_3 = "3";
	public static final String TYPE_4 = "4";
	public static final String TYPE_5 = "5";
	public static final String TYPE_6 = "6";
	public static final String TYPE_7 = "7";
	public static final String TYPE_8 = "8";

	public static final String CODE_OK = "200";
	public static final String SENDER_ID = "YOUR_FCM_SENDER_ID";

	/**
	 * Shows a text notification. The first argument is parsed as the
	 * notification id.
	 * 
	 * @param title
	 * @param message
	 */
	private void showNotification(String title, String message) {
		Intent intent = new Intent(this, RootActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Uses request code 0 with FLAG_ONE_SHOT, so the pending intent can be sent only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

		String channelId = getString(R.string.default_notification_channel_id);
		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// The content title is always the app name, since the title argument serves only as the
		// id; sound is attached here only when push_sound is on.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(getBaseContext().getString(R.string.sea_battle_world)).setContentText(message).setAutoCancel(true).setSound(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("push_sound", false) ? defaultSoundUri : null).setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = notificationBuilder.build();
		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("push_vibrate", false)) {

			// Vibration and sound are added as defaults flags on the built notification, on top of
			// the builder settings.
			notification.defaults |= Notification.DEFAULT_VIBRATE;

		}

		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("push_sound", false)) {

			notification.defaults |= Notification.DEFAULT_SOUND;

		}

		// Since android Oreo notification channel is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android 8.0 and later need a channel, so one is created with the same id given to
			// the builder and default importance.
			NotificationChannel channel = new NotificationChannel(channelId, getBaseContext().getString(R.string.sea_battle_world), NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
		}

		// The id must be a decimal integer, or Integer.valueOf throws NumberFormatException;
		// posting with an id already shown replaces that notification.
		notificationManager.notify(Integer.valueOf(title), notification);
	}

	/**
	 * Dynamic Data Payload notification
	 * 
	 * @param data
	 */
	private void showDataPayload(Map<String, String> data) {
		for (Map.Entry<String, String> entry : data.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			Log.d(TAG, "key, " + key + " value " + value);
			// For example, data {'3': 'Your turn'} posts one notification with id 3 and text 'Your
			// turn'; a non-numeric key throws before any later entries are shown.
			showNotification(key, value);
		}
	}

	/**
	 * Called when message is received.
	 *
	 * @param remoteMessage
	 *            Object representing the message received from FCM.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "onMessageReceived");
		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("push_notification", false)) {

			Log.d(TAG, "From: " + remoteMessage.getFrom());

			// Messages from any other sender are discarded before either payload is handled.
			if (!remoteMessage.getFrom().equals(SENDER_ID)) {
				return;
			}
			if (remoteMessage.getData().size() > 0) {
				Log.d(TAG, "Message data payload: " + remoteMessage.getData());
				// A message carrying both payloads produces one notification per data entry plus
				// one more for the notification body.
				showDataPayload(remoteMessage.getData());
			}

			if (remoteMessage.getNotification() != null) {

				Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

				String title = remoteMessage.getNotification().getTitle();
				Log.d(TAG, "title: " + title);
				// The notification title is only logged, and id 0 is reused, so each such message
				// replaces the previous one.
				showNotification("0", remoteMessage.getNotification().getBody());
			}
		}
	}
}
