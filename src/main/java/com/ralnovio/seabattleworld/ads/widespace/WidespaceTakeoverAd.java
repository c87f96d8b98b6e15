/*
 * Wraps a Widespace AdSpace as a full-screen takeover AdProvider. The constructor creates the
 * AdSpace and registers an event, an error and an animation listener. The event listener sets
 * adLoaded on a prefetch or load, and isReady reports that flag. Results reach an optional
 * WBGAdTakeoverListener: onLoaded on a load, onFailedLoad on any error or on a no-ad result before
 * anything has loaded, and onClose when the ad starts closing. unregister closes, detaches and
 * releases everything, while destroy only destroys the AdSpace.
 */
package com.ralnovio.seabattleworld.ads.widespace;

import android.app.Activity;
import android.util.Log;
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
import com.ralnovio.seabattleworld.ads.WBGAdTakeoverListener;

/**
 * Widespace full-screen takeover. It loads through the prefetch in refresh() and is displayed by
 * show; startTakeover does nothing.
 */
public class WidespaceTakeoverAd extends AdProvider {

    protected static final String TAG = WidespaceTakeoverAd.class.getSimpleName();
    private AdSpace adSpace;
    /**
     * This stays null until setAdListener is called; callbacks before then update adLoaded but
     * reach no caller.
     */
    private WBGAdTakeoverListener takeoverListener;
    /**
     * adLoaded becomes true on onPrefetchAd or onAdLoaded and is cleared only by refresh().
     * Closing the ad leaves it set.
     */
    private boolean adLoaded = false;

    public WidespaceTakeoverAd(Activity activity, String adUnit) {
        super(activity);
        // set appropriate ad slot ID
        adSpace = new AdSpace(activity, adUnit, false, false);
        // As in the banner, the listener fields are already initialized when this runs, because
        // field initializers run right after super().
        registerListeners();
    }

    // Will get called after AdSpace is initialize
    private void registerListeners() {
        if (adSpace == null) {
            return;
        }
        // Set event listeners
        adSpace.setAdEventListener(eventListener);
        // Set Custom error handler for the SDK
        adSpace.setAdErrorEventListener(errorListener);
        //Set listener to get notifications for Ad level animations and effects
        adSpace.setAdAnimationEventListener(animationListener);
    }

    //get ad status event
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
            if (AppConstants.debugEnabled)
                Log.d(TAG, "onAdClosing");
            if (takeoverListener != null) {
                // onClose fires as closing starts, and onAdClosed later only logs. adLoaded stays
                // true, so isReady() keeps returning true until the next refresh.
                takeoverListener.onClose();
            }
        }

        @Override
        public void onAdClosed(AdSpace arg0, AdInfo.AdType arg1) {
            if (AppConstants.debugEnabled) Log.d(TAG, "onAdClosed");
        }

        @Override
        public void onPrefetchAd(AdSpace arg0, PrefetchStatus arg1) {
            if (AppConstants.debugEnabled) Log.d(TAG, "onPrefetchAd");
            // Any PrefetchStatus marks the ad as loaded. isReady() can therefore turn true
            // without onLoaded ever reaching the caller.
            adLoaded = true;
        }

        @Override
        public void onAdLoading(AdSpace arg0) {
            if (AppConstants.debugEnabled) Log.d(TAG, "onAdLoading");
        }

        @Override
        public void onAdLoaded(AdSpace arg0, AdInfo.AdType arg1) {
            if (AppConstants.debugEnabled) Log.d(TAG, "onAdLoaded");
            adLoaded = true;
            if (takeoverListener != null) {
                if (AppConstants.debugEnabled) Log.d(TAG, "wbgAdTakeoverListener");
                takeoverListener.onLoaded(WidespaceTakeoverAd.this);
            } else {
                if (AppConstants.debugEnabled) Log.d(TAG, "no wbgAdTakeoverListener");
            }
        }

        @Override
        public void onNoAdRecieved(AdSpace arg0) {
            if (AppConstants.debugEnabled) Log.d(TAG, "onNoAdRecieved");
            // The !adLoaded check suppresses the failure report once an ad is marked loaded. For
            // example, a no-ad event that arrives after onPrefetchAd has set the flag reports
            // nothing.
            if (takeoverListener != null && !adLoaded) {
                takeoverListener.onFailedLoad("No ads");
            }
        }
    };

    private AdErrorEventListener errorListener = new AdErrorEventListener() {
        @Override
        public void onFailedWithError(Object arg0, ExceptionTypes arg1, String message, Exception arg3) {
            if (AppConstants.debugEnabled) Log.d(TAG, "onFailedWithError : error message # " + message);
            // Unlike onNoAdRecieved, errors report onFailedLoad whether or not an ad is already
            // loaded.
            if (takeoverListener != null) {
                takeoverListener.onFailedLoad("No ads");
            }
        }
    };

    // Ad animation event listener
    private AdAnimationEventListener animationListener = new AdAnimationEventListener() {

        @Override
        public void onAnimatingOut(AdSpace arg0, int arg1, int arg2, int arg3, int arg4) {
            if (AppConstants.debugEnabled) Log.d(TAG, "onAnimatingOut");
        }

        @Override
        public void onAnimatingIn(AdSpace arg0, int arg1, int arg2, int arg3, int arg4) {
            if (AppConstants.debugEnabled) Log.d(TAG, "onAnimatingIn");
        }

        @Override
        public void onAnimatedOut(AdSpace arg0, int arg1, int arg2, int arg3, int arg4) {
            if (AppConstants.debugEnabled) Log.d(TAG, "onAnimatedOut");
        }

        @Override
        public void onAnimatedIn(AdSpace arg0, int arg1, int arg2, int arg3, int arg4) {
            if (AppConstants.debugEnabled) Log.d(TAG, "onAnimatedIn");
        }

        @Override
        public void onAdResized(AdSpace arg0, int arg1, int arg2) {

        }

        @Override
        public void onAdExpanded(AdSpace arg0, AnimationDirection arg1, int arg2, int arg3) {

        }

        @Override
        public void onAdCollapsed(AdSpace arg0, AnimationDirection arg1, int arg2, int arg3) {
            if (AppConstants.debugEnabled)
                Log.d(TAG, "onCollapseAd");
        }
    };

    @Override
    public void destroy() {
        // Only the AdSpace is destroyed here. The fields and listeners stay set, unlike in
        // unregister.
        if (adSpace != null) {
            adSpace.destroy(); // unregister / destroy your Ad slot from the SDK
        }
    }

    @Override
    public void show(RelativeLayout rootLayout, Activity activity) {
        if (AppConstants.debugEnabled) Log.d(TAG, "setAdViewToRoot");
        // Nothing is attached or started while the activity is finishing.
        if (activity.isFinishing()) {
            return;
        }
        // The AdSpace is added to rootLayout if it has no parent yet, resized to fill its parent
        // and raised above its siblings before runAd starts it.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // adSpace is used here without a null check, so show must not be called after unregister.
        adSpace.setLayoutParams(layoutParams);
        if (adSpace.getParent() == null) {
            // An AdSpace that already has a parent stays in that parent instead of moving into
            // rootLayout.
            rootLayout.addView(adSpace);
        }
        adSpace.bringToFront();
        adSpace.runAd();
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
        if (AppConstants.debugEnabled) Log.d(TAG, "refreshAd");
        // Clearing the flag first means isReady() stays false from here until the next
        // onPrefetchAd or onAdLoaded.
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
    public void startTakeover() {
    }

    @Override
    public void unregister() {
        if (AppConstants.debugEnabled) Log.d(TAG, "unRegisterAd");
        // The takeover listener is dropped first, so no callback fired while closing or destroying
        // reaches the caller.
        takeoverListener = null;
        // unregister / destroy your Ad slot from the SDK
        try {
            // closeAd runs only while isReady() reports a loaded ad. Its exceptions are swallowed
            // so that detaching and destroy below still happen.
            if (adSpace != null && isReady() == true) {
                adSpace.closeAd();
            }
        } catch (Exception e) {
            if (AppConstants.debugEnabled) e.printStackTrace();
        }
        if (adSpace != null) {
            // The cast requires the parent, when there is one, to be a RelativeLayout, as it is
            // when show attached the view.
            RelativeLayout parent = (RelativeLayout) adSpace.getParent();
            if (parent != null) {
                parent.removeView(adSpace);
            }
            adSpace.setAdEventListener(null);
            adSpace.setAdErrorEventListener(null);
            adSpace.setAdAnimationEventListener(null);
            adSpace.destroyDrawingCache();
            adSpace.destroy();
        }
        eventListener = null;
        errorListener = null;
        animationListener = null;
        // After this, pause, resume, refresh and destroy do nothing because of their null checks.
        adSpace = null;
    }

    @Override
    public void setAdListener(WBGAdTakeoverListener takeoverListener) {
        this.takeoverListener = takeoverListener;
    }
}
