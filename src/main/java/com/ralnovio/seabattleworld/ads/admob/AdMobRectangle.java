/*
 * Wraps a medium-rectangle AdView as a takeover provider. refresh clears loaded and starts a
 * non-personalized load. The SDK callbacks set loaded on load and clear it on close or failure,
 * which isReady reports, and forward each event to the listener. show hands the view to
 * TakeoverViews.showTakeover, whose dismiss callback also reports onClose. unregister, also
 * reached from destroy, detaches the SDK listener, destroys the view and drops the listener and
 * request.
 */
package com.ralnovio.seabattleworld.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.ads.AdProvider;
import com.ralnovio.seabattleworld.ads.TakeoverViews;
import com.ralnovio.seabattleworld.ads.WBGAdTakeoverListener;

/**
 * Medium-rectangle ad displayed as a takeover by show(RelativeLayout, Activity); startTakeover() does nothing.
 */
public class AdMobRectangle extends AdProvider {

	private AdView adView;
	private boolean loaded;
	private WBGAdTakeoverListener listener = null;
	private AdRequest adRequest;

	public AdMobRectangle(Context globalContext, String id) {
		super(globalContext);


		adView = new AdView(globalContext);
		adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
		adView.setAdUnitId(id);
		adView.setAdListener(new AdListener() {

			public void onAdClosed() {
				
				// After a close, isReady reports false until the next load finishes.
				loaded = false;
				if (listener != null) listener.onClose();
			}
			public void onAdFailedToLoad(int errorCode) {
				loaded = false;
				// The error code is dropped; the listener gets an empty message.
				if (listener != null) listener.onFailedLoad("");
			}
			public void onAdLeftApplication() {
				
			}
			public void onAdLoaded() {
				loaded = true;
				if (listener != null) listener.onLoaded(AdMobRectangle.this);

			}
			public void onAdOpened() {
				

			}


		});

		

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

		// Unlike the SDK close, a dismiss here leaves loaded unchanged, so isReady can still
		// report true.
		TakeoverViews.showTakeover(activity.getBaseContext(), rl, adView,  activity.getString(R.string.ad_by_admob), activity.getString(R.string.skip_ad), true, new TakeoverViews.DismissListener() {
			
			@Override
			public void onDismiss() {
				if (listener != null) listener.onClose();

			}
		});

	}


	@Override
	public boolean isReady() {
		return loaded;
	}

	@Override
	public void pause() {
		if (adView != null) {
			adView.pause();
		}

	}

	@Override
	public void refresh() {
		// Cleared first so isReady stays false until onAdLoaded arrives.
		loaded = false;
		if (adView != null) {
			adView.loadAd(adRequest);
		} 

	}

	@Override
	public void resume() {
		if (adView != null) {
			adView.resume();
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
		if (adView != null) {

			adView.setAdListener(null);
			adView.destroyDrawingCache();
			adView.destroy();
		}
		listener = null;
		adRequest = null;
	}


	@Override
	public void setAdListener(WBGAdTakeoverListener listener) {
		this.listener = listener;
		
	}


}
