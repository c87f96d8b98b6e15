/* Stand-in for the Facebook Audience Network SDK (not available here): a full-screen ad (the API before 6.0, with
 * setAdListener). loadAd reports onAdLoaded (or, with AdSettings.failLoads, onError with a no-fill AdError);
 * show() uses the loaded ad up and reports it displayed and then dismissed, as if the user closed it at once.
 * All callbacks are posted to the main thread; nothing is delivered after destroy(). */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private InterstitialAdListener adListener;
	private boolean loaded;
	private boolean destroyed;

	public InterstitialAd(Context context, String placementId) {
	}

	public void setAdListener(InterstitialAdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd() {
		if (destroyed) {
			return;
		}
		final boolean fail = AdSettings.failLoads;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (destroyed) {
					return;
				}
				loaded = !fail;
				if (adListener == null) {
					return;
				}
				if (fail) {
					adListener.onError(InterstitialAd.this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill"));
				} else {
					adListener.onAdLoaded(InterstitialAd.this);
				}
			}
		});
	}

	/** True from onAdLoaded until show(): an ad is shown once. */
	public boolean isAdLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded || destroyed) {
			return;
		}
		loaded = false;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && adListener != null) {
					adListener.onInterstitialDisplayed(InterstitialAd.this);
				}
				if (!destroyed && adListener != null) {
					adListener.onInterstitialDismissed(InterstitialAd.this);
				}
			}
		});
	}

	public void destroy() {
		destroyed = true;
		loaded = false;
		adListener = null;
		mainHandler.removeCallbacksAndMessages(null);
	}
}
