/*
 * Wraps one Widespace AdSpace as a banner. refresh prefetches, and the AdSpace callbacks keep
 * adLoaded and tell the BannerListener about load, close and no-ad events. hasAdToDisplay reports
 * adLoaded, and setAdViewToRoot runs the ad and moves its view into a container. adLoaded is set
 * by onAdLoaded and cleared by refresh and by closing, so it tracks an ad that is currently
 * available rather than any past load. destroy releases the AdSpace and leaves adSpace null, after
 * which the other methods do nothing with the view.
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
import com.ralnovio.seabattleworld.ads.AdBanner;
import com.ralnovio.seabattleworld.ads.BannerListener;

public class WidespacePanoramaAd extends AdBanner {

	protected static final String TAG = "WidespacePanorama";

	private AdSpace adSpace;
	private BannerListener bannerListener;
	protected boolean adActive;
	private boolean adLoaded;
	/**
	 * Set once the view has been moved into a container and never reset, so later setAdViewToRoot
	 * calls only run the ad.
	 */
	private boolean layoutAttached = false;

	/**
	 * Height step that the constructor multiplies by sizeMultiplier.
	 */
	private static final int SIZE_UNIT = 90;

	public WidespacePanoramaAd(Activity context, String adProviderID,
			int sizeMultiplier) {
		super(context);
		// Example: sizeMultiplier 2 gives height 180 in the inherited height field. Zero or
		// negative multipliers are not checked.
		height = sizeMultiplier * SIZE_UNIT;
		adSpace = new AdSpace(context, adProviderID,
				false, false);
		// The listener fields are already set here, because field initializers run before the
		// constructor body.
		attachListeners();
	}

	private AdEventListener adEventListener = new AdEventListener() {

		@Override
		public void onAdPresenting(AdSpace space,
				boolean flag, AdInfo.AdType type) {
		}

		@Override
		public void onAdPresented(AdSpace space,
				boolean flag, AdInfo.AdType type) {
		}

		@Override
		public void onAdLoading(AdSpace space) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "onAdLoading");
			}
		}

		@Override
		public void onAdLoaded(AdSpace space,
				AdInfo.AdType type) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "onAdLoaded");
			}
			// Set whether or not a listener is attached, so hasAdToDisplay is right for a listener
			// registered later.
			adLoaded = true;
			if (bannerListener != null) {
				bannerListener.onLoaded(WidespacePanoramaAd.this);
			}
		}

		@Override
		public void onAdDismissing(AdSpace space,
				boolean flag, AdInfo.AdType type) {
		}

		@Override
		public void onAdDismissed(AdSpace space,
				boolean flag, AdInfo.AdType type) {
		}

		@Override
		public void onAdClosing(AdSpace space,
				AdInfo.AdType type) {
			// Cleared on both closing and closed, so hasAdToDisplay turns false as soon as closing
			// starts. A later no-ad notice is then reported again.
			adLoaded = false;
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "onAdClosing");
			}
			if (bannerListener != null) {
				bannerListener.onClosed();
			}
		}

		@Override
		public void onAdClosed(AdSpace space,
				AdInfo.AdType type) {
			adLoaded = false;
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "onAdClosed");
			}
		}

		@Override
		public void onPrefetchAd(AdSpace space,
				PrefetchStatus status) {
		}

		@Override
		public void onNoAdRecieved(AdSpace space) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "onNoAdRecieved");
			}
			// Dropped while an ad is loaded. Example: refresh, then onAdLoaded, gives onLoaded and
			// a no-ad notice now is ignored; after refresh clears the flag, the same notice calls
			// onFailed with NoAdWidespace.
			if (bannerListener != null && !adLoaded) {
				bannerListener.onFailed("NoAdWidespace");
			}
		}
	};

	private AdErrorEventListener adErrorListener = new AdErrorEventListener() {
		@Override
		public void onFailedWithError(Object source, ExceptionTypes exceptionType,
				String detailed, Exception exception) {
			// Errors are only logged. In this class a failure reaches the BannerListener only
			// through onNoAdRecieved.
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "onFailedWithError : error message # " + detailed);
			}
		}
	};

	/**
	 * Logging only; no state changes and no listener calls.
	 */
	private AdAnimationEventListener adAnimationListener = new AdAnimationEventListener() {

		@Override
		public void onAnimatingOut(AdSpace space,
				int x, int y, int width, int height) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "onAnimatingOut");
			}
		}

		@Override
		public void onAnimatingIn(AdSpace space,
				int x, int y, int width, int height) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "onAnimatingIn");
			}
		}

		@Override
		public void onAnimatedOut(AdSpace space,
				int x, int y, int width, int height) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "onAnimatedOut");
			}
		}

		@Override
		public void onAnimatedIn(AdSpace space,
				int x, int y, int width, int height) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "onAnimatedIn");
			}
		}

		@Override
		public void onAdResized(AdSpace space,
				int width, int height) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "onAdResized");
			}
		}

		@Override
		public void onAdExpanded(AdSpace space,
				AnimationDirection direction, int width, int height) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "onExpandAd");
			}
		}

		@Override
		public void onAdCollapsed(AdSpace space,
				AnimationDirection direction, int width, int height) {
			if (AppConstants.debugEnabled) {
				Log.d(TAG, "onCollapseAd");
			}
		}

	};

	private void attachListeners() {
		adSpace.setAdEventListener(adEventListener);
		adSpace.setAdErrorEventListener(adErrorListener);
		adSpace.setAdAnimationEventListener(adAnimationListener);
	}

	@Override
	public void remove() {
		// remove is the same teardown as destroy.
		destroy();
	}

	@Override
	public boolean hasAdToDisplay() {
		// Returns false after destroy, whatever adLoaded last held.
		if (adSpace == null) {
			return false;
		}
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
		// Cleared before prefetching so hasAdToDisplay is false until the new ad loads.
		adLoaded = false;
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
	}

	@Override
	public void destroy() {
		if (AppConstants.debugEnabled) {
			Log.d(TAG, "unRegister");
		}
		// Cleared first so callbacks that fire during closeAd or teardown reach no listener.
		bannerListener = null;
		try {
			if (adSpace != null) {
				// closeAd and the first removal run only while an ad is loaded. A failure in this
				// block is caught and printed in debug builds.
				if (hasAdToDisplay()) {
					adSpace.closeAd();
					FrameLayout parent;

					parent = (FrameLayout) adSpace.getParent();
					if (parent != null) {
						parent.removeView(adSpace);
					}
				}
			}
		} catch (Exception e) {
			if (AppConstants.debugEnabled) {
				e.printStackTrace();
			}
		}
		// Runs in every case. It removes the view from its parent again, then sets the three
		// AdSpace listeners to null before destroying it.
		if (adSpace != null) {
			FrameLayout parent;

			parent = (FrameLayout) adSpace.getParent();
			if (parent != null) {
				parent.removeView(adSpace);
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
		// After this, methods that touch adSpace do nothing and hasAdToDisplay returns false. A new
		// instance is needed.
		adSpace = null;
	}

	@Override
	public void setAdViewToRoot(FrameLayout container) {
		if (AppConstants.debugEnabled) {
			Log.d(TAG, "setAdViewToRoot");
		}
		if (adSpace == null) {
			return;
		}
		if (container == null) {
			return;
		}
		// runAd is called on every call, even when the view is already in place.
		adSpace.runAd();
		// the ad view is moved into the container only once
		if (!layoutAttached) {
			// Detaches the view from any earlier parent so it can be added to container, since an
			// Android view can have only one parent.
			FrameLayout parent = (FrameLayout) adSpace.getParent();
			if (parent != null) {
				parent.removeView(adSpace);
			}
			// Anything already in container is removed, so the ad view becomes its only child.
			container.removeAllViews();
			// Bottom-aligned and centred. These rules position container within its own parent and
			// are read only when that parent is a RelativeLayout.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			container.setLayoutParams(params);
			adSpace.bringToFront();
			// The same params object is reused for the ad view: full width, content height.
			container.addView(adSpace, params);
			container.requestLayout();
			layoutAttached = true;
		}
	}

	@Override
	public void setWBGBannerListener(BannerListener listener) {
		// Replaces any earlier listener. A load that already happened is not replayed, so callers
		// can check hasAdToDisplay.
		this.bannerListener = listener;
	}

}
