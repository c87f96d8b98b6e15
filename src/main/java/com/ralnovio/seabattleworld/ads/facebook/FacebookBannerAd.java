/*
 * Wraps a Facebook Audience Network banner view as an AdBanner. The constructor builds a 50 or 90
 * dp banner and attaches a listener that tracks whether an ad is loaded and passes load results to
 * an optional BannerListener. Auto refresh is turned off, so ads load only when refresh() is
 * called. setAdViewToRoot places the view at the bottom of a root layout using the pixel height
 * worked out at construction. destroy, also reached through remove, detaches and releases the view
 * and drops the listener, after which refresh does nothing.
 */
package com.ralnovio.seabattleworld.ads.facebook;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.ads.AdBanner;
import com.ralnovio.seabattleworld.ads.BannerListener;
import com.ralnovio.seabattleworld.ads.TakeoverViews;

public class FacebookBannerAd extends AdBanner {

    private static final String TAG = FacebookBannerAd.class.getSimpleName();
    private BannerListener listener;
    protected boolean adLoaded = false;
    private AdView adView;
    /**
     * Once the constructor has run, adHeight holds the banner height in pixels, not dp.
     */
    private int adHeight = 50;

    public FacebookBannerAd(Context context, String placementId, boolean tablet, DisplayMetrics metrics) {
        super(context);
        adHeight = tablet ? 90 : 50;
        //noinspection ConstantConditions
        adHeight *= metrics.density;

        // The SDK size constant is chosen by the same tablet flag, so the view size and adHeight
        // agree.
        adView =
                tablet ? new AdView(context, placementId, AdSize.BANNER_HEIGHT_90) :
                        new AdView(context, placementId, AdSize.BANNER_HEIGHT_50);
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                if (AppConstants.debugEnabled) {
                    Log.d(TAG, "onError");
                    Log.d(FacebookInterstitialAd.TAG, adError.getErrorMessage());
                    Log.d(FacebookInterstitialAd.TAG, "" + adError.getErrorCode());
                }
                // A failed load clears adLoaded so hasAdToDisplay() reports false, and the
                // listener gets an empty reason string.
                adLoaded = false;
                if (listener != null) {
                    listener.onFailed("");
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (AppConstants.debugEnabled) {
                    Log.d(TAG, "onAdLoaded");
                }
                adLoaded = true;
                if (listener != null) {
                    listener.onLoaded(FacebookBannerAd.this);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // After a click the banner counts as not loaded, so hasAdToDisplay() stays false until
                // the next onAdLoaded.
                adLoaded = false;
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        // With auto refresh off, a new ad arrives only when refresh() calls loadAd.
        adView.disableAutoRefresh();
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
    }


    @Override
    public void remove() {
        destroy();
    }

    @Override
    public boolean hasAdToDisplay() {
        return adLoaded;
    }

    @Override
    public void pause() {
    }

    @Override
    public void refresh() {
        if (AppConstants.debugEnabled) Log.d(TAG, "refresh");
        if (adView != null) {
            if (AppConstants.debugEnabled) Log.d(TAG, "loadAd");
            adView.loadAd();
        }
    }

    @Override
    public void resume() {
    }

    @Override
    public void onHidden() {

    }

    @Override
    public void destroy() {
        if (adView != null) {
            // The cast requires the parent, when there is one, to be a FrameLayout; any other
            // parent type throws ClassCastException.
            FrameLayout parent = (FrameLayout) adView.getParent();
            if (parent != null) {
                parent.removeView(adView);
            }
            adView.setAdListener(null);
            adView.destroyDrawingCache();
            adView.destroy();
        }
        // From here on adView is null, so refresh() and a repeated destroy() do nothing, and
        // setAdViewToRoot would pass a null view to placeBottomView.
        listener = null;
        adView = null;
    }

    @Override
    public void setAdViewToRoot(FrameLayout rootFrameLayout) {
        TakeoverViews.placeBottomView(rootFrameLayout, adView, adHeight);
    }

    @Override
    public void setWBGBannerListener(BannerListener wbgBannerListener) {
        this.listener = wbgBannerListener;
    }
}
