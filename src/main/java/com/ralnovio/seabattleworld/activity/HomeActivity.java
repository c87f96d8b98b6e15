/*
 * Home screen with the same lifecycle as the lobby: onCreate prepares views, builds main-looper
 * handlers and a ProfilePictureLoader bound to the inner listener, then loads data. onDestroy
 * releases drawables and nulls handler, and the listener's onSuccess checks that field before
 * posting work to the UI thread.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.utils.ProfilePictureLoader;
import com.ralnovio.seabattleworld.widget.BackButton;

public class HomeActivity extends Activity {

	private BackButton backButton;

	private Handler workHandler;
	private Handler handler;

	private HomeListener listener = new HomeListener();

	private ProfilePictureLoader connection = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without extras, finish() is called, yet prepareViews and loadData still run because
		// onCreate does not return here.
		if (getIntent().getExtras() == null) {
			finish();
		}

		prepareViews();

		workHandler = new Handler(Looper.getMainLooper());
		handler = new Handler(Looper.getMainLooper());
		connection = new ProfilePictureLoader(HomeActivity.this, listener);
		loadData();

	};

	private void prepareViews() {

	}

	private void loadData() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (backButton != null) {
			backButton.detach();
		}
		DrawableCache.getInstance().clearCache();
		AppUtils.unbindDrawables(findViewById(R.id.relativeLayout));
		backButton = null;
		// After this, HomeListener.onSuccess returns without posting, because it checks handler
		// for null.
		handler = null;
	}

	private class HomeListener implements ProfilePictureLoader.ProfileLoadListener {

		@Override
		public void onSuccess(final String imageName) {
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
