/* Stand-in for the Google Play licensing library (not available here): there is no licence server, so every
 * check is refused: checkAccess posts dontAllow(Policy.NOT_LICENSED) to the main thread, whatever the key,
 * policy or settings. */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}
}
