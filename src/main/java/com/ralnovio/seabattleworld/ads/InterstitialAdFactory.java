/*
 * Turns an interstitial provider name into an ad object for Widespace, Google or Facebook. The
 * placement id comes from AdProviders, or from string resources for Facebook. Each call builds a
 * new object and nothing is cached.
 */
package com.ralnovio.seabattleworld.ads;

import android.app.Activity;

import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.ads.facebook.FacebookInterstitialAd;
import com.ralnovio.seabattleworld.ads.admob.AdMobInterstitial;
import com.ralnovio.seabattleworld.ads.admob.AdMobRectangle;
import com.ralnovio.seabattleworld.ads.widespace.WidespaceMediumAd;
import com.ralnovio.seabattleworld.ads.widespace.WidespaceTakeoverAd;
import com.ralnovio.seabattleworld.ads.widespace.WidespaceTakeoverAd2;

/**
 * <p>
 * Factory class for interstitial ad instances
 * </p>
 */
public class InterstitialAdFactory {

    /**
     * Names are matched ignoring case, so "Google_I" builds the same ad as "google_i". An unknown
     * name returns null, and a null name throws on equalsIgnoreCase. Two pairs of names share a
     * class and differ only in the sid key: widespace_i and widespace_ti give takeover ads, and
     * widespace_th and widespace_p give medium ads.
     */
    public static AdProvider createInterstitial(Activity context, String provider) {
        AdProvider adProvider = null;

        if(provider.equalsIgnoreCase("widespace_t")) {
            adProvider = new WidespaceTakeoverAd2(context, AdProviders.getWidespaceSid(context, "widespace_t"));
        } else if(provider.equalsIgnoreCase("widespace_i")) {
            adProvider = new WidespaceTakeoverAd(context, AdProviders.getWidespaceSid(context, "widespace_i"));
        } else if(provider.equalsIgnoreCase("widespace_ti")) {
            adProvider = new WidespaceTakeoverAd(context, AdProviders.getWidespaceSid(context, "widespace_ti"));
        } else if(provider.equalsIgnoreCase("widespace_th")) {
            adProvider = new WidespaceMediumAd(context, AdProviders.getWidespaceSid(context, "widespace_th"));
        } else if(provider.equalsIgnoreCase("widespace_p")) {
            adProvider = new WidespaceMediumAd(context, AdProviders.getWidespaceSid(context, "widespace_p"));
        } else if(provider.equalsIgnoreCase("google_i")) {
            adProvider = new AdMobInterstitial(context, AdProviders.getInterstitialAdId(context, "google_i"));
        } else if(provider.equalsIgnoreCase("google_mr")) {
            adProvider = new AdMobRectangle(context, AdProviders.getInterstitialAdId(context, "google_mr"));
        } else if(provider.equalsIgnoreCase("facebook_i")) {
            adProvider = new FacebookInterstitialAd(context, context.getString(R.string.facebook_sid_interstitial_ad));
        }

        return adProvider;
    }
}
