/*
 * Builds ranking list rows: it inflates a row layout, fills it from one ranking record and appends
 * it to the given vertical layout. Both methods size the avatar to 60 dp, scaled up on larger
 * screens. They show the given bitmap or fall back to the shared user drawable, then tag the row.
 * BitmapCache.setPlayerImage later finds a row by comparing its tag with a nick to swap in a
 * downloaded picture.
 */
package com.ralnovio.seabattleworld.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.seabattleworld.PlayerSummary;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.RankingEntry;

/**
 * The Class RankingRowBuilder.
 */
public class RankingRowBuilder {

	/**
	 * Adds the player ratio row.
	 *
	 * @param context the context
	 * @param rankingLayout the ranking layout
	 * @param rankingIndex the ranking index
	 * @param rating the rating
	 * @param accountImage the account image
	 */
	public static void addPlayerRatingRow(final Activity context, LinearLayout rankingLayout, final int rankingIndex, final RankingEntry rating, final Bitmap accountImage) {
		// A null record adds no row and leaves the layout unchanged.
		if (rating == null) {
			return;
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; addView at the end attaches the row to rankingLayout.
		View rankingRow = inflater.inflate(R.layout.rankingratiolayout, null);

		double res;

		// The factor enlarges the avatar by 20% on large screens and 10% on medium ones.
		if (AppUtils.isLargeScreen(context)) {
			res = 1.2;
		} else if (AppUtils.isMediumScreen(context)) {
			res = 1.1;
		} else {
			res = 1.0;
		}

		ImageView image = (ImageView) rankingRow.findViewById(R.id.image);
		ViewGroup.LayoutParams params = image.getLayoutParams();

		// For example, density 2.0 on a large screen gives 60 * 2.0 * 1.2 = 144 px. The cast
		// truncates any fraction.
		params.height = (int) ((60 * MenuViewFactory.getDisplayMetrics(context).density) * res);
		params.width = (int) ((60 * MenuViewFactory.getDisplayMetrics(context).density) * res);

		image.setLayoutParams(params);
		image.requestLayout();

		if (accountImage != null) {
			image.setImageBitmap(accountImage);
		} else {
			image.setImageDrawable(DrawableCache.getInstance().getDrawable(context, DrawableCache.USER));
		}

		TextView name = (TextView) rankingRow.findViewById(R.id.nickname);
		TextView rating_text = (TextView) rankingRow.findViewById(R.id.totalscore);

		TextView title = (TextView) rankingRow.findViewById(R.id.title);
		TextView gamesPlayed = (TextView) rankingRow.findViewById(R.id.gamePlayed);

		// rankingIndex is zero-based, so index 0 is shown as position 1.
		name.setText(String.format(context.getString(R.string.current_title_format), rankingIndex + 1, rating.getName()));
		// Shows the rating rounded to a whole number with a percent sign, for example 57.6 becomes
		// "58%".
		rating_text.setText(String.format("%.0f%%", rating.getRating()));
		title.setText(rating.getTitle());

		gamesPlayed.setText(String.format(context.getString(R.string._played_games), rating.getPoints()));
		// This row is tagged with the country, so setPlayerImage only matches it when the nick
		// passed there equals this value.
		rankingRow.setTag(rating.getCountry());
		rankingLayout.addView(rankingRow);
	}

	/**
	 * Adds the player ranking row.
	 *
	 * @param context the context
	 * @param rankingLayout the ranking layout
	 * @param rankingIndex the ranking index
	 * @param level the level
	 * @param accountImage the account image
	 */
	public static void addPlayerRankingRow(final Activity context, final LinearLayout rankingLayout, final int rankingIndex, final PlayerSummary level, final Bitmap accountImage) {
		if (level == null) {
			return;
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rankingRow = inflater.inflate(R.layout.rankinglayout, null);

		ImageView image = (ImageView) rankingRow.findViewById(R.id.image);
		ViewGroup.LayoutParams params = image.getLayoutParams();

		double res;

		if (AppUtils.isLargeScreen(context)) {
			res = 1.2;
		} else if (AppUtils.isMediumScreen(context)) {
			res = 1.1;
		} else {
			res = 1.0;
		}

		// Same 60 dp avatar sizing as the rating row; at density 2.0 on a medium screen this is 60
		// * 2.0 * 1.1 = 132 px.
		params.height = (int) ((60 * MenuViewFactory.getDisplayMetrics(context).density) * res);
		params.width = (int) ((60 * MenuViewFactory.getDisplayMetrics(context).density) * res);

		image.setLayoutParams(params);
		image.requestLayout();

		if (accountImage != null) {
			image.setImageBitmap(accountImage);
		} else {
			image.setImageDrawable(DrawableCache.getInstance().getDrawable(context, DrawableCache.USER));
		}

		TextView name = (TextView) rankingRow.findViewById(R.id.nickname);
		TextView score = (TextView) rankingRow.findViewById(R.id.totalscore);

		TextView country = (TextView) rankingRow.findViewById(R.id.title);

		name.setText(String.format(context.getString(R.string.current_title_format), rankingIndex + 1, level.getName()));
		score.setText(String.format("%d", level.getLevel()));
		country.setText(level.getCountryCode());
		// This row is tagged with the email, which is the value setPlayerImage compares against
		// its nick.
		rankingRow.setTag(level.getEmail());
		rankingLayout.addView(rankingRow);
	}
}
