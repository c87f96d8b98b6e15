/* Stand-in for the AdMob mediation adapter (the Google Mobile Ads SDK is not available here): only its class
 * literal is used, as the key of the network extras in an AdRequest. */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
