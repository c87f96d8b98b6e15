/* Stand-in for the Facebook Audience Network SDK (not available here): settings shared by all its ads.
 * failLoads (default: the system property "ads.fail") makes every load end in onError (no fill) instead of
 * onAdLoaded, so that the callers' fallback paths run. */
package com.facebook.ads;

import java.util.HashSet;
import java.util.Set;

public final class AdSettings {

	public static boolean failLoads = Boolean.getBoolean("ads.fail");

	private static final Set<String> testDevices = new HashSet<String>();

	private AdSettings() {
	}

	public static synchronized void addTestDevice(String deviceIdHash) {
		testDevices.add(deviceIdHash);
	}
}
