/*
 * Shows a rotating banner of local images and reinserts itself into a host layout on a fixed
 * timer. The constructor derives the pixel height and calls refresh() once, which shows the first
 * image. setAdViewToRoot starts a Timer whose task posts refreshRunnable to a Handler on the
 * calling thread; unless paused, each run advances the image and re-adds this view to the layout.
 * pause and remove set paused, resume clears it, and destroy cancels the timer and detaches the
 * view.
 */
package com.ralnovio.seabattleworld.ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.utils.DrawableCache;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Promotional banner that cycles through IMAGE_COUNT local drawables named IMAGE_PREFIX plus the
 * index. A click opens the store or the link for the image on screen. The images are local, so
 * hasAdToDisplay always reports true.
 */
public class PromoBanner extends AdBanner implements View.OnClickListener {
	private static final int SMALL_HEIGHT_DP=50,BASE_HEIGHT_DP=50,LARGE_HEIGHT_DP=78;

	private static final int IMAGE_COUNT = 5;
	private static final long INITIAL_DELAY_MS = 1;
	private static final String TAG = "WBGBanner";
	private static final String[] LINKS = {
		"https://play.google.com/store/apps/details?id=com.ralnovio.seabattleworld",
		"http://www.ralnovio.com",
		"https://play.google.com/store/apps/details?id=com.ralnovio.seabattleworld",
		"http://www.facebook.com/pages/World-Board-Games/465550350169816",
		"https://twitter.com/RalnoVio"
		};
	private static final String IMAGE_PREFIX = "games_view_ad_";

	private  Handler handler;

	private  TimerTask refreshTask;
	
	private  Timer refreshTimer;
	
	private Runnable refreshRunnable;

	/**
	 * Index of the image on screen, from 0 to IMAGE_COUNT-1. refresh increments it before use, so
	 * the constructor's call shows image 1 first, and image 0 follows image 4.
	 */
	private int imageIndex=0;	

	private boolean paused;
	
	private Activity activity;

	public PromoBanner(Activity context) {
		super(context);
		
		this.activity=context;
		
				
		setOnClickListener(this);
		
		
		DisplayMetrics dm = MenuViewFactory.getDisplayMetrics(context);
		
		boolean large = AppUtils.isLargeScreen(context);
		
		// Scale is 1.2 for large or xlarge screens, else 1.1.
		float mScale = large?1.2f:(AppUtils.isXLargeScreen(context)?1.2f:1.1f);
		
		
		if(dm.densityDpi==DisplayMetrics.DENSITY_MEDIUM){
			// Example: at medium density 1.0 the height is 1.0 * 50 * 1.1 = 55 px.
			this.height = (int) (MenuViewFactory.getDisplayMetrics(context).density* SMALL_HEIGHT_DP * mScale);
			
		}else{
			// Example: a large tablet at density 2.0 gets (int)(78 * 2.0 * 1.2) = 187 px, because
			// the cast truncates.
			height = (int) ((AppUtils.isTablet(context)?LARGE_HEIGHT_DP:BASE_HEIGHT_DP) * MenuViewFactory.getDisplayMetrics(context).density * mScale);
			
			
		}
		
			
		refresh();
		
			
	}

	private int getAdHeight(){
		final DisplayMetrics dm = MenuViewFactory.getDisplayMetrics(activity);
		float hMod = AppUtils.isLargeScreen(activity) || AppUtils.isXLargeScreen(activity)?1.2f:1.0f;
		boolean large;
		if(dm.densityDpi==DisplayMetrics.DENSITY_MEDIUM){
			large=AppUtils.isTablet(activity);
		}else{
			large=AppUtils.isTablet(activity);
		}
		// Normal screens use a scale of 1.0 here, so a phone at density 3.0 gets 150 px against
		// 165 px from the constructor.
		int h=large?LARGE_HEIGHT_DP:SMALL_HEIGHT_DP;
		return (int) (h * MenuViewFactory.getDisplayMetrics(activity).density * hMod);
		
	}
	
	@Override
	public void remove() {
		paused=true;
	}
	
	@Override
	public boolean hasAdToDisplay() {
		return true;
	}


	@Override
	public void pause() {
		paused=true;
	}
	
	@Override
	public void refresh() {
		try{
			imageIndex=imageIndex+1;
			if (imageIndex >= IMAGE_COUNT) {
				imageIndex = 0;
			}
			if(AppConstants.debugEnabled)Log.d(TAG,"imageIndex " + imageIndex);
	
			setBackgroundDrawable(DrawableCache.getInstance().getDrawable(getContext(), IMAGE_PREFIX + imageIndex));
	
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.height= height;
	
			
			setLayoutParams(lp);
			requestFocus();
		}catch(OutOfMemoryError e){
			if(AppConstants.debugEnabled)e.printStackTrace();
		}

	}

	@Override
	public void resume() {
		paused = false;
		refresh();
	}
	
	@Override
	public void onHidden() {
		
	}
	
	
	@Override
	public void setWBGBannerListener(BannerListener listener) {
		
	}
	
	@Override
	public void destroy() {
		
		
		// Set first so that a run the timer thread posts after removeCallbacks returns without
		// touching views.
		paused = true;
		if (handler != null) {
			handler.removeCallbacks(refreshRunnable);
			handler = null;
		}
		
		if(refreshTask!=null){
			refreshTask.cancel();
			refreshTask = null;
			
		}
		if (refreshTimer != null) {

			refreshTimer.cancel();
			refreshTimer = null;
		}
	
		setBackgroundDrawable(null);
		FrameLayout parent = (FrameLayout) getParent();
		if(parent!=null){
			parent.removeView(this);
			
		}
		refreshRunnable = null;
		
	}

	@Override
	public void onClick(View v) {
		
		// The first image opens the in-app store, the others open their link
		if(imageIndex ==0){
			Activity act = activity;
			if (act!=null) act.startActivity(new Intent("com.ralnovio.seabattleworld.activity.MAINSTORE"));
		}else{
			
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LINKS[imageIndex])));
		}
		
	}

	@Override
	public void setAdViewToRoot(final FrameLayout layout) {

		// Cancels an earlier schedule so that repeated calls do not stack timers; refreshTask is
		// assumed set whenever refreshTimer is.
		if(refreshTimer!=null){
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer=null;
			refreshTask.cancel();
			refreshTask=null;
		}
			
		refreshTimer = new Timer();
		refreshRunnable = new Runnable() {
			
			@Override
			public void run() {
				try{
					if(paused)return;
					if(AppConstants.debugEnabled)Log.d(TAG, "Refreshing " );
					refresh();
					layout.removeAllViews();

					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
					// -1 is RelativeLayout.TRUE, enabling each rule; the layout's own parent must
					// accept RelativeLayout params.
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
					lp.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
					lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
					
					layout.setLayoutParams(lp);
					// lp is the same object just given to the layout, so this also changes the
					// layout's height, and the child shares it.
					lp.height = getAdHeight();
					

					layout.addView(PromoBanner.this, lp);
					layout.requestLayout();
					layout.setVisibility(View.VISIBLE);
					layout.requestFocus();
					layout.bringToFront();
				}catch(Exception e){
				}
				
			}
		};
		
		handler = new Handler();

		// Runs on the Timer's background thread, so it only posts; views are touched on the
		// handler's thread. Fields are read into locals because destroy may null them meanwhile.
		refreshTask =  new TimerTask() {
			@Override
			public void run() {
				Handler h = handler;
				Runnable r = refreshRunnable;
				if (h != null && r != null) h.post(r);
			}
		};
		
		int AD_RESET_MS = 18000;
		// The zero delay makes the first run immediate: the constructor shows image 1, attaching
		// shows image 2, and 18 s later image 3 appears.
		refreshTimer.scheduleAtFixedRate(refreshTask, 0L, AD_RESET_MS);  
		
	}

}
