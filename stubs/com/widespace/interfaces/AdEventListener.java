/* Stand-in for the Widespace SDK (not available here): the ad life-cycle callbacks, called on the main thread.
 * "onNoAdRecieved" is spelt as the callers spell it. */
package com.widespace.interfaces;

import com.widespace.AdInfo;
import com.widespace.AdSpace;
import com.widespace.adspace.models.PrefetchStatus;

public interface AdEventListener {

	void onAdPresenting(AdSpace adSpace, boolean status, AdInfo.AdType adType);

	void onAdPresented(AdSpace adSpace, boolean status, AdInfo.AdType adType);

	void onAdDismissing(AdSpace adSpace, boolean status, AdInfo.AdType adType);

	void onAdDismissed(AdSpace adSpace, boolean status, AdInfo.AdType adType);

	void onAdClosing(AdSpace adSpace, AdInfo.AdType adType);

	void onAdClosed(AdSpace adSpace, AdInfo.AdType adType);

	void onAdLoading(AdSpace adSpace);

	void onAdLoaded(AdSpace adSpace, AdInfo.AdType adType);

	void onNoAdRecieved(AdSpace adSpace);

	void onPrefetchAd(AdSpace adSpace, PrefetchStatus status);
}
