/* Stand-in for the Google Play licensing library (not available here): the licence policy type, and the
 * "not licensed" reason code (0x0231 = 561) that LicenseChecker passes to dontAllow. */
package com.google.android.vending.licensing;

public interface Policy {

	int NOT_LICENSED = 0x0231;
}
