/*
 * Wraps a smart-banner AdView as an AdBanner. The constructor builds the view, an AdListener and
 * one request flagged non-personalized (npa=1) that every refresh reuses. The SDK callbacks keep
 * loaded in step, which hasAdToDisplay reports, and forward events to the BannerListener given to
 * setWBGBannerListener. destroy, also reached from remove, releases the view; setAdViewToRoot
 * hands it to TakeoverViews for placement at the bottom.
 */
package com.ralnovio.seabattleworld.ads.admob;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.ads.AdBanner;
import com.ralnovio.seabattleworld.ads.BannerListener;
import com.ralnovio.seabattleworld.ads.TakeoverViews;
import com.ralnovio.seabattleworld.utils.AppUtils;

public class AdMobBanner extends AdBanner {

	
	private BannerListener listener;
	private AdView adView;

	private static final String TAG = "AdMobBanner";


	private static final int DEFAULT_HEIGHT_DP = 50;
	private static final int RETRY_LIMIT = 99;
	/**
	 * True after onAdLoaded; a close or a failure clears it.
	 */
	protected boolean loaded;

	private AdRequest adRequest;

	public AdMobBanner(Context context, String adId, boolean large, DisplayMetrics dm) {
		super(context);
		
		adView = new AdView(context);
		
		AdSize adSize = AdSize.SMART_BANNER;
		
		if(large){
			// The screen size is still read, but the smart banner is used for every size
			double inches = AppUtils.getScreenInches(context);
			boolean overLimit = inches > 6.7;
		}
		final float density = dm.density;
		
		((AdView) adView).setAdSize(adSize);
		
		
		adView.setAdUnitId(adId);
		adView.setAdListener(new AdListener() {
			
			public void onAdClosed() {
				
				if(AppConstants.debugEnabled)Log.d(TAG, "onAdClosed");
				// After a close, hasAdToDisplay reports false until another load finishes.
				loaded = false;
				if(listener!=null){
					listener.onClosed();
				}

			}
			public void onAdFailedToLoad(int errorCode) {
				if(AppConstants.debugEnabled)Log.d(TAG, "onAdFailedToLoad");
				loaded = false;
				
				if(listener!=null){
					// The error code is not passed on; the listener receives an empty message.
					listener.onFailed("");
				}

			}
			public void onAdLeftApplication() {}
			public void onAdLoaded() {
				if(AppConstants.debugEnabled)Log.d(TAG, "onAdLoaded");
				loaded = true;
				
				if(listener!=null){
					listener.onLoaded(AdMobBanner.this);
				}
			}
			public void onAdOpened() {
				if(AppConstants.debugEnabled)Log.d(TAG, "onAdOpened");
				
			}
		
		});

		
		
		Bundle extras = new Bundle();
		extras.putString("npa", "1");
		adRequest = new AdRequest.Builder()
			.addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

		
		// Taken from the ad size as reported, not scaled by display density.
		height = adSize.getHeight();
		
		
		
	}

	@Override
	public void remove() {
		destroy();
	}

	@Override
	public boolean hasAdToDisplay() {
		return loaded;
	}

	@Override
	public void pause() {
		if(adView!=null ){
			((AdView) adView).pause();
		}
	}

	@Override
	public void refresh() {
		// Each call reuses the same request; loaded keeps its previous value until a callback
		// arrives.
		if (adView != null) {
			((AdView) adView).loadAd(adRequest);
		}
		
	}

	@Override
	public void resume() {
		if (adView != null) {
			((AdView) adView).resume();
		}
		
	}

	@Override
	public void onHidden() {
		
		
	}

	/**
	 * The view is detached and its listener cleared before being destroyed. Once adView is null,
	 * load, pause and resume do nothing. remove() also ends here, so a closed banner cannot be
	 * reloaded.
	 */
	@Override
	public void destroy() {
		if(adView!=null){
			// The parent must be a FrameLayout or the cast throws.
			FrameLayout parent = (FrameLayout) adView.getParent();
			if(parent!=null) parent.removeView(adView);
			
			adView.setAdListener(null);
			
			adView.destroyDrawingCache();
			((AdView) adView).destroy();
			adView = null;
		}
	}


	@Override
	public void setAdViewToRoot(final FrameLayout layout) {

		// The height passed is the one read from the ad size in the constructor.
		TakeoverViews.placeBottomView(layout, adView, height);
	}
	@Override
	public void setWBGBannerListener(BannerListener listener) {
		// Events that arrive before this call reach no listener and are not replayed.
		this.listener=listener;
		
	}

}
