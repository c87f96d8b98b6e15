/*
 * Builds banner ad objects for three ad networks, choosing the concrete class, placement id and
 * refresh flag from an enum, a provider string or the device type. createAvailableBanner is the
 * entry the manager calls; it routes to createBanner or createBannerByName. Each of those builds
 * one banner from the activity, a placement id taken from AdProviders or string resources, and the
 * screen metrics from MenuViewFactory. Nothing is cached, so every call returns a new object or
 * null.
 */
package com.ralnovio.seabattleworld.ads;

import android.app.Activity;

import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.ads.facebook.FacebookBannerAd;
import com.ralnovio.seabattleworld.ads.admob.AdMobBanner;
import com.ralnovio.seabattleworld.ads.widespace.WidespaceBannerAd;
import com.ralnovio.seabattleworld.ads.widespace.WidespacePanoramaAd;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;

/**
 * <p>
 * Factory class for ad banner instances
 * </p>
 */
public class AdBannerFactory {
    public static String TAG = "a";

    /**
     * The manager keeps one banner slot for each constant and passes the constant to
     * createAvailableBanner.
     */
    public enum BannerProvider {
        WIDESPACE, GOOGLE, FACEBOOK
    }

    /**
     * Maps each constant to one banner class. The provider must not be null, because switching on
     * a null enum throws NullPointerException. Widespace gets the panorama variant with the
     * display density truncated to an int, so a density of 2.625 is passed as 2.
     */
    public static AdBanner createBanner(Activity context, BannerProvider provider) {
        AdBanner adBannerProvider = null;
        switch(provider) {
            case WIDESPACE:
                adBannerProvider = new WidespacePanoramaAd(context, AdProviders.getWidespaceSid(context, "widespace_tl"), (int) (MenuViewFactory.getDisplayMetrics(context).density));
                break;
            case GOOGLE:
                adBannerProvider = new AdMobBanner(context, AdProviders.getBannerAdId(context, "google_i"), true, MenuViewFactory.getDisplayMetrics(context));
                break;
            case FACEBOOK:
                adBannerProvider = new FacebookBannerAd(context, context.getString(R.string.facebook_sid_banner), true, MenuViewFactory.getDisplayMetrics(context));
                break;
        }
        return adBannerProvider;
    }

    /**
     * Matching is exact and case-sensitive: any other string, such as "Google", yields null, and a
     * null provider throws on equals. The "widespace" and "widespace_p" names read the same
     * Widespace sid key and differ only in the banner class.
     */
    public static AdBanner createBannerByName(Activity context, String provider, boolean refresh) {
        AdBanner adBannerProvider = null;
        if(provider.equals("widespace"))
            adBannerProvider = new WidespaceBannerAd(context, AdProviders.getWidespaceSid(context, "widespace_p"), (int)(MenuViewFactory.getDisplayMetrics(context).density));
        else if(provider.equals("widespace_p"))
            adBannerProvider = new WidespacePanoramaAd(context, AdProviders.getWidespaceSid(context, "widespace_p"), (int)(MenuViewFactory.getDisplayMetrics(context).density));
        else if(provider.equals("google"))
            adBannerProvider = new AdMobBanner(context, context.getString(R.string.admob_sid_banner_ad), refresh, MenuViewFactory.getDisplayMetrics(context));
        else if(provider.equals("facebook"))
            adBannerProvider = new FacebookBannerAd(context, context.getString(R.string.facebook_sid_banner), refresh, MenuViewFactory.getDisplayMetrics(context));
        return adBannerProvider;
    }

    public static AdBanner createAvailableBanner(Activity context, BannerProvider provider) {
        AdBanner adBannerProvider = null;
        switch(provider) {
            case WIDESPACE:
                // Tablets get the panorama banner through createBanner, and phones get the
                // standard Widespace banner with refresh turned off.
                if(AppUtils.isTablet(context.getApplicationContext()))
                    adBannerProvider = createBanner(context, BannerProvider.WIDESPACE);
                else
                    adBannerProvider = createBannerByName(context, "widespace", false);
                break;
            case GOOGLE:
                // The refresh flag is true only on tablets, and the same rule applies to Facebook
                // below.
                adBannerProvider = createBannerByName(context, "google", AppUtils.isTablet(context.getApplicationContext()));
                break;
            case FACEBOOK:
                adBannerProvider = createBannerByName(context, "facebook", AppUtils.isTablet(context.getApplicationContext()));
                break;
        }
        return adBannerProvider;
    }
}
