/*
 * Wraps a leaderboard-size AdView as a takeover provider. refresh clears loaded and starts a
 * non-personalized load; onAdLoaded sets loaded, which isReady reports, and notifies the listener.
 * show passes the view with localized labels to TakeoverViews.showTakeover, whose dismiss callback
 * reports onClose just as an SDK close does. unregister, also reached from destroy, detaches and
 * destroys the view and drops the listener.
 */
package com.ralnovio.seabattleworld.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.ads.AdProvider;
import com.ralnovio.seabattleworld.ads.TakeoverViews;
import com.ralnovio.seabattleworld.ads.WBGAdTakeoverListener;

/**
 * Leaderboard-size ad displayed as a takeover by show(RelativeLayout, Activity); startTakeover() does nothing.
 */
public class AdMobLeaderboard extends AdProvider {

	private AdView adView;
	/**
	 * Only onAdLoaded sets this and only refresh() clears it. A failure or close leaves it unchanged.
	 */
	private boolean loaded = false;

	private WBGAdTakeoverListener listener = null;
	private AdRequest adRequest;

	public AdMobLeaderboard(Context globalContext, String id) {
		super(globalContext);

		adView = new AdView(globalContext);
		adView.setAdSize(AdSize.LEADERBOARD);
		adView.setAdUnitId(id);
		adView.setAdListener(new AdListener() {

			public void onAdClosed() {
				if (listener != null) listener.onClose();

			}
			public void onAdFailedToLoad(int errorCode) {
				if (listener != null) listener.onFailedLoad("");
				
			}
			public void onAdLeftApplication() {
			
			}
			public void onAdLoaded() {
				loaded = true;
				if (listener != null) {
					listener.onLoaded(AdMobLeaderboard.this);
				}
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

		try{
			// A finishing activity gets no takeover, and the listener hears nothing.
			if (activity.isFinishing()) return;
			// The activity's base context, not the activity itself, is passed.
			TakeoverViews.showTakeover(activity.getBaseContext(), rl, adView, activity.getString(R.string.ad_by_admob), activity.getString(R.string.skip_ad), true, new TakeoverViews.DismissListener() {

				@Override
				public void onDismiss() {
					if (listener != null) listener.onClose();

				}
			});
		}catch(IllegalStateException e){
			// Any exception while showing is dropped and printed only when debugEnabled is set; no
			// listener call follows.
			if(AppConstants.debugEnabled)e.printStackTrace();
		}catch(Exception e){
			if(AppConstants.debugEnabled)e.printStackTrace();
		}




	}




	@Override
	public boolean isReady() {
		return loaded;
	}

	@Override
	public void pause() {
		if (adView != null ) {
			((AdView) adView).pause();
		}
	}

	@Override
	public void refresh() {
		// Cleared before loading, so isReady is false until this load finishes.
		loaded = false;
		if (adView != null ) {
			((AdView) adView).loadAd(adRequest);
		} 

	}

	@Override
	public void resume() {

		if (adView != null ) {
			((AdView) adView).resume();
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

		if(adView!=null){
			// The parent must be a FrameLayout or the cast throws.
			FrameLayout parent = (FrameLayout) adView.getParent();
			if(parent!=null)parent.removeView(adView);
			
			adView.setAdListener(null);



			adView.destroyDrawingCache();
			adView.destroy();
			// Once null, load, pause and resume do nothing, and destroy() also ends here.
			adView = null;
		}


		// Cleared even when the view was already released; adRequest is kept.
		listener = null;

	}


	@Override
	public void setAdListener(WBGAdTakeoverListener listener) {
		this.listener = listener;
		
	}


}
