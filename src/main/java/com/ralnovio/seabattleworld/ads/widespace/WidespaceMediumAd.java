/*
 * Wraps one Widespace AdSpace as an AdProvider. refresh prefetches an ad, and the AdSpace
 * callbacks set adLoaded and forward load, no-ad, error and closing events to the
 * WBGAdTakeoverListener given to setAdListener. show places the view through
 * TakeoverViews.fillLayout, and startTakeover runs the ad. adLoaded is the state shared by the
 * callbacks, refresh and isReady. unregister tears everything down and leaves adSpace null, and
 * every method that uses adSpace checks for that first.
 */
package com.ralnovio.seabattleworld.ads.widespace;

import android.app.Activity;
import android.util.Log;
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
import com.ralnovio.seabattleworld.ads.AdProvider;
import com.ralnovio.seabattleworld.ads.TakeoverViews;
import com.ralnovio.seabattleworld.ads.WBGAdTakeoverListener;

/**
 * Ad backed by one AdSpace that reports load, failure and close to a WBGAdTakeoverListener. After
 * unregister the AdSpace is gone, so the instance cannot show another ad.
 */
public class WidespaceMediumAd extends AdProvider {

	protected static final String TAG = "WidespaceMedium";
	private boolean stopped = false;
	/**
	 * True from onAdLoaded until the next refresh. isReady returns it, and it gates both the no-ad
	 * report and the close step in unregister.
	 */
	private boolean adLoaded = false;
	private AdSpace adSpace;
	/**
	 * Set by setAdListener and cleared first in unregister. Each callback checks it for null, so
	 * events arriving with no listener are only logged.
	 */
	private WBGAdTakeoverListener takeoverListener;

	public WidespaceMediumAd(Activity activity, String adProviderID) {
		super(activity);
		adSpace = new AdSpace(activity, adProviderID, false, false);
		// Instance field initializers, including the three anonymous listeners declared below, run
		// after super returns and before this line. attachListeners therefore registers non-null
		// listeners even though they appear further down.
		attachListeners();
	}

	/**
	 * Only the loading, loaded, closing, closed and no-ad callbacks do anything here; the others
	 * are empty.
	 */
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
			// Set even when no listener is attached yet, so a caller that registers later can
			// still poll isReady. Only refresh clears it.
			adLoaded = true;
			if (takeoverListener != null) {
				if (AppConstants.debugEnabled) {
					Log.d(TAG, "wbgAdTakeoverListener");
				}
				takeoverListener.onLoaded(WidespaceMediumAd.this);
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
			// Closing, not closed, is what reaches the listener. adLoaded is left true here, so
			// isReady stays true after the ad closes until refresh runs.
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
			// A no-ad notice is dropped once an ad has loaded. Example: refresh, then onAdLoaded,
			// then onNoAdRecieved gives one onLoaded and no failure; after another refresh the
			// same notice calls onFailedLoad.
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
			// Forwarded without checking adLoaded and with the same text as the no-ad case, so the
			// listener cannot tell an error from an empty response and may get a failure after
			// onLoaded.
			if (takeoverListener != null) {
				takeoverListener.onFailedLoad("No ads");
			}

		}
	};

	/**
	 * These callbacks only log; none of them change state or reach the listener.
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
		// Same teardown as unregister. A second call finds adSpace null and only clears fields
		// again.
		unregister();
	}

	@Override
	public void show(RelativeLayout root, Activity activity) {
		// activity is dereferenced here, so it must not be null. A finishing activity gets no view
		// added.
		if (activity.isFinishing()) {
			return;
		}
		if (adSpace == null) {
			return;
		}
		if (AppConstants.debugEnabled) {
			Log.d(TAG, "setAdViewToRoot");
		}
		// Only places the view; the ad is started by startTakeover through runAd.
		TakeoverViews.fillLayout(root, adSpace);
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
		// Cleared before prefetching so isReady stays false until onAdLoaded fires for the new
		// request.
		adLoaded = false;
		if (AppConstants.debugEnabled) {
			Log.d(TAG, "refreshAd");
		}
		if (adSpace != null) {
			adSpace.prefetchAd();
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
			adSpace.runAd();
		}
	}

	@Override
	public void unregister() {
		if (AppConstants.debugEnabled) {
			Log.d(TAG, "unRegisterAd");
		}
		// Dropped before closing so any callback that runs during teardown, such as onAdClosing,
		// finds no listener and reports nothing.
		takeoverListener = null;
		try {
			if (adSpace != null) {
				// closeAd and the first removal run only when an ad is loaded. Otherwise the
				// second pass below still detaches and destroys the view.
				if (isReady()) {
					adSpace.closeAd();
					// Removal has its own catch, so an exception from it is only printed in debug
					// builds and teardown goes on.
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
			}
		} catch (Exception e) {
			if (AppConstants.debugEnabled) {
				e.printStackTrace();
			}
		}
		// Runs whether or not the block above did. It repeats the parent removal for the not-ready
		// case or a failed first pass, then sets all three AdSpace listeners to null before
		// destroying the view. Only FrameLayout and RelativeLayout parents are handled in either
		// pass.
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
		// adLoaded is not reset, so isReady keeps its last value after teardown, while show,
		// startTakeover, pause, resume and refresh do nothing with the view.
		adSpace = null;
	}

	@Override
	public void setAdListener(WBGAdTakeoverListener wbgAdTakeoverListener) {
		// Replaces any earlier listener. A load that finished before this call is not replayed, so
		// callers can check isReady.
		takeoverListener = wbgAdTakeoverListener;
	}
}
