/*
 * Picks, shows and rotates one banner ad at a time across Widespace, Google and Facebook through a
 * single shared instance. buildBannersFromProviders fills each empty slot whose provider is in the
 * built list. loadBanner then walks the configured provider order, displays the first banner that
 * already has an ad, and reports to the registered BannerListener. Each display raises that
 * provider's counter; once a shown provider reaches the stored limit, the next loadBanner destroys
 * the shown banners and rebuilds them. Slots that were never built are skipped, so building has to
 * come before loading.
 */
package com.ralnovio.seabattleworld.ads;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.ads.facebook.FacebookBannerAd;
import com.ralnovio.seabattleworld.ads.admob.AdMobBanner;
import com.ralnovio.seabattleworld.ads.widespace.WidespaceBannerAd;
import com.ralnovio.seabattleworld.utils.AppUtils;

import java.util.Arrays;

public class AdBannerManager {
    private static final String TAG = "b";

    /**
     * Created on the first getInstance call and never reset in this class; all slots, flags and
     * counters live on it.
     */
    private static AdBannerManager instance;
    /**
     * Outside listener that receives onLoaded, onFailed and onClosed. It may be null, and then
     * every callback is skipped.
     */
    private BannerListener listener;

    /**
     * Banner most recently passed to displayBanner; pause, resume and remove act on it.
     */
    private AdBanner currentBanner;
    /**
     * One slot per network. The refresh methods fill these slots and resetBanners nulls them; a
     * null slot is skipped when loading.
     */
    private AdBanner widespaceBanner;
    private AdBanner googleBanner;
    private AdBanner facebookBanner;

    /**
     * Set when that provider's banner is displayed. They decide which providers
     * shouldRemoveProvider checks and which ones resetBanners destroys.
     */
    private boolean widespaceShown = false;
    private boolean googleShown = false;
    private boolean facebookShown = false;

    /**
     * Set when a refetch is started; they are read only in debug messages.
     */
    private boolean widespaceRefreshing = false;
    private boolean googleRefreshing = false;
    private boolean facebookRefreshing = false;

    /**
     * Number of displays for each provider since its last reset, compared with the display limit.
     */
    private int widespaceCounter = 0;
    private int googleCounter = 0;
    private int facebookCounter = 0;

    /**
     * Attached to whichever banner is displayed, so banner events pass through the manager first.
     */
    private ManagerBannerListener bannerListener;

    private AdBannerManager() {
        bannerListener = new ManagerBannerListener();

    }


    /**
     * Double-checked creation. The first null test avoids locking after the first call. The second
     * test, inside the lock, stops two threads that both saw null from each creating an instance.
     */
    public static AdBannerManager getInstance() {
        if (instance == null) {
            synchronized (AdBannerManager.class) {
                if (instance == null){
                    instance = new AdBannerManager();
                }
            }
        }

        return instance;
    }

    /**
     * Only empty slots whose name appears in the built provider list are filled, so a repeated
     * call leaves existing banners untouched.
     */
    public void buildBannersFromProviders(Activity context) {
        if(AppConstants.debugEnabled)
            Log.d(TAG, "buildAdBannerFromProviders");

        String providers[] = AdProviders.getAllBannerFormatsBuilt(context.getBaseContext());
        if(Arrays.asList(providers).contains("widespace") && widespaceBanner == null) {
            refreshWidespaceBanner(context);
        }

        if(Arrays.asList(providers).contains("google") && googleBanner == null) {
            refreshGoogleBanner(context);
        }

        if(Arrays.asList(providers).contains("facebook") && facebookBanner == null) {
            refreshFacebookBanner(context);
        }
    }

    /**
     * Replaces any previous listener; passing null stops the callbacks.
     */
    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    /**
     * Removes the displayed banner, then releaseBanner destroys every shown banner and drops the
     * current reference.
     */
    public void removeBanner() {
        if(currentBanner != null) {
            currentBanner.remove();
        }
        releaseBanner();
        currentBanner = null;
    }

    /**
     * The configured list sets the priority. For example, with the list google, facebook, an
     * unready Google banner and a ready Facebook banner: loading Google sends onFailed(null) and
     * may start a refetch, and then Facebook is displayed. Names other than the three networks are
     * ignored.
     */
    public void loadBannerFromProviders(Activity context) {
        if(AppConstants.debugEnabled)
            Log.d(TAG, "buildWBGAdViewFromProvidersList");

        String[] providerList = AdProviders.getAllBannerFormats(context.getBaseContext());

        // Stops at the first provider whose banner could be displayed
        for(String provider : providerList) {
            if(AppConstants.debugEnabled)
                Log.d(TAG, "provider: " + provider);
            if(provider.equals("widespace")) {
                if (loadWidespaceBanner(context)) {
                    break;
                }
            } else if(provider.equals("google")) {
                if (loadGoogleBanner(context)) {
                    break;
                }
            } else if(provider.equals("facebook")) {
                if (loadFacebookBanner(context)) {
                    break;
                }
            }
        }
    }

    public void pauseBanner() {
        if(currentBanner != null) {
            currentBanner.pause();
        }
    }

    /**
     * Shown banners are destroyed and empty slots rebuilt only when a shown provider has hit its
     * limit. With a limit of 3, after three Google displays its counter is 3. The next call then
     * destroys the Google banner, zeroes its counter, creates a fresh one and loads in list order.
     */
    public void loadBanner(Activity context) {
        if(AppConstants.debugEnabled)
            Log.d(TAG, "loadBanner");
        if(shouldRemoveProvider(context)) {
            resetBanners();
            buildBannersFromProviders(context);
        }
        loadBannerFromProviders(context);
    }

    public void resumeBanner() {
        if(currentBanner != null) {
            currentBanner.resume();
        }
    }

    /**
     * resetBanners runs first, so every shown banner, including the current one, is destroyed
     * before the current banner is removed.
     */
    public void releaseBanner() {
        resetBanners();
        if(currentBanner != null)
            currentBanner.remove();
        currentBanner = null;
    }

    /**
     * The current banner is set before it is tested, so even a failed display replaces the
     * previous reference. A ready banner is counted and reported through onLoaded. A banner
     * without an ad reports onFailed with an empty string, and a null banner reports
     * onFailed(null).
     */
    private void displayBanner(AdBanner wbgBanner) {
        currentBanner = wbgBanner;

        if (currentBanner != null) {
            if (AppConstants.debugEnabled) {
                Log.d(TAG, "wbgAdView is WidespaceBanner    : " + (currentBanner instanceof WidespaceBannerAd));
                Log.d(TAG, "wbgAdView is AdMobBanner        : " + (currentBanner instanceof AdMobBanner));
                Log.d(TAG, "wbgAdView is AdFacebookANBanner : " + (currentBanner instanceof FacebookBannerAd));
            }

            if (currentBanner.hasAdToDisplay()) {
                if (AppConstants.debugEnabled)
                    Log.d(TAG, "hasAdToDisplay!");
                countBannerEncounter();
                if(listener != null)
                    listener.onLoaded(currentBanner);

            } else if (listener != null) {
                listener.onFailed("");
            }
        } else {
            if (AppConstants.debugEnabled)
                Log.d(TAG, "has no ad to show");

            if (AppConstants.debugEnabled)
                Log.d(TAG, "No banner!!");
            if (listener != null) {
                listener.onFailed(null);
            }
        }
    }

    /**
     * Only onLoaded and onClosed reach the outside listener; failure, open and leave-application
     * events are only logged.
     */
    private class ManagerBannerListener implements BannerListener {
        @Override
        public void onLoaded(AdBanner wbgAdBanner) {
            if (AppConstants.debugEnabled)
                Log.d(TAG, "AdManagerWBGBannerListener.onLoaded " + wbgAdBanner.getClass());

            if(listener != null) {
                listener.onLoaded(wbgAdBanner);
            }
        }

        @Override
        public void onFailed(String error) {
            if (AppConstants.debugEnabled)
                Log.d(TAG, "AdManagerWBGBannerListener.onFailedLoad ");
        }

        @Override
        public void onOpened() {
            if (AppConstants.debugEnabled)
                Log.d(TAG, "AdManagerWBGBannerListener.onLoading");
        }

        @Override
        public void onClosed() {
            if (AppConstants.debugEnabled)
                Log.d(TAG, "AdManagerWBGBannerListener.onClose");

            // Releasing before notifying means the listener sees no current banner and cleared
            // shown banners when onClosed arrives.
            releaseBanner();

            if (listener != null) {
                listener.onClosed();
            }
        }

        @Override
        public void onLeftApplication() {
            if (AppConstants.debugEnabled)
                Log.d(TAG, "AdManagerWBGBannerListener.onMediaStarted ");
        }
    }

    /**
     * Returns true only when the slot exists and already has an ad; the banner is then attached to
     * the internal listener, marked shown and displayed. Otherwise the caller's loop moves on. An
     * unready banner is refetched only if the stored timer for its key allows it, and the outside
     * listener gets onFailed(null) either way.
     */
    private boolean loadWidespaceBanner(Activity context) {
        boolean adExist = false;
        if(widespaceBanner == null)
            return adExist;
        if (widespaceBanner.hasAdToDisplay()) {
            AppUtils.showDebugMessage(context, "Ad ready: widespaceBanner ");
            if(AppConstants.debugEnabled)
                Log.d(TAG, "widespaceBanner is ready!");
            widespaceBanner.setWBGBannerListener(bannerListener);
            widespaceShown = true;
            displayBanner(widespaceBanner);
            adExist = true;
        } else {
            AppUtils.showDebugMessage(context, "Ad not ready: widespaceBanner " + widespaceRefreshing);
            if(AppConstants.debugEnabled)
                Log.d(TAG, "widespaceBanner is not ready! refresh");
            if(AdProviders.isTimeToRefetchAdBanner(context.getBaseContext(), "ws_adBannerRefresh"))
                widespaceBanner.refresh();
            if (listener != null)
                listener.onFailed(null);
        }

        return adExist;
    }

    /**
     * Same steps as loadWidespaceBanner, applied to the Google slot with its own refetch key.
     */
    private boolean loadGoogleBanner(Activity context) {
        boolean adExist = false;
        if(googleBanner == null)
            return adExist;
        if (googleBanner.hasAdToDisplay()) {
            AppUtils.showDebugMessage(context, "Ad ready: googleBanner ");
            if (AppConstants.debugEnabled)
                Log.d(TAG, "googleBanner is ready!");
            googleBanner.setWBGBannerListener(bannerListener);
            googleShown = true;
            displayBanner(googleBanner);
            adExist = true;
        } else {
            AppUtils.showDebugMessage(context, "Ad not ready: googleBanner " + googleRefreshing);
            if (AppConstants.debugEnabled)
                Log.d(TAG, "googleBanner is not ready! refresh");
            if(AdProviders.isTimeToRefetchAdBanner(context.getBaseContext(), "google_adBannerRefresh"))
                googleBanner.refresh();
            if (listener != null)
                listener.onFailed(null);
        }

        return adExist;
    }

    /**
     * Same steps as loadWidespaceBanner, applied to the Facebook slot with its own refetch key.
     */
    private boolean loadFacebookBanner(Activity context) {
        boolean adExist = false;
        if(facebookBanner == null)
            return adExist;
        if(facebookBanner.hasAdToDisplay()) {
            AppUtils.showDebugMessage(context, "Ad ready: facebookBanner ");
            if(AppConstants.debugEnabled)
                Log.d(TAG, "facebookBanner is ready!");
            facebookBanner.setWBGBannerListener(bannerListener);
            facebookShown = true;
            displayBanner(facebookBanner);
            adExist = true;
        } else {
            AppUtils.showDebugMessage(context, "Ad not ready: facebookBanner " + facebookRefreshing);
            if (AppConstants.debugEnabled)
                Log.d(TAG, "facebookBanner is not ready! refresh");
            if(AdProviders.isTimeToRefetchAdBanner(context.getBaseContext(), "fb_adBannerRefresh"))
                facebookBanner.refresh();
            if (listener != null)
                listener.onFailed(null);
        }

        return adExist;
    }

    // True once the provider being shown has reached its display limit
    private boolean shouldRemoveProvider(Activity context) {
        // The limit defaults to 3 when the preference is absent. Every set shown flag is
        // checked, in the order Widespace, Google, Facebook. With a limit of 3, a Widespace count
        // of 3 returns true even if Google's count is 0.
        int maxCounter = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt("banner_display_count", 3);
        if(AppConstants.debugEnabled)
            Log.d(TAG, "needToRemoveProvider maxCounter is: " + maxCounter);

        boolean showNextProvider = false;

        if(widespaceShown)  {
            if(widespaceCounter < maxCounter)
                showNextProvider = false;
            else
                showNextProvider = true;
        }
        if(googleShown && !showNextProvider) {
            if(googleCounter < maxCounter)
                showNextProvider = false;
            else
                showNextProvider = true;
        }
        if(facebookShown && !showNextProvider) {
            if(facebookCounter < maxCounter)
                showNextProvider = false;
            else
                showNextProvider = true;
        }

        return showNextProvider;
    }

    /**
     * Replaces the slot with a new banner from the factory; the only caller in this class reaches
     * it when the slot is null. A fetch starts only when the new banner has no ad and the timer
     * for the Widespace key allows it.
     */
    private void refreshWidespaceBanner(Activity context) {
        widespaceBanner = AdBannerFactory.createAvailableBanner(context, AdBannerFactory.BannerProvider.WIDESPACE);

        if(widespaceBanner != null) {
            if(AppConstants.debugEnabled)
                Log.d(TAG, "Refresh widespace");
            if(!widespaceBanner.hasAdToDisplay() && AdProviders.isTimeToRefetchAdBanner(context.getBaseContext(), "ws_adBannerRefresh")) {
                widespaceRefreshing = true;
                widespaceBanner.refresh();
            }
        }
    }

    /**
     * Google counterpart of refreshWidespaceBanner; the factory turns refresh on for tablets.
     */
    private void refreshGoogleBanner(Activity context) {
        googleBanner = AdBannerFactory.createAvailableBanner(context, AdBannerFactory.BannerProvider.GOOGLE);

        if(googleBanner != null) {
            if(AppConstants.debugEnabled)
                Log.d(TAG, "Refresh google");
            if(!googleBanner.hasAdToDisplay() && AdProviders.isTimeToRefetchAdBanner(context.getBaseContext(), "google_adBannerRefresh")) {
                googleRefreshing = true;
                googleBanner.refresh();
            }
        }
    }

    /**
     * Facebook counterpart of refreshWidespaceBanner, with its own refetch key.
     */
    private void refreshFacebookBanner(Activity context) {
        facebookBanner = AdBannerFactory.createAvailableBanner(context, AdBannerFactory.BannerProvider.FACEBOOK);

        if(facebookBanner != null) {
            if(AppConstants.debugEnabled)
                Log.d(TAG, "Refresh facebook");
            if(!facebookBanner.hasAdToDisplay() && AdProviders.isTimeToRefetchAdBanner(context.getBaseContext(), "fb_adBannerRefresh")) {
                facebookRefreshing = true;
                facebookBanner.refresh();
            }
        }
    }

    /**
     * Clears only the shown and refreshing flags; banners and counters are kept.
     */
    private void resetFlags() {
        widespaceShown = false;
        googleShown = false;
        facebookShown = false;

        widespaceRefreshing = false;
        googleRefreshing = false;
        facebookRefreshing = false;
    }

    /**
     * Acts only on providers marked shown. Each of those is destroyed, its slot is nulled and its
     * counter is zeroed, while providers that were never shown keep their banners and counts.
     */
    public void resetBanners() {
        if(widespaceShown) {
            if(widespaceBanner != null)
                widespaceBanner.destroy();
            widespaceShown = false;
            widespaceBanner = null;
            widespaceCounter = 0;
        }

        if(googleShown) {
            if(googleBanner != null)
                googleBanner.destroy();
            googleShown = false;
            googleBanner = null;
            googleCounter = 0;
        }

        if(facebookShown) {
            if(facebookBanner != null)
                facebookBanner.destroy();
            facebookShown = false;
            facebookBanner = null;
            facebookCounter = 0;
        }
    }

    /**
     * Only the provider whose banner is the current one is incremented. Shown flags stay set until
     * resetBanners, so after Widespace and then Google have been shown, one Google display raises
     * only Google's counter.
     */
    private void countBannerEncounter() {
        if(AppConstants.debugEnabled)
            Log.d(TAG, "********** encountBanner ************");

        if (widespaceShown && currentBanner == widespaceBanner)
            widespaceCounter++;
        if (googleShown && currentBanner == googleBanner)
            googleCounter++;
        if (facebookShown && currentBanner == facebookBanner)
            facebookCounter++;

        if(AppConstants.debugEnabled) {
            Log.d(TAG, "widespaceCounter    " + widespaceCounter);
            Log.d(TAG, "googleCounter       " + googleCounter);
            Log.d(TAG, "facebookCounter     " + facebookCounter);
        }
    }
}
