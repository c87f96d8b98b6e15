/* Stand-in for Firebase Cloud Messaging (not available here): the service that push messages and new tokens
 * are handed to. Nothing here receives pushes, so nothing calls these methods by itself; a host or a test may
 * call them directly. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	public void onNewToken(String token) {
	}
}
