/*
 * Runs on the UI thread to parse a saved-game string into the activity's game, then calls
 * onGameLoaded with the listener's reload flag. A parse exception or a null result finishes the
 * activity instead.
 */
package com.ralnovio.seabattleworld.activity;

import com.ralnovio.seabattleworld.model.SaveParser;

class GameStateLoader implements Runnable {

	final GameResponseListener	responseListener;
	final String					response;

	GameStateLoader(final GameResponseListener responseListener, final String response) {
		this.responseListener = responseListener;
		this.response = response;
	}

	@Override
	public void run() {

		// The screen may have been finished while this runnable was queued, so nothing is parsed
		// or touched then.
		if (responseListener.activity.isFinishing()) {

			return;
		}

		try {
			responseListener.activity.game = SaveParser.parse(this.response);
		} catch (final Exception e) {
			responseListener.activity.finish();
			return;
		}

		if (responseListener.activity.game == null) {
			responseListener.activity.finish();
			return;
		}

		responseListener.activity.onGameLoaded(responseListener.reload);
	}

}
