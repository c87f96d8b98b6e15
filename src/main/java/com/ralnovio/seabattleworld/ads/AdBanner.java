package com.ralnovio.seabattleworld.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Base of the banner views that AdBannerManager and GamesActivity place at the bottom of a screen.
 */
public abstract class AdBanner extends FrameLayout {

	/**
	 * Banner height in pixels, set by the subclass constructor.
	 */
	protected int height;

	public AdBanner(Context context) {
		super(context);
	}

	/**
	 * Removes the banner for good.
	 */
	public abstract void remove();

	public abstract boolean hasAdToDisplay();

	public abstract void pause();

	public abstract void refresh();

	public abstract void resume();

	public abstract void onHidden();

	public abstract void destroy();

	public abstract void setAdViewToRoot(FrameLayout layout);

	public abstract void setWBGBannerListener(BannerListener listener);
}
