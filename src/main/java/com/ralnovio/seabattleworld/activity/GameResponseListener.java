/*
 * Turns a server reply into a loaded game: the string given to onFailure is posted to the
 * activity's UI handler as a GameStateLoader, and onResponse does nothing. If posting throws, the
 * screen is finished.
 */
package com.ralnovio.seabattleworld.activity;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;

class GameResponseListener implements ResponseListener {

	final SeaBattleGameActivity	activity;
	final boolean				reload;

	GameResponseListener(final SeaBattleGameActivity activity, final boolean reload) {
		this.activity = activity;
		this.reload = reload;
	}

	@Override
	public void onResponse(final ServerException exception) {

	}

	@Override
	public void onFailure(final String s) {

		try {
			activity.uiHandler.post(new GameStateLoader(this, s));
			return;
		} catch (final OutOfMemoryError e) {
			if (AppConstants.debugEnabled) {
				e.printStackTrace();
			}
		} catch (final Exception e) {
			if (AppConstants.debugEnabled) {
				e.printStackTrace();
			}
		}

		// Reached only when posting threw, so the screen closes instead of waiting for a state
		// that never loads.
		activity.finish();
	}

}
