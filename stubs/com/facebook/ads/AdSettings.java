/* Stand-in for the Facebook Audience Network SDK (not available here): settings shared by all its ads.
 * failLoads (default: the system property "ads.fail") makes every load end in onError (no fill) instead of
 * onAdLoaded, so that the callers' fallback paths run. */
package com.facebook.ads;

public final class AdSettings {

	public static boolean failLoads = Boolean.getBoolean("ads.fail");

	private AdSettings() {
	}

	/** Every device is served the same stand-in ads, so there are no test devices to mark. */
	public static void addTestDevice(String deviceIdHash) {
	}
}
