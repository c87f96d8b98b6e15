/* Stand-in for the Widespace SDK (not available here): facts about an ad; only its type is passed to the
 * callbacks. */
package com.widespace;

public final class AdInfo {

	private AdInfo() {
	}

	public enum AdType {
		UNKNOWN
	}
}
