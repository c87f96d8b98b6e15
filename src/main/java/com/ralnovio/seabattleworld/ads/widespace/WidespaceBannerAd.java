/*
 * Wraps a Widespace AdSpace as a bottom banner. The constructor creates the AdSpace and hooks
 * three listeners. Only the event listener changes state: it sets or clears adLoaded and forwards
 * load, no-ad and closing events to an optional BannerListener, while the error and animation
 * listeners only log. refresh clears adLoaded and prefetches. setAdViewToRoot runs the ad on every
 * call but attaches the view to a root layout only once. pause and resume pass straight to the
 * AdSpace. destroy, also reached through remove, closes, detaches and releases it.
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

public class WidespaceBannerAd extends AdBanner {

    private static final String TAG = "WidespaceBanner";
    private AdSpace adSpace;
    private BannerListener listener;
    private boolean started = false;
    private boolean adLoaded = false;
    /**
     * layoutAttached becomes true after the first attach in setAdViewToRoot and is never cleared,
     * so later calls only run runAd.
     */
    private boolean layoutAttached = false;

    private static final int DEFAULT_HEIGHT = 50;

    public WidespaceBannerAd(Activity activity, String adUnit, int rowAdsPerScreen) {
        super(activity);
        // height is inherited from AdBanner and is set to a multiple of DEFAULT_HEIGHT; for
        // example, rowAdsPerScreen 2 gives 100. Nothing in this class reads it.
        height = rowAdsPerScreen * DEFAULT_HEIGHT;
        // set appropriate ad slot ID
        adSpace = new AdSpace(activity, adUnit, false, false);
        // Java runs field initializers right after super(), so the three listener fields below are
        // already set when registerListeners passes them to the AdSpace.
        registerListeners();
    }

    private void registerListeners() {
        adSpace.setAdEventListener(eventListener);
        // Set Custom error handler for the SDK
        adSpace.setAdErrorEventListener(errorListener);
        //Set listener to get notifications for Ad level animations and effects
        adSpace.setAdAnimationEventListener(animationListener);
    }

    /**
     * Of the three listeners, this one alone updates adLoaded or calls the BannerListener.
     */
    private AdEventListener eventListener = new AdEventListener() {

        @Override
        public void onAdPresenting(AdSpace arg0, boolean arg1, AdInfo.AdType arg2) {

        }

        @Override
        public void onAdPresented(AdSpace arg0, boolean arg1, AdInfo.AdType arg2) {
        }

        @Override
        public void onAdDismissing(AdSpace arg0, boolean arg1, AdInfo.AdType arg2) {

        }

        @Override
        public void onAdDismissed(AdSpace arg0, boolean arg1, AdInfo.AdType arg2) {
        }

        @Override
        public void onAdClosing(AdSpace arg0, AdInfo.AdType arg1) {
            if (AppConstants.debugEnabled) {
                Log.d(TAG, "onAdClosing");
            }
            if (listener != null) {
                // The BannerListener is told as the close begins; onAdClosed afterwards only logs.
                listener.onClosed();
            }
        }

        @Override
        public void onAdClosed(AdSpace arg0, AdInfo.AdType arg1) {
            if (AppConstants.debugEnabled) {
                Log.d(TAG, "onAdClosed");
            }
        }

        @Override
        public void onAdLoading(AdSpace arg0) {
            if (AppConstants.debugEnabled) {
                Log.d(TAG, "onAdLoading");
            }
        }

        @Override
        public void onAdLoaded(AdSpace arg0, AdInfo.AdType arg1) {
            if (AppConstants.debugEnabled) {
                Log.d(TAG, "onAdLoaded");
            }
            // hasAdToDisplay() becomes true here and stays true until refresh, a no-ad result, or
            // destroy.
            adLoaded = true;
            if (listener != null) {
                listener.onLoaded(WidespaceBannerAd.this);
            }
        }

        @Override
        public void onNoAdRecieved(AdSpace arg0) {
            if (AppConstants.debugEnabled) {
                Log.d(TAG, "onNoAdRecieved");
            }
            // A no-ad result clears adLoaded and reports an empty failure reason, the same as the
            // Facebook banner's error path.
            adLoaded = false;
            if (listener != null) {
                listener.onFailed("");
            }
        }

        @Override
        public void onPrefetchAd(AdSpace arg0, PrefetchStatus arg1) {
        }
    };

    /**
     * Errors reported here only log; they neither clear adLoaded nor notify the BannerListener.
     */
    private AdErrorEventListener errorListener = new AdErrorEventListener() {

        @Override
        public void onFailedWithError(Object arg0, ExceptionTypes arg1, String message, Exception arg3) {
            if (AppConstants.debugEnabled) {
                Log.d(TAG, "onFailedWithError : error message # " + message);
            }
        }
    };

    /**
     * Animation callbacks only log and keep no state.
     */
    private AdAnimationEventListener animationListener = new AdAnimationEventListener() {

        @Override
        public void onAnimatingOut(AdSpace arg0, int arg1, int arg2, int arg3, int arg4) {
            if (AppConstants.debugEnabled) {
                Log.d(TAG, "onAnimatingOut");
            }
        }

        @Override
        public void onAnimatingIn(AdSpace arg0, int arg1, int arg2, int arg3, int arg4) {
            if (AppConstants.debugEnabled) {
                Log.d(TAG, "onAnimatingIn");
            }
        }

        @Override
        public void onAnimatedOut(AdSpace arg0, int arg1, int arg2, int arg3, int arg4) {
            if (AppConstants.debugEnabled) {
                Log.d(TAG, "onAnimatedOut");
            }
        }

        @Override
        public void onAnimatedIn(AdSpace arg0, int arg1, int arg2, int arg3, int arg4) {
            if (AppConstants.debugEnabled) {
                Log.d(TAG, "onAnimatedIn");
            }
        }

        @Override
        public void onAdResized(AdSpace arg0, int arg1, int arg2) {
            if (AppConstants.debugEnabled) {
                Log.d(TAG, "onAdResized");
            }
        }

        @Override
        public void onAdExpanded(AdSpace arg0, AnimationDirection arg1, int arg2, int arg3) {

        }

        @Override
        public void onAdCollapsed(AdSpace arg0, AnimationDirection arg1, int arg2, int arg3) {

        }
    };

    @Override
    public void remove() {
        destroy();
    }

    @Override
    public boolean hasAdToDisplay() {
        // Checking adSpace first makes the result false after destroy, even though destroy leaves
        // adLoaded as it was.
        if (adSpace == null)
            return false;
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
        // adLoaded is cleared before the prefetch, so hasAdToDisplay() stays false until onAdLoaded
        // fires again.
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
        // unregister / destroy your Ad slot from the SDK
        try {
            // The ad is closed only while one is loaded; the view is always detached. Exceptions
            // from closeAd are swallowed so that destroy below still runs.
            if (adSpace != null) {
                if (hasAdToDisplay()) {
                    adSpace.closeAd();
                }
                // The cast requires the AdSpace's parent, when there is one, to be a FrameLayout,
                // as setAdViewToRoot makes it.
                FrameLayout parent = (FrameLayout) adSpace.getParent();
                if (parent != null) {
                    parent.removeView(adSpace);
                }
            }
        } catch (Exception e) {
            if (AppConstants.debugEnabled) {
                e.printStackTrace();
            }
        }
        if (adSpace != null) {
            // Only the event listener is detached before destroy; the error and animation
            // listeners are left set on the AdSpace.
            adSpace.setAdEventListener(null);
            adSpace.destroyDrawingCache();
            adSpace.destroy();
        }
        listener = null;
        eventListener = null;
        // With adSpace null, every method guarded by a null check here does nothing, and
        // setAdViewToRoot returns at once.
        adSpace = null;
    }

    @Override
    public void setAdViewToRoot(FrameLayout rootFrameLayout) {
        if (adSpace == null) {
            return;
        }
        // runAd runs on every call that gets past the first check, including calls with a null
        // root and repeat calls after the view is already attached.
        adSpace.runAd(); // Start processing ad now
        if (rootFrameLayout == null) {
            return;
        }
        if (layoutAttached) {
            return;
        }

        FrameLayout parent = (FrameLayout) adSpace.getParent();
        if (parent != null) {
            parent.removeView(adSpace);
        }
        // Everything already inside rootFrameLayout is removed, so afterwards the root holds only
        // the banner.
        rootFrameLayout.removeAllViews();

        RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // A rule value of -1 is RelativeLayout.TRUE, which anchors to the bottom. These params are
        // applied to the root itself, so the root must sit in a RelativeLayout. The same params
        // object is then reused for the AdSpace inside the root.
        parms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        rootFrameLayout.setLayoutParams(parms);

        adSpace.bringToFront();
        rootFrameLayout.addView(adSpace, parms);
        rootFrameLayout.requestLayout();

        layoutAttached = true;
    }

    @Override
    public void setWBGBannerListener(BannerListener wbgBannerListener) {
        this.listener = wbgBannerListener;
    }
}
