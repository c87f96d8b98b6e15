/*
 * Wraps a Facebook Audience Network interstitial as an AdProvider. The constructor creates the ad,
 * registers a listener and starts the first load. Failed loads are retried up to MAX_RETRIES times
 * before the takeover listener hears onFailedLoad. A successful load sets adLoaded, which isReady
 * reports, and startTakeover shows the ad only when both that flag and the SDK's own loaded state
 * are true. Dismissal clears adLoaded and then either reloads, if firstLoad is still set, or
 * reports onClose. unregister, also reached through destroy, releases the ad and the listener.
 */
package com.ralnovio.seabattleworld.ads.facebook;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.ads.AdProvider;
import com.ralnovio.seabattleworld.ads.WBGAdTakeoverListener;

public class FacebookInterstitialAd extends AdProvider {

    protected static final String TAG = FacebookInterstitialAd.class.getSimpleName();
    private static final int MAX_RETRIES = 3;
    private InterstitialAd interstitialAd;
    private WBGAdTakeoverListener takeoverListener = null;
    private boolean firstLoad = true;
    /**
     * retryCount is never reset, so it counts retries over the object's whole life. Once three
     * retries have been used, every later failure goes straight to onFailedLoad.
     */
    private int retryCount = 0;
    private boolean adLoaded = false;

    public FacebookInterstitialAd(Context context, String placementId) {
        super(context);
        interstitialAd = new InterstitialAd(context, placementId);
        interstitialAd.setAdListener(new InterstitialAdListener() {

            @Override
            public void onLoggingImpression(Ad arg0) {

            }

            @Override
            public void onError(Ad arg0, AdError adError) {
                if (AppConstants.debugEnabled) {
                    //Interstitial ad failed to load.
                    Log.d(TAG, adError.getErrorMessage());
                    Log.d(TAG, "" + adError.getErrorCode());
                }
                // Example: an initial load followed by three failing retries gives four onError
                // calls. The first three raise retryCount to 1, 2 and 3 and reload. The fourth
                // finds 3 < 3 false and reports "No ads".
                if (retryCount < MAX_RETRIES) {
                    retryCount++;
                    interstitialAd.loadAd();
                } else {
                    if (takeoverListener != null) {
                        takeoverListener.onFailedLoad("No ads");
                    }
                }
            }

            @Override
            public void onAdLoaded(Ad arg0) {
                if (AppConstants.debugEnabled) Log.d(TAG, "onAdLoaded");

                adLoaded = true;
                // firstLoad is cleared on the first success, so the reload branch in
                // onInterstitialDismissed is taken only if a dismissal arrives before any load has
                // succeeded.
                firstLoad = false;
                if (takeoverListener != null) {
                    if (AppConstants.debugEnabled) Log.d(TAG, "wbgAdTakeoverListener");
                    takeoverListener.onLoaded(FacebookInterstitialAd.this);
                } else {
                    if (AppConstants.debugEnabled) Log.d(TAG, "no wbgAdTakeoverListener");
                }
            }

            @Override
            public void onAdClicked(Ad arg0) {
            }

            @Override
            public void onInterstitialDismissed(Ad arg0) {
                // This log line requires a listener and a loaded ad, and unlike the others it is
                // not gated by debugEnabled.
                if (takeoverListener != null && adLoaded) {
                    Log.d(TAG, "onInterstitialDismissed");
                }
                adLoaded = false;
                if (firstLoad) {
                    firstLoad = false;
                    interstitialAd.loadAd();
                } else if (takeoverListener != null) {
                    takeoverListener.onClose();
                }
            }

            @Override
            public void onInterstitialDisplayed(Ad arg0) {
            }
        });
        // The load can finish before setAdListener is called. The onLoaded callback is then
        // skipped, so callers must also poll isReady().
        interstitialAd.loadAd();
    }

    @Override
    public void destroy() {
        unregister();
    }

    @Override
    public void show(RelativeLayout rootLayout, Activity activity) {

    }

    @Override
    public boolean isReady() {
        // adLoaded is set on each successful load and is cleared when the ad is dismissed.
        // startTakeover also checks the SDK's own loaded state.
        if (!adLoaded) {
            return false;
        }
        return true;
    }

    @Override
    public void pause() {

    }

    @Override
    public void refresh() {
        if (interstitialAd != null && AppConstants.debugEnabled) Log.d(TAG, "Facebook loadAd");
        // Loading is skipped while the SDK already holds an unshown ad, so a refresh does not
        // replace an ad that is ready.
        if (!interstitialAd.isAdLoaded()) {
            interstitialAd.loadAd();
        }
    }

    @Override
    public void resume() {

    }

    @Override
    public void onHidden() {
    }

    @Override
    public void startTakeover() {
        // isReady() checks this object's flag and isAdLoaded checks the SDK's state. If either is
        // false, nothing is shown and no callback fires.
        if (this.isReady()) {
            if (AppConstants.debugEnabled) Log.d(TAG, "Show Facebook AD");
            if (interstitialAd.isAdLoaded()) {
                interstitialAd.show();
            }
        }
    }

    @Override
    public void unregister() {
        if (interstitialAd != null) {
            // The SDK listener is removed before destroy, so the callbacks above, which use
            // interstitialAd, are no longer registered with the ad.
            interstitialAd.setAdListener(null);
            interstitialAd.destroy();
        }
        takeoverListener = null;
        // After this the object cannot load or show again; a new instance is needed.
        interstitialAd = null;
    }

    @Override
    public void setAdListener(WBGAdTakeoverListener takeoverListener) {
        this.takeoverListener = takeoverListener;
    }
}
