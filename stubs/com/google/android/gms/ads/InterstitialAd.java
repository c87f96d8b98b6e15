/* Stand-in for the Google Mobile Ads SDK (not available here): a full-screen ad (the older API, not a view).
 * loadAd reports onAdLoaded (or, with MobileAds.failLoads, onAdFailedToLoad(ERROR_CODE_NO_FILL)); show() uses the
 * loaded ad up and reports it opened and then closed, as if the user dismissed it at once. All callbacks are
 * posted to the main thread. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private AdListener adListener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	/** There is no ad network to ask for this unit. */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		final boolean fail = MobileAds.failLoads;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				loaded = !fail;
				if (adListener == null) {
					return;
				}
				if (fail) {
					adListener.onAdFailedToLoad(MobileAds.ERROR_CODE_NO_FILL);
				} else {
					adListener.onAdLoaded();
				}
			}
		});
	}

	/** True from onAdLoaded until show(): an ad is shown once. */
	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onAdOpened();
				}
				if (adListener != null) {
					adListener.onAdClosed();
				}
			}
		});
	}
}
