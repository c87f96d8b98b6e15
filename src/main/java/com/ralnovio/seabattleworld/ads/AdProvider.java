package com.ralnovio.seabattleworld.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Base of the full-screen (takeover) ads kept by AdTakeoverManager.
 */
public abstract class AdProvider {

	public AdProvider(Context context) {
	}

	/**
	 * Ends the provider; the subclasses pass on to unregister (a Widespace takeover only
	 * destroys its ad slot).
	 */
	public abstract void destroy();

	/**
	 * Places the ad in the given layout; startTakeover then starts it.
	 */
	public abstract void show(RelativeLayout layout, Activity activity);

	public abstract boolean isReady();

	public abstract void pause();

	public abstract void refresh();

	public abstract void resume();

	public abstract void onHidden();

	public abstract void startTakeover();

	public abstract void unregister();

	public abstract void setAdListener(WBGAdTakeoverListener listener);
}
