/* Stand-in for the Google Mobile Ads SDK (not available here): the status handed to
 * OnInitializationCompleteListener. The project reads nothing from it. */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
