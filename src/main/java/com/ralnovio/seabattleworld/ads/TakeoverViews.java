/*
 * Static helpers that move an ad view out of its current parent into a given container and show it
 * there. showTakeover builds a black full-size overlay with a title at bottom left and a close
 * label at bottom right that appears and accepts taps after 3000 ms; the ad is placed according to
 * stored preferences, and a tap hides the overlay and calls DismissListener. placeBottomView pins
 * a view into a fixed-height container, and fillLayout fills a black container with a view and no
 * close control. Detaching first matters because Android rejects adding a view that already has a
 * parent.
 */
package com.ralnovio.seabattleworld.ads;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

public class TakeoverViews {
	
	/**
	 * A null layout makes this a no-op, while ad and d are used without checks. Only FrameLayout
	 * and RelativeLayout parents are detached.
	 */
	public static void showTakeover(final Context context,
			final RelativeLayout layout, final View ad, String title,
			String cancelMessage, boolean forTest, final DismissListener d) {
		if (layout == null) {
			return;
		}
		if (ad.getParent() instanceof FrameLayout) {
			FrameLayout parentView = (FrameLayout) ad.getParent();
			if (parentView != null) {
				parentView.removeView(ad);
			}
		} else if (ad.getParent() instanceof RelativeLayout) {
			RelativeLayout parentView = (RelativeLayout) ad.getParent();
			if (parentView != null) {
				parentView.removeView(ad);
			}
		}
		// Clearing first stops repeated calls from stacking old titles, labels and ads in the same
		// container.
		layout.removeAllViews();

		layout.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.setBackgroundColor(0xFF000000);

		TextView advertTitle = new TextView(context);
		advertTitle.setPadding(10, 10, 10, 10);
		advertTitle.setText(title);
		advertTitle.setTextColor(0xFFFFFFFF);
		LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
				RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.TRUE);
		advertTitle.setTextColor(0xFFFFFFFF);
		layout.addView(advertTitle, params);

		// hidden close button
		LayoutParams paramsClose = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.TRUE);
		paramsClose.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.TRUE);

		// The label stays invisible and disabled until the posted runnable runs 3000 ms later. new
		// Handler() binds to the calling thread's Looper, so this method must run on a thread that
		// has one, such as the main thread.
		final TextView closeAd = new TextView(context);
		closeAd.setText(cancelMessage);
		closeAd.setTextColor(0xFFFFFFFF);
		closeAd.setPadding(10, 10, 10, 10);
		closeAd.setVisibility(View.INVISIBLE);
		closeAd.setEnabled(false);
		closeAd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The ad stays inside the hidden layout until a later call detaches it.
				layout.setVisibility(View.GONE);
				d.onDismiss();
			}
		});
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				closeAd.setEnabled(true);
				closeAd.setVisibility(View.VISIBLE);
			}
		}, 3000);
		layout.addView(closeAd, paramsClose);

		// Ad view
		LayoutParams paramsAd = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Preferences are read on each call; with no stored values the ad sits at the top with a
		// zero margin.
		boolean isItCenterVertical = PreferenceManager
				.getDefaultSharedPreferences(context).getBoolean(
						"android_takeover_center_vertical", false);

		if (isItCenterVertical) {
			paramsAd.addRule(RelativeLayout.CENTER_VERTICAL,
					RelativeLayout.TRUE);
		} else {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// The stored start y is in dp, scaled by the screen density. For example,
			// 100 gives 150 px at density 1.5 and 200 px at density 2.0.
			paramsAd.topMargin = (int) (PreferenceManager.getDefaultSharedPreferences(context).getInt("android_takeover_start_y",0) * dm.density);
		}

		// Added after the labels, so wherever the ad overlaps them it is drawn on top.
		layout.addView(ad, paramsAd);

		// show it
		layout.requestLayout();
		layout.bringToFront();
		layout.setVisibility(View.VISIBLE);
		layout.forceLayout();
	}

	/**
	 * Returns early on a null layout or view. The view's parent is cast to FrameLayout, so it must
	 * be null or a FrameLayout. height is in pixels, and the same params object sets both the
	 * container's size in its own parent and the child's size.
	 */
	public static void placeBottomView(FrameLayout layout,
                                       final View bottomView, int height) {
        if (layout == null) {
            return;
        }
        if (bottomView == null) {
            return;
        }

        FrameLayout parentView = (FrameLayout) bottomView.getParent();
        if (parentView != null) {
            parentView.removeView(bottomView);
        }

        layout.removeAllViews();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        layout.setLayoutParams(params);


        bottomView.bringToFront();
        layout.addView(bottomView, params);
        layout.requestLayout();
    }
	
	/**
	 * Same detach and clear steps as showTakeover, then the view fills the black container;
	 * nothing here hides it again, so the caller must.
	 */
	public static void fillLayout(RelativeLayout layout,
			final View takeOverView) {
		if (layout == null) {
			return;
		}

		if (takeOverView.getParent() instanceof FrameLayout) {
			FrameLayout parentView = (FrameLayout) takeOverView.getParent();
			if (parentView != null) {
				parentView.removeView(takeOverView);
			}
		} else if (takeOverView.getParent() instanceof RelativeLayout) {
			RelativeLayout parentView = (RelativeLayout) takeOverView
					.getParent();
			if (parentView != null) {
				parentView.removeView(takeOverView);
			}
		}
		
		layout.removeAllViews();

		// Ad view
		LayoutParams paramsLayout = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		paramsLayout.addRule(RelativeLayout.CENTER_IN_PARENT,
				RelativeLayout.TRUE);
		layout.setLayoutParams(paramsLayout);
		layout.setBackgroundColor(0xFF000000);
		
		LayoutParams paramsAd = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		paramsAd.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		paramsAd.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		paramsAd.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		layout.addView(takeOverView, paramsAd);

		// show it
		layout.requestLayout();
		layout.bringToFront();
		layout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Called on each tap of the enabled close label in showTakeover, after the overlay is hidden.
	 */
	public interface DismissListener {
	    void onDismiss();
	}
}
