/*
 * Wraps an AdMob InterstitialAd as an AdProvider: refresh starts a load, isReady asks the SDK
 * whether one finished, and startTakeover shows the ad only then. SDK callbacks forward close,
 * failure and load to the WBGAdTakeoverListener. unregister, also reached from destroy, drops the
 * listener, ad and request; after that, refresh and startTakeover do nothing and isReady reports
 * false.
 */
package com.ralnovio.seabattleworld.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ralnovio.seabattleworld.ads.AdProvider;
import com.ralnovio.seabattleworld.ads.WBGAdTakeoverListener;

/**
 * Full-screen interstitial. show(layout, activity) does nothing; startTakeover() displays it.
 */
public class AdMobInterstitial extends AdProvider {
	
	private InterstitialAd interstitial;

	private WBGAdTakeoverListener listener = null;
	private AdView bannerView;
	private AdRequest adRequest;


	public AdMobInterstitial(Context globalContext, String id) {
		super(globalContext);

		interstitial = new InterstitialAd(globalContext);
		interstitial.setAdUnitId(id);
		interstitial.setAdListener(new AdListener() {

			@Override
			public void onAdClosed() {
				if (listener != null) listener.onClose();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				
				// The error code is dropped; the listener gets an empty message.
				if (listener != null) listener.onFailedLoad("");
			}

			@Override
			public void onAdLeftApplication() {}

			@Override
			public void onAdLoaded() {
				if (listener != null) listener.onLoaded(AdMobInterstitial.this);
			}

			@Override
			public void onAdOpened() {}


		});

		
		// npa=1 asks for non-personalized ads; every refresh reuses the built request.
		Bundle extras = new Bundle();
		extras.putString("npa", "1");
		adRequest = new AdRequest.Builder()
			.addNetworkExtrasBundle(AdMobAdapter.class, extras).build();



	}

	
	@Override
	public void destroy() {
		unregister();
	}

	
	@Override
	public void show(RelativeLayout rl, Activity activity) {
		
		
	}

	@Override
	public boolean isReady() {
		if(interstitial==null) return false;
		return interstitial.isLoaded();
	}

	@Override
	public void pause() {

	}

	@Override
	public void refresh() {
		if (interstitial == null) return;
		interstitial.loadAd(adRequest);
	}

	@Override
	public void resume() {
		
	}

	@Override
	public void onHidden() {

	}

	@Override
	public void startTakeover() {
		// Skips silently when nothing is loaded, and no listener call reports that.
		if (isReady()) {
			interstitial.show();
		} 
		
	}

	@Override
	public void unregister() {
		if(interstitial!=null){
			// Detached first so that SDK callbacks no longer reach this object.
			interstitial.setAdListener(null);
		}
		listener =null;
		interstitial = null;
		adRequest = null;
	}

	@Override
	public void setAdListener(WBGAdTakeoverListener listener) {
		this.listener = listener;
		
	}





}
