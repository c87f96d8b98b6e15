/*
 * Wraps one Widespace AdSpace as a takeover AdProvider. refresh prefetches, and the AdSpace
 * callbacks set adLoaded and forward load, no-ad, error and closing events to the
 * WBGAdTakeoverListener. show hands the view, two string labels, the stopped flag and a dismiss
 * callback to TakeoverViews.showTakeover, and startTakeover runs the ad. adLoaded is shared by the
 * callbacks, refresh and isReady. unregister closes and destroys the AdSpace and leaves adSpace
 * null, after which the view methods return early.
 */
package com.ralnovio.seabattleworld.ads.widespace;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.widespace.AdInfo;
import com.widespace.AdSpace;
import com.widespace.adspace.models.AnimationDirection;
import com.widespace.adspace.models.PrefetchStatus;
import com.widespace.exception.ExceptionTypes;
import com.widespace.interfaces.AdAnimationEventListener;
import com.widespace.interfaces.AdErrorEventListener;
import com.widespace.interfaces.AdEventListener;
import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.ads.AdProvider;
import com.ralnovio.seabattleworld.ads.TakeoverViews;
import com.ralnovio.seabattleworld.ads.WBGAdTakeoverListener;

/**
 * Takeover ad shown through TakeoverViews.showTakeover, with events sent to a
 * WBGAdTakeoverListener. unregister leaves it with no AdSpace, so it cannot be reused.
 */
public class WidespaceTakeoverAd2 extends AdProvider {

	protected static final String TAG = "WidespaceTakeover";
	/**
	 * Set by onHidden and never cleared, so once it is true every later show passes true.
	 */
	private boolean stopped = false;
	/**
	 * True from onAdLoaded until the next refresh. isReady returns it, and it suppresses no-ad
	 * reports.
	 */
	private boolean adLoaded = false;
	private AdSpace adSpace;
	private WBGAdTakeoverListener takeoverListener;

	public WidespaceTakeoverAd2(Activity activity, String adProviderID) {
		super(activity);
		adSpace = new AdSpace(activity, adProviderID, false, false);
		// The listener fields are already set here, because field initializers run before the
		// constructor body.
		attachListeners();
		// Gives the view full-width, content-height params of its own before TakeoverViews adds it
		// anywhere.
		adSpace.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private AdEventListener adEventListener = new AdEventListener() {

		@Override
		public void onAdPresenting(AdSpace space, boolean flag, AdInfo.AdType type) {
		}

		@Override
		public void onAdPresented(AdSpace space, boolean flag, AdInfo.AdType type) {
		}

		@Override
		public void onAdLoading(AdSpace space) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "onAdLoading");
			}
		}

		@Override
		public void onAdLoaded(AdSpace space, AdInfo.AdType type) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "onAdLoaded");
			}
			// Kept even with no listener set, so isReady answers correctly for a caller that
			// attaches later. Only refresh resets it.
			adLoaded = true;
			if (takeoverListener != null) {
				if (AppConstants.debugEnabled) {
					Log.d(TAG, "wbgAdTakeoverListener");
				}
				takeoverListener.onLoaded(WidespaceTakeoverAd2.this);
			} else {
				if (AppConstants.debugEnabled) {
					Log.d(TAG, "no wbgAdTakeoverListener");
				}
			}
		}

		@Override
		public void onAdDismissing(AdSpace space, boolean flag, AdInfo.AdType type) {
		}

		@Override
		public void onAdDismissed(AdSpace space, boolean flag, AdInfo.AdType type) {
		}

		@Override
		public void onAdClosing(AdSpace space, AdInfo.AdType type) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "onAdClosing");
			}
			if (takeoverListener != null) {
				takeoverListener.onClose();
			}
		}

		@Override
		public void onAdClosed(AdSpace space, AdInfo.AdType type) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "onAdClosed");
			}
		}

		@Override
		public void onPrefetchAd(AdSpace space, PrefetchStatus status) {
		}

		@Override
		public void onNoAdRecieved(AdSpace space) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "onNoAdRecieved");
			}
			// Reported only before a load. Example: once onAdLoaded has set the flag, a later
			// no-ad notice is dropped until refresh clears it.
			if (takeoverListener != null && !adLoaded) {
				takeoverListener.onFailedLoad("No ads");
			}
		}
	};

	private AdErrorEventListener adErrorListener = new AdErrorEventListener() {
		@Override
		public void onFailedWithError(Object object, ExceptionTypes exceptionTypes, String errorMessage, Exception exception) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "onFailedWithError : error message # " + errorMessage);
			}
			// Forwarded regardless of adLoaded and with the same text as the no-ad case, so the
			// listener cannot tell an error from an empty response.
			if (takeoverListener != null) {
				takeoverListener.onFailedLoad("No ads");
			}

		}
	};

	/**
	 * Logging only; none of these callbacks change state.
	 */
	private AdAnimationEventListener adAnimationListener = new AdAnimationEventListener() {

		@Override
		public void onAnimatingOut(AdSpace space, int x, int y, int width, int height) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "onAnimatingOut");
			}
		}

		@Override
		public void onAnimatingIn(AdSpace space, int x, int y, int width, int height) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "onAnimatingIn");
			}
		}

		@Override
		public void onAnimatedOut(AdSpace space, int x, int y, int width, int height) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "onAnimatedOut");
			}
		}

		@Override
		public void onAnimatedIn(AdSpace space, int x, int y, int width, int height) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "onAnimatedIn");
			}
		}

		@Override
		public void onAdResized(AdSpace space, int width, int height) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "onAdResized");
			}
		}

		@Override
		public void onAdExpanded(AdSpace space, AnimationDirection direction, int width, int height) {
		}

		@Override
		public void onAdCollapsed(AdSpace space, AnimationDirection direction, int width, int height) {
		}
	};

	private void attachListeners() {
		if (adSpace == null) {
			return;
		}
		adSpace.setAdEventListener(adEventListener);
		adSpace.setAdErrorEventListener(adErrorListener);
		adSpace.setAdAnimationEventListener(adAnimationListener);
	}

	@Override
	public void destroy() {
		// Same teardown as unregister. A repeated call finds adSpace null and only clears fields.
		unregister();
	}

	@Override
	public void show(RelativeLayout root, Activity activity) {
		if (AppConstants.debugEnabled) {
			Log.d(TAG, "setAdViewToRoot");
		}
		// Checks a finishing activity, a missing adSpace and a null root in turn; activity itself
		// must be non-null because it is dereferenced here.
		if (activity.isFinishing()) {
			return;
		}
		if (adSpace == null) {
			return;
		}
		if (root == null) {
			return;
		}
		// stopped is read only here, so onHidden affects the next takeover shown, not one
		// already on screen. The views get the base context, while the labels come from the
		// activity.
		TakeoverViews.showTakeover(activity.getBaseContext(), root, adSpace, activity.getString(R.string.ad_by_ws), activity.getString(R.string.skip_ad), stopped, new TakeoverViews.DismissListener() {
			@Override
			public void onDismiss() {
				// The listener is looked up at dismiss time, so after unregister a dismissal is
				// silent. Both this path and onAdClosing call onClose, so the caller can receive
				// it twice for one ad.
				if (takeoverListener != null) {
					takeoverListener.onClose();
				}
			}
		});
		// Called after showTakeover so the ad view is drawn above its siblings in whatever parent
		// showTakeover placed it in.
		adSpace.bringToFront();
	}

	@Override
	public boolean isReady() {
		return adLoaded;
	}

	@Override
	public void pause() {
		if (adSpace != null) {
			adSpace.pause();
		}
	}

	@Override
	public void refresh() {
		if (AppConstants.debugEnabled) {
			Log.d(TAG, "refreshAd");
		}
		adLoaded = false;
		if (adSpace != null) {
			try {
				// An exception from prefetchAd is printed even outside debug builds, and the ad
				// stays not ready.
				adSpace.prefetchAd();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void resume() {
		if (adSpace != null) {
			adSpace.resume();
		}
	}

	@Override
	public void onHidden() {
		stopped = true;
	}

	@Override
	public void startTakeover() {
		if (adSpace != null) {
			// show does not run the ad; this is where runAd is called.
			adSpace.runAd();
		}
	}

	@Override
	public void unregister() {
		if (AppConstants.debugEnabled) {
			Log.d(TAG, "unRegisterAd");
		}
		// Cleared first so callbacks during closeAd and teardown, including the dismiss callback
		// passed to TakeoverViews, reach nobody.
		takeoverListener = null;
		try {
			if (adSpace != null) {
				// closeAd runs whenever adSpace exists, loaded or not. Its exceptions are caught
				// by the outer catch, and view removal failures by the inner one.
				adSpace.closeAd();
				try {
					if (adSpace.getParent() instanceof FrameLayout) {
						FrameLayout parent = (FrameLayout) adSpace.getParent();
						if (parent != null) {
							parent.removeView(adSpace);
						}
					} else if (adSpace.getParent() instanceof RelativeLayout) {
						RelativeLayout parent = (RelativeLayout) adSpace.getParent();
						if (parent != null) {
							parent.removeView(adSpace);
						}
					}
				} catch (RuntimeException e) {
					if (AppConstants.debugEnabled) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			if (AppConstants.debugEnabled) {
				e.printStackTrace();
			}
		}
		// Repeats the removal in case the block above threw before reaching it, then sets all
		// three AdSpace listeners to null and destroys the view.
		if (adSpace != null) {
			if (adSpace.getParent() instanceof FrameLayout) {
				FrameLayout parent = (FrameLayout) adSpace.getParent();
				if (parent != null) {
					parent.removeView(adSpace);
				}
			} else if (adSpace.getParent() instanceof RelativeLayout) {
				RelativeLayout parent = (RelativeLayout) adSpace.getParent();
				if (parent != null) {
					parent.removeView(adSpace);
				}
			}
			adSpace.setAdEventListener(null);
			adSpace.setAdErrorEventListener(null);
			adSpace.setAdAnimationEventListener(null);
			adSpace.destroyDrawingCache();
			adSpace.destroy();
		}
		adEventListener = null;
		adErrorListener = null;
		adAnimationListener = null;
		// adLoaded is kept, so isReady may still return true after teardown, while show,
		// startTakeover and the rest return early.
		adSpace = null;
	}

	@Override
	public void setAdListener(WBGAdTakeoverListener wbgAdTakeoverListener) {
		// Replaces any earlier listener. Past loads are not replayed, so check isReady after
		// attaching.
		takeoverListener = wbgAdTakeoverListener;
	}
}
