/* Stand-in for the Google Play licensing library (not available here): the result of a licence check,
 * delivered on the main thread. */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
