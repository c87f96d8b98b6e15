/*
 * Keeps a single shared set of fullscreen ad providers, one field per format key, and picks which
 * one to show. buildFromProviders creates any missing provider through InterstitialAdFactory for
 * the keys AdProviders reports as built. loadTakeover then resets the ready flags, stores the
 * caller's listener, reads the ordered key list into providers and lets buildProvidersTakeover
 * return the first provider whose isReady is true. The chosen provider gets the shared adapter as
 * its listener, so its events reach the caller through takeoverListener, and
 * unRegisterOtherProviders then releases providers of the other families. buildFromProviders must
 * have created a provider before loadTakeover reaches its key, because the selection methods call
 * isReady on the field directly.
 */
package com.ralnovio.seabattleworld.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.utils.AppUtils;

import java.util.Arrays;

public class AdTakeoverManager {
	private static final String LOG_TAG = "e";

	/**
	 * Created lazily by getInstance; every caller shares this one instance and its provider
	 * fields.
	 */
	private static AdTakeoverManager instance;

	/**
	 * One provider per format family. Each is null until buildFromProviders creates it, and is set
	 * back to null when clearAds, destroyAds or unRegisterOtherProviders releases it, so the next
	 * buildFromProviders call creates a fresh one.
	 */
	private AdProvider widespaceMedium;
	private AdProvider mediumAd;
	private AdProvider widespaceInterstitial;
	private AdProvider facebookANInterstitial;
	private AdProvider googleMedium;
	private AdProvider googleInterstitial;

	/**
	 * Ready flags mark the provider chosen by the latest loadTakeover. They are cleared at its
	 * start and in clearAds, set by the matching build...Takeover method, and read by
	 * unRegisterOtherProviders and clearAds to decide what to release.
	 */
	private boolean widespaceMediumReady = false;
	private boolean widespaceTabletReady = false;
	private boolean widespaceInterstitialReady = false;
	private boolean facebookReady = false;
	private boolean googleMediumReady = false;
    private boolean googleInterstitialReady = false;

	/**
	 * One adapter for the whole instance, attached to whichever provider is chosen, so provider
	 * events go to the current takeoverListener rather than to a listener captured earlier.
	 */
	private TakeoverListenerAdapter listener = new TakeoverListenerAdapter();
	/**
	 * Caller listener set by loadTakeover and cleared by clearAds; events that arrive while it is
	 * null are only logged.
	 */
	private WBGAdTakeoverListener takeoverListener = null;
    /**
     * Format keys in priority order, replaced on each loadTakeover and walked by both
     * buildProvidersTakeover and unRegisterOtherProviders; null before the first loadTakeover.
     */
    String[] providers;

	// Forwards provider events to the listener passed to loadTakeover.
	@SuppressWarnings("unused")
	private class TakeoverListenerAdapter implements WBGAdTakeoverListener {
		@Override
		public void onClose() {
			if (AppConstants.debugEnabled) {
				Log.d(LOG_TAG, "AdManagerWBGAdTakeoverListener.onClose");
			}

			// clearAds can null takeoverListener while a provider still holds the adapter, so each
			// forward is guarded.
			if (takeoverListener != null) {
				takeoverListener.onClose();
			}
		}

		@Override
		public void onLoaded(AdProvider adProvider) {
			if (AppConstants.debugEnabled) {
				Log.d(LOG_TAG, "AdManagerWBGAdTakeoverListener.onLoaded "
						+ adProvider.getClass());
			}

			if (takeoverListener != null) {
				takeoverListener.onLoaded(adProvider);
			}
		}

		@Override
		public void onFailedLoad(String errorString) {
			if (AppConstants.debugEnabled) {
				Log.d(LOG_TAG, "AdManagerWBGAdTakeoverListener.onFailedLoad");
			}

			if (takeoverListener != null) {
				takeoverListener.onFailedLoad(errorString);
			}
		}
	}

	private AdTakeoverManager() {
	}

	/**
	 * Double-checked locking: the outer test skips the lock once the instance exists, and the
	 * inner test stops two threads that both saw null from creating two instances.
	 */
	public static AdTakeoverManager getInstance() {
		if (instance == null) {
			synchronized (AdTakeoverManager.class) {
				if (instance == null) {
					instance = new AdTakeoverManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Creates a provider only for a key present in the built-format list and only while its field
	 * is null, so repeated calls keep existing providers. Example: on a phone with built formats
	 * {"google_i","facebook_i"} and all fields null, googleInterstitial and facebookANInterstitial
	 * are created and the other provider fields stay as they were.
	 */
	public void buildFromProviders(Activity context) {
		if (AppConstants.debugEnabled) {
			Log.d(LOG_TAG, "buildAdTakeoverFromProviders");
		}
		AdProviders.incOtherFormatsIndex(context.getApplicationContext());
		String[] adFormatsBuilt = AdProviders
				.getAllAdFormatsBuilt(context.getBaseContext());

		// Each widespace key fills one field; on a tablet the factory is asked for the tablet key
		// ("widespace_ti" or "widespace_th") instead.
		if (Arrays.asList(adFormatsBuilt).contains("widespace_i")
				&& (widespaceInterstitial == null)) {
			if (AppUtils.isTablet(context.getBaseContext())) {
				widespaceInterstitial = InterstitialAdFactory
						.createInterstitial(context, "widespace_ti");
			} else {
				widespaceInterstitial = InterstitialAdFactory
						.createInterstitial(context, "widespace_i");
			}
			
		}

		if (Arrays.asList(adFormatsBuilt).contains("widespace_t")
				&& (widespaceMedium == null)) {
			if (AppUtils.isTablet(context.getBaseContext())) {
				widespaceMedium = InterstitialAdFactory.createInterstitial(
						context, "widespace_th");
			} else {
				widespaceMedium = InterstitialAdFactory.createInterstitial(
						context, "widespace_t");
			}
			
		}
		
		if (Arrays.asList(adFormatsBuilt).contains("google_mr")
				&& (googleMedium == null)) {
			googleMedium = InterstitialAdFactory
					.createInterstitial(context, "google_mr");
		}

		if (Arrays.asList(adFormatsBuilt).contains("google_i")
				&& (googleInterstitial == null)) {
			googleInterstitial = InterstitialAdFactory
					.createInterstitial(context, "google_i");
		}

		if (Arrays.asList(adFormatsBuilt).contains("facebook_i")
				&& (facebookANInterstitial == null)) {
			facebookANInterstitial = InterstitialAdFactory
					.createInterstitial(context, "facebook_i");
		}

	}

	/**
	 * Walks providers in order and stops at the first key whose build method returns a provider. A
	 * key whose provider is not ready yields null, and the walk moves on, possibly after a
	 * refresh. Widespace and google keys match case-insensitively, "facebook_i" only exactly.
	 * Example: providers {"google_i","widespace_i"} with googleInterstitial not ready and
	 * widespaceInterstitial ready returns widespaceInterstitial and sets
	 * widespaceInterstitialReady.
	 */
	private AdProvider buildProvidersTakeover(Activity activity,
			boolean isTimeToShowFullscreenAd) {
		if (AppConstants.debugEnabled) {
			Log.d(LOG_TAG, "buildWBGAdTakeoverFromProvidersList");
		}

		AdProvider adProvider = null;
		for (String interstitial : providers) {
			if (AppConstants.debugEnabled) {
				Log.d(LOG_TAG, "getFullscreenAdInView: " + interstitial);
			}
			if (interstitial.equalsIgnoreCase("widespace_i")
					|| (interstitial.equalsIgnoreCase("widespace_ti"))) {
				adProvider = buildWidespaceInterstitialTakeover(activity,
						isTimeToShowFullscreenAd);
				if (adProvider != null) {
					break;
				}
			}
			if (interstitial.equalsIgnoreCase("widespace_t")
					|| (interstitial.equalsIgnoreCase("widespace_th"))) {
				adProvider = buildWidespaceTabletTakeover(activity,
						isTimeToShowFullscreenAd);
				if (adProvider != null) {
					break;
				}
			}
			if (interstitial.equalsIgnoreCase("google_mr")) {
				adProvider = buildGoogleMediumTakeover(activity,
						isTimeToShowFullscreenAd);
				if (adProvider != null) {
					break;
				}
			}
			if (interstitial.equalsIgnoreCase("google_i")) {
				adProvider = buildGoogleInterstitialTakeover(activity,
						isTimeToShowFullscreenAd);
				if (adProvider != null) {
					break;
				}
			}
			if (interstitial.equals("facebook_i")) {
				adProvider = buildFacebookTakeover(activity,
						isTimeToShowFullscreenAd);
				if (adProvider != null) {
					break;
				}
			}
		}

		// Runs even when nothing was found; with every ready flag false it releases nothing. In
		// the example above it releases facebookANInterstitial, googleInterstitial and
		// googleMedium.
		unRegisterOtherProviders(activity.getApplicationContext());
		return adProvider;
	}

	/**
	 * Three outcomes. A ready provider gets its flag set and the adapter attached, and is
	 * returned. A provider that is not ready is refreshed only when the flag is true; otherwise
	 * nothing is requested. Both non-ready paths return null so the caller tries the next key. The
	 * flag is the isTimeToShowFullscreenAd value loadTakeover received.
	 */
	private AdProvider buildWidespaceInterstitialTakeover(Activity activity,
			boolean isTimeToRefreshShowSeabattleAd) {
		if (AppConstants.debugEnabled) {
			Log.d(LOG_TAG, "buildWidespaceInterstitialTakeover");
		}

		if (widespaceInterstitial.isReady()) {
			widespaceInterstitialReady = true;
			AppUtils.showDebugMessage(activity, "Ad ready: widespaceInterstitial");
			if (AppConstants.debugEnabled) {
				Log.d(LOG_TAG, "widespaceInterstitial is ready!");
			}
			// Attaching the adapter before returning is what routes this provider's callbacks to
			// takeoverListener.
			widespaceInterstitial.setAdListener(listener);

			return widespaceInterstitial;
		} else if (isTimeToRefreshShowSeabattleAd) {
			AppUtils.showDebugMessage(activity, "Ad not ready: widespaceInterstitial");
			if (AppConstants.debugEnabled) {
				Log.d(LOG_TAG, "widespaceInterstitial is not ready! refresh!");
			}
			// The refresh asks for a new ad so a later loadTakeover may find it ready; this call
			// still returns null.
			widespaceInterstitial.refresh();

		} else {
			AppUtils.showDebugMessage(activity, "no widespaceInterstitial ad.");
			if (AppConstants.debugEnabled) {
				Log.d(LOG_TAG, "not first time");
			}

		}

		return null;
	}
	
	/**
	 * Same three outcomes as buildWidespaceInterstitialTakeover, applied to widespaceMedium and
	 * widespaceMediumReady for the "widespace_t" and "widespace_th" keys.
	 */
	private AdProvider buildWidespaceTabletTakeover(Activity activity,
			boolean isTimeToRefreshShowSeabattleAd) {
		if (AppConstants.debugEnabled) {
			Log.d(LOG_TAG, "buildWidespaceTabletHalfscreenTakeover");
		}

		if (widespaceMedium.isReady()) {
			widespaceMediumReady = true;
			AppUtils.showDebugMessage(activity, "Ad ready: widespaceMedium");
			if (AppConstants.debugEnabled) {
				Log.d(LOG_TAG, "widespaceMedium is ready!");
			}
			widespaceMedium.setAdListener(listener);

			return widespaceMedium;
		} else if (isTimeToRefreshShowSeabattleAd) {
			AppUtils.showDebugMessage(activity, "Ad not ready: widespaceMedium");
			if (AppConstants.debugEnabled) {
				Log.d(LOG_TAG, "widespaceMedium is not ready! refresh!");
			}
			widespaceMedium.refresh();

		} else {
			AppUtils.showDebugMessage(activity, "no widespaceMedium ad.");
			if (AppConstants.debugEnabled) {
				Log.d(LOG_TAG, "not first time");
			}

		}

		return null;
	}

	/**
	 * Same three outcomes as buildWidespaceInterstitialTakeover, applied to facebookANInterstitial
	 * and facebookReady.
	 */
	private AdProvider buildFacebookTakeover(Activity activity,
			boolean isTimeToRefreshShowSeabattleAd) {
		if (AppConstants.debugEnabled) {
			Log.d(LOG_TAG, "buildFacebookANTakeover");
		}

		if (facebookANInterstitial.isReady()) {
			facebookReady = true;
			AppUtils.showDebugMessage(activity, "Ad ready: facebookANInterstitial");
			if (AppConstants.debugEnabled) {
				Log.d(LOG_TAG, "facebookANInterstitial is ready!");
			}
			facebookANInterstitial.setAdListener(listener);

			return facebookANInterstitial;
		} else if (isTimeToRefreshShowSeabattleAd) {
			AppUtils.showDebugMessage(activity, "Ad not ready: facebookANInterstitial");
			if (AppConstants.debugEnabled) {
				Log.d(LOG_TAG, "facebookANInterstitial is not ready! refresh!");
			}
			facebookANInterstitial.refresh();
		} else {
			AppUtils.showDebugMessage(activity, "no facebookANInterstitial ad.");
			if (AppConstants.debugEnabled) {
				Log.d(LOG_TAG, "not first time");
			}
		}

		return null;
	}

	/**
	 * Releases only providers whose ready flag is set; after a loadTakeover at most one flag is
	 * set, because the walk stops at the first ready provider. Providers that were not chosen stay
	 * registered for reuse. Afterwards every flag is reset and the caller listener is dropped, so
	 * later provider events are only logged.
	 */
	public void clearAds() {
		if (facebookReady) {
			if (facebookANInterstitial != null) {
				facebookANInterstitial.unregister();
				facebookANInterstitial = null;
			}
		}
		if (widespaceInterstitialReady) {
			if (widespaceInterstitial != null) {
				widespaceInterstitial.unregister();
				widespaceInterstitial = null;
			}
		}
		if(widespaceTabletReady) {
			if (mediumAd != null) {
				mediumAd.unregister();
				mediumAd = null;
			}
		}
		if(widespaceMediumReady) {
			if (widespaceMedium != null) {
				widespaceMedium.unregister();
				widespaceMedium = null;
			}
		}
		if (googleInterstitialReady) {
			if (googleInterstitial != null) {
				googleInterstitial.unregister();
				googleInterstitial = null;
			}
		}
		if (googleMediumReady) {
			if (googleMedium != null) {
				googleMedium.unregister();
				googleMedium = null;
			}
		}

		facebookReady = false;
		widespaceInterstitialReady = false;
		widespaceTabletReady = false;
		widespaceMediumReady = false;
		
		googleMediumReady = false;
		googleInterstitialReady = false;

		takeoverListener = null;

	}

	/**
	 * Forwards pause to each non-null provider field, and resumeAds mirrors it with resume.
	 * Neither method changes the ready flags or the fields.
	 */
	public void pauseAds() {
		if (facebookANInterstitial != null) {
			facebookANInterstitial.pause();
		}
		if (widespaceInterstitial != null) {
			widespaceInterstitial.pause();
		}
		if (widespaceMedium != null) {
			widespaceMedium.pause();
		}
		if (googleInterstitial != null) {
			googleInterstitial.pause();
		}
		if (googleMedium != null) {
			googleMedium.pause();
		}
	}

	public void resumeAds() {
		if (facebookANInterstitial != null) {
			facebookANInterstitial.resume();
		}
		if (widespaceInterstitial != null) {
			widespaceInterstitial.resume();
		}
		if (widespaceMedium != null) {
			widespaceMedium.resume();
		}
		if (googleInterstitial != null) {
			googleInterstitial.resume();
		}
		if (googleMedium != null) {
			googleMedium.resume();
		}
	}

	/**
	 * The fields are set to null here. Destroyed providers are therefore dropped, and
	 * buildFromProviders will recreate them.
	 */
	public void destroyAds() {
		// Unlike clearAds, this ignores the ready flags and leaves them and takeoverListener
		// unchanged.
		if (facebookANInterstitial != null) {
			facebookANInterstitial.destroy();
			facebookANInterstitial = null;
		}
		if (widespaceInterstitial != null) {
			widespaceInterstitial.destroy();
			widespaceInterstitial = null;
		}
		if (widespaceMedium != null) {
			widespaceMedium.destroy();
			widespaceMedium = null;
		}
		if (googleInterstitial != null) {
			googleInterstitial.destroy();
			googleInterstitial = null;
		}
		if (googleMedium != null) {
			googleMedium.destroy();
			googleMedium = null;
		}
	}

	/**
	 * Same three outcomes as buildWidespaceInterstitialTakeover, applied to googleMedium and
	 * googleMediumReady.
	 */
	private AdProvider buildGoogleMediumTakeover(Activity activity,
                                                 boolean isTimeToRefreshShowSeabattleAd) {
        if (AppConstants.debugEnabled) {
            Log.d(LOG_TAG, "buildAdMobMediumTakeover");
        }

        if (googleMedium.isReady()) {
            googleMediumReady = true;
            AppUtils.showDebugMessage(activity, "Ad ready: googleMedium");
            if (AppConstants.debugEnabled) {
                Log.d(LOG_TAG, "googleMedium is ready!");
            }
            googleMedium.setAdListener(listener);

            return googleMedium;
        } else if (isTimeToRefreshShowSeabattleAd) {
            AppUtils.showDebugMessage(activity, "Ad not ready: googleMedium");
            if (AppConstants.debugEnabled) {
                Log.d(LOG_TAG,
                        "googleMedium is not ready! refresh!");
            }
            googleMedium.refresh();
        } else {
            AppUtils.showDebugMessage(activity, "no googleMedium ad.");
            if (AppConstants.debugEnabled) {
                Log.d(LOG_TAG, "not first time");
            }
        }

        return null;
    }

	/**
	 * Same three outcomes as buildWidespaceInterstitialTakeover, applied to googleInterstitial and
	 * googleInterstitialReady.
	 */
	private AdProvider buildGoogleInterstitialTakeover(Activity activity,
                                                       boolean isTimeToRefreshShowSeabattleAd) {
        if (AppConstants.debugEnabled) {
            Log.d(LOG_TAG, "buildAdMobInterstitialTakeover");
        }

        if (googleInterstitial.isReady()) {
            googleInterstitialReady = true;
            AppUtils.showDebugMessage(activity, "Ad ready: googleInterstitial");
            if (AppConstants.debugEnabled) {
                Log.d(LOG_TAG, "googleInterstitial is ready!");
            }
            googleInterstitial.setAdListener(listener);

            return googleInterstitial;
        } else if (isTimeToRefreshShowSeabattleAd) {
            AppUtils.showDebugMessage(activity, "Ad not ready: googleInterstitial");
            if (AppConstants.debugEnabled) {
                Log.d(LOG_TAG,
                        "googleInterstitial is not ready! refresh!");
            }
            googleInterstitial.refresh();
        } else {
            AppUtils.showDebugMessage(activity, "no googleInterstitial ad.");
            if (AppConstants.debugEnabled) {
                Log.d(LOG_TAG, "not first time");
            }
        }

        return null;
    }

	/**
	 * Returns the first ready provider in configured order, or null. When isTimeToShowFullscreenAd
	 * is true, AdProviders must also agree that it is time; otherwise the call returns null before
	 * touching any state or the stored listener. When the flag is false, the gate is skipped, and
	 * passing false on means providers that are not ready are not refreshed.
	 */
	public AdProvider loadTakeover(Activity activity, WBGAdTakeoverListener l,
                                   boolean isTimeToShowFullscreenAd) {
        if (isTimeToShowFullscreenAd
                && !AdProviders.isTimeToShowFullscreenAd(
                        activity.getBaseContext(), isTimeToShowFullscreenAd)) {
            if (AppConstants.debugEnabled) {
                AppUtils.showToast(activity, "firsttime or not time to show");
            }
            return null;
        }
        // Flags are reset before the walk so unRegisterOtherProviders sees only this round's pick;
        // a flag left from an earlier call would release providers on behalf of one that is no
        // longer chosen.
        widespaceInterstitialReady = false;

        widespaceTabletReady = false;
        widespaceMediumReady = false;
        facebookReady = false;

        googleMediumReady = false;
        googleInterstitialReady = false;

        // Stored before the walk so the adapter already forwards to this listener when it is
        // attached to the chosen provider.
        takeoverListener = l;
        // Read on every call, so a changed order takes effect on the next takeover.
        providers = AdProviders
                .getAllAdFormats(activity.getApplicationContext());
        AdProvider takeover = buildProvidersTakeover(activity,
                isTimeToShowFullscreenAd);
        return takeover;
    }

    // Releases the providers not needed by the first matching ready format.
    public void unRegisterOtherProviders(Context context) {
        // Only the first key whose family flag is set acts, and then the loop breaks. A widespace
        // pick releases facebookANInterstitial and both google providers. A google pick releases
        // the widespace providers, mediumAd and facebookANInterstitial, but keeps the other google
        // provider. A facebook pick releases all widespace and google providers. Example:
        // providers {"facebook_i","google_mr"} with only googleMediumReady set skips the first key
        // and keeps googleInterstitial.
        for (String format : providers) {
            if (widespaceInterstitialReady && (format.equalsIgnoreCase("widespace_i") || (format.equalsIgnoreCase("widespace_ti")))) {
                if (AppConstants.debugEnabled) {
                    Log.d(LOG_TAG, "unRegisterOtherProviders: " + format);
                }
                if (this.facebookANInterstitial != null) {
                    this.facebookANInterstitial.unregister();
                    this.facebookANInterstitial = null;
                }
                if (this.googleInterstitial != null) {
                    this.googleInterstitial.unregister();
                    this.googleInterstitial = null;
                }
                if (this.googleMedium != null) {
                    this.googleMedium.unregister();
                    this.googleMedium = null;
                }
                break;
            } else if ((widespaceTabletReady || widespaceMediumReady) && (format.equalsIgnoreCase("widespace_t") || (format.equalsIgnoreCase("widespace_th")))) {
                if (AppConstants.debugEnabled) {
                    Log.d(LOG_TAG, "unRegisterOtherProviders: " + format);
                }
                if (this.facebookANInterstitial != null) {
                    this.facebookANInterstitial.unregister();
                    this.facebookANInterstitial = null;
                }
                if (this.googleInterstitial != null) {
                    this.googleInterstitial.unregister();
                    this.googleInterstitial = null;
                }
                if (this.googleMedium != null) {
                    this.googleMedium.unregister();
                    this.googleMedium = null;
                }
                break;
            } else if (googleMediumReady && format.equalsIgnoreCase("google_mr")) {
                if (AppConstants.debugEnabled) {
                    Log.d(LOG_TAG, "unRegisterOtherProviders: " + format);
                }
                if (this.widespaceInterstitial != null) {
                    this.widespaceInterstitial.unregister();
                    this.widespaceInterstitial = null;
                }
                if (this.mediumAd != null) {
                    this.mediumAd.unregister();
                    this.mediumAd = null;
                }
                if (this.widespaceMedium != null) {
                    this.widespaceMedium.unregister();
                    this.widespaceMedium = null;
                }
                if (this.facebookANInterstitial != null) {
                    this.facebookANInterstitial.unregister();
                    this.facebookANInterstitial = null;
                }
                break;
            } else if (googleInterstitialReady && format.equalsIgnoreCase("google_i")) {
                if (AppConstants.debugEnabled) {
                    Log.d(LOG_TAG, "unRegisterOtherProviders: " + format);
                }
                if (this.widespaceInterstitial != null) {
                    this.widespaceInterstitial.unregister();
                    this.widespaceInterstitial = null;
                }
                if (this.mediumAd != null) {
                    this.mediumAd.unregister();
                    this.mediumAd = null;
                }
                if (this.widespaceMedium != null) {
                    this.widespaceMedium.unregister();
                    this.widespaceMedium = null;
                }
                if (this.facebookANInterstitial != null) {
                    this.facebookANInterstitial.unregister();
                    this.facebookANInterstitial = null;
                }
                break;
            } else if (facebookReady && format.equals("facebook_i")) {
                if (AppConstants.debugEnabled) {
                    Log.d(LOG_TAG, "unRegisterOtherProviders: " + format);
                }
                if (this.widespaceInterstitial != null) {
                    this.widespaceInterstitial.unregister();
                    this.widespaceInterstitial = null;
                }
                if (this.mediumAd != null) {
                    this.mediumAd.unregister();
                    this.mediumAd = null;
                }
                if (this.widespaceMedium != null) {
                    this.widespaceMedium.unregister();
                    this.widespaceMedium = null;
                }
                if (this.googleInterstitial != null) {
                    this.googleInterstitial.unregister();
                    this.googleInterstitial = null;
                }
                if (this.googleMedium != null) {
                    this.googleMedium.unregister();
                    this.googleMedium = null;
                }
                break;
            }
        }
    }
}
