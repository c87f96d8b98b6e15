/* Stand-in for the Google Mobile Ads SDK (not available here). initialize reports completion on the main thread.
 * failLoads (default: the system property "ads.fail") makes every AdView and InterstitialAd load fail with
 * ERROR_CODE_NO_FILL instead of succeeding, so that the callers' fallback paths run. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {

	public static final int ERROR_CODE_NO_FILL = 3;

	public static boolean failLoads = Boolean.getBoolean("ads.fail");

	private MobileAds() {
	}

	public static void initialize(Context context, final OnInitializationCompleteListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onInitializationComplete(new InitializationStatus() {
				});
			}
		});
	}
}
