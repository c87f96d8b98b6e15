/* Stand-in for the Facebook Audience Network SDK (not available here): a banner view (the API before 6.0, with
 * setAdListener). It shows a plain "Advertisement" label; loadAd reports onAdLoaded (or, with AdSettings.failLoads,
 * onError with a no-fill AdError), posted to the main thread. Nothing is delivered after destroy(). */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout implements Ad {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private AdListener adListener;
	private boolean destroyed;

	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
		TextView label = new TextView(context);
		label.setText("Advertisement");
		label.setGravity(Gravity.CENTER);
		addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/** Nothing reloads by itself in this stand-in, so there is nothing to turn off. */
	public void disableAutoRefresh() {
	}

	public void loadAd() {
		if (destroyed) {
			return;
		}
		final boolean fail = AdSettings.failLoads;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (destroyed || adListener == null) {
					return;
				}
				if (fail) {
					adListener.onError(AdView.this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill"));
				} else {
					adListener.onAdLoaded(AdView.this);
				}
			}
		});
	}

	public void destroy() {
		destroyed = true;
		adListener = null;
		mainHandler.removeCallbacksAndMessages(null);
		removeAllViews();
	}
}
