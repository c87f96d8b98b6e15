/* Stand-in for the Facebook Audience Network SDK (not available here): the banner sizes (50 and 90 dp high). */
package com.facebook.ads;

public enum AdSize {
	BANNER_HEIGHT_50,
	BANNER_HEIGHT_90
}
