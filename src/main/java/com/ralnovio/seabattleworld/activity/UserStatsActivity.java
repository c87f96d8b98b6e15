/*
 * Shows a user's statistics as a list of rows with an avatar. onCreate picks the source. Extras
 * without USER_EMAIL are drawn at once by showStatsFromBundle. Extras with it start a server
 * request, and its ProfileLoadCallback later fills the same container on uiHandler through
 * addStatRow, addNumericStatRow, addAchievementsRow and addPairStatsRow. The avatar comes from
 * ProfilePictureLoader, and AvatarCallback resizes and replaces it when a picture for this user
 * arrives. onDestroy nulls the views that both callbacks check, so late tasks change no views.
 * onResume closes the screen when no credentials are stored.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.network.ServerRequests2;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.BitmapCache;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.utils.ProfilePictureLoader;
import com.ralnovio.seabattleworld.widget.BackButton;

/** View user statistics activity class */
public class UserStatsActivity extends Activity {
	/** Statistics container */
	LinearLayout statsContainer;

	/** User name */
	TextView userNameView;
	/** UI handler */
	Handler uiHandler;
	/** User picture view */
	private ImageView avatarView;

	private BackButton backButton;
	private RelativeLayout rootLayout;

	private String nickname;

	private String userEmail;

	private AvatarCallback avatarCallback = new AvatarCallback();

	private ProfilePictureLoader avatarLoader = null;

	private class AvatarCallback implements ProfilePictureLoader.ProfileLoadListener {
		@Override
		public void onSuccess(final String e) {

			// These checks run on the calling thread; the view work itself is posted to the main
			// thread.
			if (isFinishing())
				return;
			if (uiHandler == null)
				return;

			uiHandler.post(new Runnable() {
				public void run() {
					DisplayMetrics metrics = MenuViewFactory.getDisplayMetrics(UserStatsActivity.this);
					Bitmap avatarBitmap = BitmapCache.getInstance().getFromCache(
							AppUtils.getPictureCacheKey(e));
					// The avatar side is 50 dp times a screen-size factor: 1.2 by default, 1.3 on
					// large and 1.4 on extra-large screens; for example, density 2.0 on a large
					// screen gives 50 × 2.0 × 1.3 = 130 px.
					double amplifier = 1.2;
					if (AppUtils.isXLargeScreen((Context) UserStatsActivity.this))
						amplifier = 1.4;
					else if (AppUtils.isLargeScreen(getApplicationContext()))
						amplifier = 1.3;
					// A picture is applied only for the shown user. When the stats came from the
					// bundle, userEmail is null and nothing matches. A cache miss falls back to
					// the default user drawable.
					if (e.equals(userEmail) && avatarView != null) {
						ViewGroup.LayoutParams aps = avatarView.getLayoutParams();
						aps.height = (int) ((50.0f) * metrics.density * amplifier);
						aps.width = (int) ((50.0f) * metrics.density * amplifier);
						avatarView.setLayoutParams(aps);
						if (null == avatarBitmap) {
							avatarView.setImageDrawable(DrawableCache.getInstance()
									.getDrawable(UserStatsActivity.this,
											"user"));
						} else {
							avatarView.setImageBitmap(avatarBitmap);
						}
						avatarView.requestFocus();
					}
				}
			});
		}

		/**
		 * A failed load leaves the current avatar in place.
		 */
		@Override
		public void onFailure(String e) {
		}
	}

	/*******************************************************************************************************************
	 * Methods
	 ******************************************************************************************************************/

	/**
	 * Requires user login
	 */
	private void requireLogin() {
		String email = PreferenceManager.getDefaultSharedPreferences(this).getString(
				"email", "");
		String password = PreferenceManager
				.getDefaultSharedPreferences(UserStatsActivity.this).getString(
						"password", "");
		if (email.equals("") || password.equals("")) {
			finish();
		}
	}

	/**
	 * Draws the rows from intent extras with built-in level thresholds instead of preferences;
	 * missing ints read as 0.
	 */
	private void showStatsFromBundle(Bundle extras) {
		int totalPoints = extras.getInt("USER_TOTAL_POINTS", 0);
		addNumericStatRow(getString(R.string.bw_points), totalPoints);

		int level = extras.getInt("USER_CURR_LEVEL", 0);
		addNumericStatRow(getString(R.string.current_level_stats), level);
		addStatRow(getString(R.string.current_title), extras.getString("USER_CURR_TITLE"));

		String title = "";

		int points = 0;
		// Levels 1 to 5 map to the next title and its threshold; any other level means no next
		// level, with a threshold of 0.
		switch (level) {
		case 1:
			title = "Expert";
			points = 300;
			break;
		case 2:
			title = "Specialist";
			points = 1000;
			break;
		case 3:
			title = "Professional";
			points = 2000;
			break;
		case 4:
			title = "Master";
			points = 5000;
			break;

		case 5:
			title = "God";
			points = 10000;
			break;
		default:
			title = getString(R.string.no_more_levels);
			points = 0;

		}
		int playedGames = extras.getInt("USER_PLAYED_GAMES", 0);
		int wonGames = extras.getInt("USER_WON_GAMES", 0);

		addStatRow(getString(R.string.next_title), title);
		// A threshold of 0 marks the top level and shows 0; for example, level 3 with 1500 points
		// shows 2000 - 1500 = 500.
		addStatRow(getString(R.string.points_left_to_reach_next_level),
				points == 0 ? "0" : String.format("%d", points - totalPoints));

		addNumericStatRow(getString(R.string.played_games), playedGames);
		addNumericStatRow(getString(R.string.won_games), wonGames);
		addStatRow(getString(R.string.win_ratio),
				playedGames > 0 ? String.format("%.1f%%", 100.0 * wonGames / playedGames) : "0%");
		addNumericStatRow(getString(R.string.tie_games), extras.getInt("USER_TIE_GAMES", 0));
		addNumericStatRow(getString(R.string.lost_games), extras.getInt("USER_LOST_GAMES", 0));
		addNumericStatRow(getString(R.string.highest_seabattle_score),
				extras.getInt("USER_HIGHEST_SCORE", 0));
	}

	/**
	 * Formats the integer with %d and hands it to addStatRow.
	 */
	void addNumericStatRow(String bwPoints, int i) {
		addStatRow(bwPoints, String.format("%d", i));
	}

	/**
	 * Inflates one title/value row and appends it to statsContainer, which initViews must already
	 * have set. Both text views get the same LayoutParams object with a height of 45 dp, for
	 * example 135 px at density 3.0.
	 */
	void addStatRow(String rType, String points) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View statRow = inflater.inflate(R.layout.generalstatisticlayout, null);
		TextView titleView = (TextView) statRow.findViewById(R.id.title);
		titleView.setText(rType);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
		params.height = (int) (45.0f * (MenuViewFactory.getDisplayMetrics(UserStatsActivity.this)).density);
		titleView.setLayoutParams(params);
		titleView.requestLayout();
		((TextView) statRow.findViewById(R.id.points)).setText(points);
		((TextView) statRow.findViewById(R.id.points)).setLayoutParams(params);
		((TextView) statRow.findViewById(R.id.points)).requestLayout();
		statsContainer.addView(statRow);
	}

	/**
	 * Initialize views
	 */
	private void initViews() {

		// This has to run before any row is added or the avatar is set, since those use the views
		// found here.
		setContentView(R.layout.userstats);
		rootLayout = (RelativeLayout) (findViewById(R.id.relativeLayout));
		// Statistics container
		statsContainer = (LinearLayout) findViewById(R.id.generalStatistics);
		// User picture view
		avatarView = (ImageView) findViewById(R.id.userImage);
		// User name
		userNameView = (TextView) findViewById(R.id.userName);

		backButton = (BackButton) (findViewById(R.id.backButton));
		backButton.attach(this);

	}

	/**
	 * Gets user statistics
	 * 
	 * @param email
	 * @param nickName
	 */
	private void loadUserProfile(String email, String nickName) {

		// Requests the user's stats, passing along the allow_http preference (default false);
		// ProfileLoadCallback builds the rows from the reply.
		ServerRequests2.getUserStatistics(
				UserStatsActivity.this,
				email,
				true,
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
						.getBoolean("allow_http", false),
				new ProfileLoadCallback(this, nickName, email));
	}

	/**
	 * Shows achievements
	 */
	final void addAchievementsRow() {
		// Appends a tappable entry whose subtitle names the nickname; a tap opens the achievements
		// screen with the email and nickname as they are at that moment.
		statsContainer.addView(MenuViewFactory.createRankingNoImageView(
				getApplicationContext(), MenuViewFactory.MenuPosition.SINGLE,
				(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
				getString(R.string.achievements),
				getString(R.string.achievements_earned_by, nickname),
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent achievementIntent = new Intent("com.ralnovio.seabattleworld.activity.ACHIEVEMENTS");
						achievementIntent.putExtra("USER_EMAIL", userEmail);
						achievementIntent.putExtra("USER_NICKNAME", nickname);
						startActivity(achievementIntent);
					}
				}));
	}

	/**
	 * Shows pair stats row
	 */
	final void addPairStatsRow() {
		statsContainer.addView(MenuViewFactory.createRankingNoImageView(
				getApplicationContext(), MenuViewFactory.MenuPosition.SINGLE,
				(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
				getString(R.string.pair_statistics),
				getString(R.string.view_per_opponent_stats_friends),
				new View.OnClickListener() {
					public void onClick(View v) {
						// The pair_statistics preference gates the feature. When it is set, the
						// friends screen opens in pair-stats mode. Otherwise a dialog offers a
						// store visit, with the pair-stats item passed as purchaseitem.
						if (PreferenceManager.getDefaultSharedPreferences(
								getBaseContext()).getBoolean("pair_statistics", false)) {

							Intent pairStatsIntent = new Intent("com.ralnovio.seabattleworld.activity.FRIENDS");
							pairStatsIntent.putExtra("FROM_ACTIVITY", "pair_stats_friends");
							startActivity(pairStatsIntent);
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									UserStatsActivity.this);
							builder.setIcon(R.mipmap.ic_launcher);
							builder.setTitle(getString(R.string.pair_statistics));
							builder.setMessage(getString(R.string.to_enable_this_feature_must_purchase));
							builder.setNegativeButton(R.string.cancel, null);
							builder.setPositiveButton(getString(R.string.visit_store),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface arg0, int arg1) {
											Intent pairStatsIntent = new Intent(
													"com.ralnovio.seabattleworld.activity.MAINSTORE");
											pairStatsIntent.putExtra("FROM_ACTIVITY",
													"UserStatsActivity");
											pairStatsIntent
													.putExtra("purchaseitem",
															"com.ralnovio.seabattleworld.android.pairstats");
											startActivity(pairStatsIntent);
										}
									});
							builder.show();
						}
					}
				}));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		initViews();
		// The handler is created before loadUserProfile below, so the callback always has one to
		// post to.
		uiHandler = new Handler(Looper.getMainLooper());

		Bundle extras = getIntent().getExtras();
		// Without extras there is nothing to show, so the screen closes immediately.
		if (extras == null) {
			finish();
			return;
		}

		// The presence of USER_EMAIL picks the source: without it the local extras are drawn, with
		// it a server load starts. In the local case nickname and userEmail stay null.
		if (extras.getString("USER_EMAIL") == null) {
			showStatsFromBundle(extras);
		} else {
			nickname = extras.getString("USER_NICKNAME");
			userEmail = extras.getString("USER_EMAIL");
			loadUserProfile(userEmail, nickname);

		}

		avatarLoader = new ProfilePictureLoader(UserStatsActivity.this, avatarCallback);
		// A picture already available is shown at once; otherwise the default drawable stays until
		// AvatarCallback supplies one.
		Bitmap avatarBitmap = avatarLoader.getProfilePicture(userEmail);
		// Set avatar
		if (avatarBitmap != null) {
			avatarView.setImageBitmap(avatarBitmap);
		} else {
			// Set default image
			avatarView.setImageDrawable(DrawableCache.getInstance().getDrawable(this,
							"user"));

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != backButton) {
			backButton.detach();
		}
		// Rows are removed and views set to null, so pending callback tasks find null views and
		// skip their view work.
		AppUtils.unbindDrawables(rootLayout);

		if (null != statsContainer) {
			statsContainer.removeAllViews();
		}
		statsContainer = null;
		rootLayout = null;
		userNameView = null;
		avatarView = null;
		backButton = null;
	}

	// On resume
	@Override
	public void onResume() {
		super.onResume();
		// Credentials are checked again on every resume; a missing email or password closes the
		// screen.
		if (!isFinishing()) {
			requireLogin();
		}
	}

}
