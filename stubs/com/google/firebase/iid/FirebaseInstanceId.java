/* Stand-in for Firebase Instance ID (not available here): the push token is made locally (random, URL-safe) and
 * kept in memory for the life of the process; deleteInstanceId drops it, so the next getToken makes a new one. */
package com.google.firebase.iid;

import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	private final SecureRandom random = new SecureRandom();
	private String token;

	private FirebaseInstanceId() {
	}

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public synchronized String getToken() {
		if (token == null) {
			byte[] bytes = new byte[32];
			random.nextBytes(bytes);
			token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		}
		return token;
	}

	public synchronized void deleteInstanceId() throws IOException {
		token = null;
	}
}
