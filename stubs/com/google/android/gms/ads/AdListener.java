/* Stand-in for the Google Mobile Ads SDK (not available here): the ad event callbacks (the older API with an
 * int error code), all empty so a subclass overrides only what it needs. Called on the main thread. */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLeftApplication() {
	}

	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}
}
