/* Stand-in for the Facebook Audience Network SDK (not available here): any ad, as passed to the callbacks. */
package com.facebook.ads;

public interface Ad {
}
