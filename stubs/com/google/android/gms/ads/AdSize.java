/* Stand-in for the Google Mobile Ads SDK (not available here): the three ad sizes the project uses; the project
 * reads only their height. A negative height means "as tall as the content" (-2, the same value as
 * ViewGroup.LayoutParams.WRAP_CONTENT). */
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize SMART_BANNER = new AdSize(-2);
	public static final AdSize LEADERBOARD = new AdSize(90);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(250);

	private final int height;

	private AdSize(int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}
}
