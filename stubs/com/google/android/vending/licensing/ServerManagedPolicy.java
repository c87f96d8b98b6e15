/* Stand-in for the Google Play licensing library (not available here): the policy that follows the licence
 * server's answer. There is no licence server here, so it holds nothing; the LicenseChecker refuses whatever
 * the policy. */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
	}
}
