/* Stand-in for the Google Mobile Ads SDK (not available here): the three ad sizes the project uses. A negative
 * height means "as tall as the content" (-2, the same value as ViewGroup.LayoutParams.WRAP_CONTENT); a negative
 * width means the full width (-1). */
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize SMART_BANNER = new AdSize(-1, -2);
	public static final AdSize LEADERBOARD = new AdSize(728, 90);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getHeight() {
		return height;
	}
}
