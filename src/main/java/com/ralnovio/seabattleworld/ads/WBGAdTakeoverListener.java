/*
 * Callbacks for a takeover ad: closed, loaded with its provider, or failed.
 */
package com.ralnovio.seabattleworld.ads;

public interface WBGAdTakeoverListener {
	void onClose();
	void onLoaded(AdProvider adProvider);
	void onFailedLoad(String errorString);

}
