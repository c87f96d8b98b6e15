/* Stand-in for the Google Mobile Ads SDK (not available here): a banner view. It shows a plain "Advertisement"
 * label; loadAd reports onAdLoaded (or, with MobileAds.failLoads, onAdFailedToLoad(ERROR_CODE_NO_FILL)) to the
 * listener, posted to the main thread. Nothing is delivered after destroy(). */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private AdListener adListener;
	private boolean destroyed;

	public AdView(Context context) {
		super(context);
		TextView label = new TextView(context);
		label.setText("Advertisement");
		label.setGravity(Gravity.CENTER);
		addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** The label fills whatever room the caller gives the view, so the size changes nothing here. */
	public void setAdSize(AdSize adSize) {
	}

	/** There is no ad network to ask for this unit. */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		if (destroyed) {
			return;
		}
		final boolean fail = MobileAds.failLoads;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (destroyed || adListener == null) {
					return;
				}
				if (fail) {
					adListener.onAdFailedToLoad(MobileAds.ERROR_CODE_NO_FILL);
				} else {
					adListener.onAdLoaded();
				}
			}
		});
	}

	/** Nothing refreshes in this stand-in, so there is nothing to pause. */
	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		destroyed = true;
		adListener = null;
		mainHandler.removeCallbacksAndMessages(null);
		removeAllViews();
	}
}
