/*
 * Stores each new Firebase Cloud Messaging token in default shared preferences and, when an email
 * and password are saved, sends it to the game server. onNewToken acts only when the
 * push_notification preference is on, then calls registerToken. registerToken points ServerClient
 * at the saved server address and retries the update with doubling delays.
 */
package com.ralnovio.seabattleworld.notification;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.ralnovio.seabattleworld.network.ServerClient;
import com.ralnovio.seabattleworld.network.ServerException;

import java.util.Random;

public class WBGFirebaseIDService extends FirebaseMessagingService {

	private static final String TAG = WBGFirebaseIDService.class.getSimpleName();

	private static final int MAX_RETRIES = 3;
	private static final int BASE_DELAY_MS = 1000;
	private static final Random random = new Random();

	public void registerToken(String token) {
		// The first delay is randomized to 1000–1999 ms, for example 1500 ms, which becomes 3000
		// ms before the third attempt.
		long delay = BASE_DELAY_MS + random.nextInt(BASE_DELAY_MS);
		String email = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("email", "");
		String password = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("password", "");

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
		// The token is saved even when no credentials are stored, so it can be read later under
		// registration_id.
		editor.putString("registration_id", token);
		editor.commit();

		// Missing keys read as empty strings, and then the server call is skipped entirely.
		if (!email.equals("") && !password.equals("")) {
			ServerClient.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("android_server_ip", ""));
			// Retry with exponential backoff, starting from a randomized delay
			for (int i = 1; i <= MAX_RETRIES; i++) {
				try {
					// The call runs synchronously on the current thread, and enable_encryption
					// defaults to true when unset.
					String result = ServerClient.getInstance().updateUserDeviceToken(email, password, token, PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("enable_encryption", true));
					Log.d(TAG, "result: " + result);
					break;
				} catch (ServerException e) {
					// At most three calls are made, and the loop ends after the last failure
					// without sleeping, so there are at most two sleeps, for example 1500 + 3000
					// ms.
					if (i == MAX_RETRIES)
						break;
					try {
						Thread.sleep(delay);
						delay *= 2;
					} catch (InterruptedException ex) {
						// Restores the interrupt flag and stops retrying so the caller can still
						// see the interruption.
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		}
	}

	/**
	 * Called when a new FCM token is generated. The token is registered with
	 * the server only if push notifications are enabled.
	 */
	@Override
	public void onNewToken(String token) {

		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("push_notification", false)) {

			super.onNewToken(token);

			registerToken(token);
		}
	}

}
