/*
 * Callbacks through which a banner reports its loading, failure, opening, leaving and closing.
 */
package com.ralnovio.seabattleworld.ads;

public interface BannerListener {

	public void onLoaded(AdBanner adView);
	
	public void onFailed(String exc);

	public void onOpened();

	public void onLeftApplication();

	public void onClosed();

}
