/* Stand-in for the Google Mobile Ads SDK (not available here): an ad request, built with AdRequest.Builder. There
 * is no ad network to pass the mediation adapters' extras to, so the request carries nothing. */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
