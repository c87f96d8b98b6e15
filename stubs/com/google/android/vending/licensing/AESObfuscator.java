/* Stand-in for the Google Play licensing library (not available here): the obfuscator built from a salt, the
 * package name and the device id. The refusing LicenseChecker stores nothing, so it has nothing to obfuscate. */
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
