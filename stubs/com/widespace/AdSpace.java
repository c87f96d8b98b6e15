/* Stand-in for the Widespace SDK (not available here): an ad slot, shown as a view with a plain "Advertisement"
 * label. prefetchAd fetches an ad and reports onAdLoading, onAdLoaded and onPrefetchAd (or, with failLoads,
 * onNoAdRecieved); runAd fetches one first if none is loaded, then reports onAdPresenting/onAdPresented;
 * closeAd, or a tap on the ad (the user closing it), reports onAdClosing/onAdClosed. All callbacks are posted to
 * the main thread; nothing is delivered after destroy(). failLoads defaults to the system property "ads.fail". */
package com.widespace;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.widespace.adspace.models.PrefetchStatus;
import com.widespace.interfaces.AdAnimationEventListener;
import com.widespace.interfaces.AdErrorEventListener;
import com.widespace.interfaces.AdEventListener;

public class AdSpace extends FrameLayout {

	public static boolean failLoads = Boolean.getBoolean("ads.fail");

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private AdEventListener eventListener;
	private boolean loaded;
	private boolean destroyed;

	/**
	 * autoUpdate and autoStart are false in every caller: this stand-in neither refreshes nor starts an ad by
	 * itself.
	 */
	public AdSpace(Context context, String sid, boolean autoUpdate, boolean autoStart) {
		super(context);
		TextView label = new TextView(context);
		label.setText("Advertisement");
		label.setGravity(Gravity.CENTER);
		addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAd();
			}
		});
	}

	/** This stand-in asks for no permissions. */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	public void setAdEventListener(AdEventListener listener) {
		eventListener = listener;
	}

	/** Never called back: a missing ad is reported through onNoAdRecieved. */
	public void setAdErrorEventListener(AdErrorEventListener listener) {
	}

	/** Never called back: this stand-in does not animate. */
	public void setAdAnimationEventListener(AdAnimationEventListener listener) {
	}

	public void prefetchAd() {
		postToMain(new Runnable() {
			@Override
			public void run() {
				fetch();
			}
		});
	}

	public void runAd() {
		postToMain(new Runnable() {
			@Override
			public void run() {
				if (!loaded) {
					fetch();
				}
				if (loaded && eventListener != null) {
					eventListener.onAdPresenting(AdSpace.this, true, AdInfo.AdType.UNKNOWN);
				}
				if (loaded && eventListener != null) {
					eventListener.onAdPresented(AdSpace.this, true, AdInfo.AdType.UNKNOWN);
				}
			}
		});
	}

	public void closeAd() {
		postToMain(new Runnable() {
			@Override
			public void run() {
				if (!loaded) {
					return;
				}
				loaded = false;
				if (eventListener != null) {
					eventListener.onAdClosing(AdSpace.this, AdInfo.AdType.UNKNOWN);
				}
				if (eventListener != null) {
					eventListener.onAdClosed(AdSpace.this, AdInfo.AdType.UNKNOWN);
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
		loaded = false;
		eventListener = null;
		mainHandler.removeCallbacksAndMessages(null);
		setOnClickListener(null);
		removeAllViews();
	}

	/** Posts work to the main thread, unless the slot is destroyed by then. */
	private void postToMain(final Runnable action) {
		if (destroyed) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed) {
					action.run();
				}
			}
		});
	}

	private void fetch() {
		if (eventListener != null) {
			eventListener.onAdLoading(this);
		}
		loaded = !failLoads;
		if (!loaded) {
			if (eventListener != null) {
				eventListener.onNoAdRecieved(this);
			}
			return;
		}
		if (eventListener != null) {
			eventListener.onAdLoaded(this, AdInfo.AdType.UNKNOWN);
		}
		if (eventListener != null) {
			eventListener.onPrefetchAd(this, PrefetchStatus.READY);
		}
	}
}
