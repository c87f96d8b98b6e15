/*
 * Turns a user-statistics server reply into rows on a UserStatsActivity. The reply text arrives in
 * onFailure, which passes the work to the activity's main-looper handler; onResponse does nothing.
 * The posted task parses the text into a UserRecord and appends rows in a fixed order through the
 * activity's addStatRow, addNumericStatRow, addAchievementsRow and addPairStatsRow, so the table
 * order follows the call order below. It shares the activity's uiHandler, userNameView and
 * statsContainer. The activity creates these before the request and clears the views in onDestroy.
 */
package com.ralnovio.seabattleworld.activity;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.UserRecord;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.utils.AppUtils;

import java.text.NumberFormat;

class ProfileLoadCallback implements ResponseListener {

	/**
	 * Activity that receives the rows; its handler, views and row helpers are reached directly
	 * through package access.
	 */
	final UserStatsActivity statsActivity;

	/**
	 * Email of the viewed user, compared ignoring case with the logged-in email to decide whether
	 * the pair-statistics entry is added.
	 */
	final String email;

	/**
	 * Shown both as the heading text and as the first stats row.
	 */
	final String nickname;

	/**
	 * @param stats
	 * @param nickName
	 * @param userEmail
	 */
	ProfileLoadCallback(UserStatsActivity stats, String nickName, String userEmail) {
		statsActivity = stats;
		nickname = nickName;
		email = userEmail;
	}

	/**
	 * Left empty, so no rows are drawn from this path.
	 */
	@Override
	public void onResponse(ServerException exception) {

	}

	/**
	 * The reply text received here is what the whole stats table is built from.
	 */
	@Override
	public void onFailure(String data) {
		final String data2 = data;
		// Posting to the activity's main-looper handler keeps every view change on the main
		// thread.
		statsActivity.uiHandler.post(new Runnable() {
			public void run() {
				// The screen may be closing by the time the task runs, and onDestroy nulls
				// userNameView; either check stops rows being added to a torn-down screen.
				if (statsActivity.isFinishing())
					return;

				if (statsActivity.userNameView == null)
					return;

				UserRecord p = new UserRecord(data2);
				statsActivity.userNameView.setText(nickname);

				// Add to stats
				statsActivity.addStatRow(statsActivity.getString(R.string.user_nickname),
						nickname);

				statsActivity.addStatRow(statsActivity.getString(R.string.user_country),
						AppUtils.getCountryName(p.getToken()));

				// This value is the one later subtracted from the next-level threshold to get the
				// points left.
				int points = p.getTieGames();
				statsActivity.addNumericStatRow(
						statsActivity.getString(R.string.bw_points), points);

				int level = p.getTotalPoints();
				statsActivity.addNumericStatRow(
						statsActivity.getString(R.string.current_level_stats), level);
				statsActivity.addStatRow(statsActivity.getString(R.string.current_title),
						p.getNickname());

				String title = "";

				int levelPoints = 0;
				// Levels 1 to 5 read the next title and its point threshold from default shared
				// preferences (keys l2..l6 and l2_low..l6_low), falling back to the built-in names
				// and numbers; any other level, including 0, means no next level and a threshold
				// of 0.
				switch (level) {
				case 1:
					title = PreferenceManager.getDefaultSharedPreferences(
							statsActivity.getApplicationContext()).getString(
							"l2", "Expert");
					levelPoints = PreferenceManager.getDefaultSharedPreferences(
							statsActivity.getApplicationContext()).getInt("l2_low",
							300);

					break;
				case 2:
					title = PreferenceManager.getDefaultSharedPreferences(
							statsActivity.getApplicationContext()).getString(
							"l3", "Specialist");
					levelPoints = PreferenceManager.getDefaultSharedPreferences(
							statsActivity.getApplicationContext()).getInt("l3_low",
							1000);

					break;
				case 3:
					title = PreferenceManager.getDefaultSharedPreferences(
							statsActivity.getApplicationContext()).getString(
							"l4", "Professional");
					levelPoints = PreferenceManager.getDefaultSharedPreferences(
							statsActivity.getApplicationContext()).getInt("l4_low",
							2000);

					break;
				case 4:
					title = PreferenceManager.getDefaultSharedPreferences(
							statsActivity.getApplicationContext()).getString(
							"l5", "Master");
					levelPoints = PreferenceManager.getDefaultSharedPreferences(
							statsActivity.getApplicationContext()).getInt("l5_low",
							5000);

					break;

				case 5:
					title = PreferenceManager.getDefaultSharedPreferences(
							statsActivity.getApplicationContext()).getString(
							"l6", "God");
					levelPoints = PreferenceManager.getDefaultSharedPreferences(
							statsActivity.getApplicationContext()).getInt("l6_low",
							10000);

					break;
				default:
					title = statsActivity.getString(R.string.no_more_levels);
					levelPoints = 0;

				}
				statsActivity.addStatRow(statsActivity.getString(R.string.next_title), title);
				// The top level is detected by comparing the title text and shows 0 instead of a
				// difference; otherwise, for example, level 2 with 700 points shows 1000 - 700 =
				// 300.
				if (title.equals(statsActivity.getString(R.string.no_more_levels))) {
					statsActivity.addStatRow(
							statsActivity
									.getString(R.string.points_left_to_reach_next_level),
							"0");
				} else {
					statsActivity.addStatRow(
							statsActivity
									.getString(R.string.points_left_to_reach_next_level),
							String.format("%d", levelPoints - points));
				}
				statsActivity.addNumericStatRow(
						statsActivity.getString(R.string.played_games), p.getPlayedGames());
				statsActivity.addNumericStatRow(
						statsActivity.getString(R.string.won_games), p.getCurrLevel());
				double w = p.getCurrLevel();
				double playedGames = p.getPlayedGames();
				// A ratio is computed only when both counts are positive, which also avoids
				// dividing by zero. The percent format multiplies by 100, and one minimum fraction
				// digit gives, for example, 3 won of 8 → 0.375 → 37.5% in the default locale.
				if (w > 0 && playedGames > 0) {
					double ratio = (double) (w / playedGames);
					NumberFormat ratioString = NumberFormat.getPercentInstance();
					ratioString.setMinimumFractionDigits(1);
					statsActivity.addStatRow(
							statsActivity.getString(R.string.win_ratio),
							ratioString.format(ratio));
				} else {
					statsActivity.addStatRow(
							statsActivity.getString(R.string.win_ratio), "0%");
				}
				statsActivity.addNumericStatRow(
						statsActivity.getString(R.string.tie_games), p.getLostGames());
				statsActivity.addNumericStatRow(
						statsActivity.getString(R.string.lost_games), p.getHighestScore());
				// A blank TextView serves as a spacer before the achievements entry.
				TextView emptyView = new TextView(statsActivity);
				emptyView.setText("");
				statsActivity.statsContainer.addView(emptyView);
				statsActivity.addAchievementsRow();
				// Only when the shown email matches the stored login email, ignoring case, are a
				// second spacer and the pair-statistics entry appended.
				if (email
						.equalsIgnoreCase(PreferenceManager
								.getDefaultSharedPreferences(statsActivity.getBaseContext())
								.getString("email", ""))) {
					emptyView = new TextView(statsActivity);
					emptyView.setText("");
					statsActivity.statsContainer.addView(emptyView);
					statsActivity.addPairStatsRow();
				}
			}
		});
	}
}
