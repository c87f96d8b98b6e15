/* Stand-in for the Google Play licensing library (not available here): the type of the obfuscator a policy
 * stores its data with. */
package com.google.android.vending.licensing;

public interface Obfuscator {
}
