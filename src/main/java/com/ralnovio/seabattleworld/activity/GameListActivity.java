/*
 * Shows the game lobby by requesting the opponent list for the stored email, turning each
 * pipe-separated entry into an OpponentUser and sorting the results by country. A
 * ProfilePictureLoader is created with the inner listener, whose callbacks post work to a
 * main-thread Handler. onDestroy releases drawables and nulls that Handler, so callbacks that
 * arrive afterwards return early.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ralnovio.seabattleworld.OpponentUser;
import com.ralnovio.seabattleworld.OpponentUserCountryComparator;
import com.ralnovio.seabattleworld.OpponentUserFactory;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests2;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.utils.ProfilePictureLoader;
import com.ralnovio.seabattleworld.widget.BackButton;

import java.util.ArrayList;
import java.util.Collections;

public class GameListActivity extends Activity {

	private BackButton backButton;

	private Handler workHandler;
	private Handler handler;

	private LobbyListener listener = new LobbyListener();

	private ProfilePictureLoader connection = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no extras, finish() is called, but finish() only schedules closing, so the setup
		// below still runs.
		if (getIntent().getExtras() == null) {
			finish();
		}

		// Both handlers are bound to the main looper, so anything posted to either runs on the UI
		// thread.
		workHandler = new Handler(Looper.getMainLooper());
		handler = new Handler(Looper.getMainLooper());
		connection = new ProfilePictureLoader(GameListActivity.this, listener);
		fetchGameList();

	};

	private void fetchGameList() {
		String email = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", "");

		boolean allowHttpImage = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false);
		ServerRequests2.getOpponentUsers(GameListActivity.this, email, allowHttpImage, new ResponseListener() {

			@Override
			public void onResponse(ServerException ex) {

			}

			@Override
			public void onFailure(String responseData) {
				if (responseData != null) {
					// Opponent data is read from the string passed to onFailure, with one opponent
					// per pipe-separated piece; for example, 'a|b' gives two pieces, and pieces
					// the factory returns null for are dropped.
					String countryCodes[] = responseData.split("\\|");
					ArrayList<OpponentUser> list = new ArrayList<OpponentUser>();
					for (int i = 0; i < countryCodes.length; i++) {
						OpponentUser obj = OpponentUserFactory.parseOpponentUser(countryCodes[i]);
						if (obj != null) {
							list.add(obj);
						}
					}

					// An empty list stays empty; otherwise OpponentUserCountryComparator sets the
					// order.
					Collections.sort(list, new OpponentUserCountryComparator());

				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (backButton != null) {
			backButton.detach();
		}
		// Clears the cache returned by DrawableCache.getInstance() and unbinds drawables under the
		// relativeLayout view so they are released together with the activity.
		DrawableCache.getInstance().clearCache();
		AppUtils.unbindDrawables(findViewById(R.id.relativeLayout));
		backButton = null;
		// Nulling handler is what makes LobbyListener.onSuccess skip posting after destruction.
		handler = null;
	}

	private class LobbyListener implements ProfilePictureLoader.ProfileLoadListener {

		@Override
		public void onSuccess(final String imageName) {
			// Results are ignored while the activity is finishing, or once onDestroy has cleared
			// handler.
			if (isFinishing())
				return;
			if (handler == null) {
				return;
			}

			handler.post(new Runnable() {

				@Override
				public void run() {

				}
			});

		}

		@Override
		public void onFailure(String imageName) {

		}
	}
}
