/*
 * Shows a ranking submenu for one scope (friends, world or a country) passed in through the
 * launching intent, with four buttons that each open RankingsListActivity with a period and a
 * title. onCreate inflates the layout, reads RANKING_TYPE and COUNTRY_CODE into fields, sets the
 * title and header from the type, then adds the buttons in screen order. The inner click listeners
 * read those two fields at click time and forward them as extras. onStart closes the screen when
 * no stored email or password is present, and onDestroy releases the views and cached drawables.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.widget.BackButton;

public class RankingsSubMenuActivity extends Activity {

	private BackButton backButton;
	private RelativeLayout rootLayout;
	private LinearLayout topRankingsLayout;

	/**
	 * Scope key from the intent extras; onCreate compares it against the three RANKING_TYPE_
	 * values, and every list screen receives it unchanged.
	 */
	private String rankingType;

	/**
	 * onCreate only displays it in the country case, but every listener forwards it as read, so it
	 * is null when the extra is missing.
	 */
	private String countryCode;

	private TextView titleView;

	private TextView headerView;

	/**
	 * Finishes the activity when either the stored email or password is empty; the empty-string
	 * default makes a missing key count the same as an empty one.
	 */
	private void checkCredentials() {
		String email = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("email", "");
		String password = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("password", "");
		if (email.equals("") || password.equals("")) {

			finish();
		}
	}

	/**
	 * Must run before any add...Button call, because those add views to topRankingsLayout found
	 * here, and onCreate also sets text on titleView and headerView.
	 */
	private void initViews() {
		setContentView(R.layout.rankingssubmenu);
		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		topRankingsLayout = (LinearLayout)findViewById(R.id.topRankings);
		this.titleView = (TextView) findViewById(R.id.rankingsSubMenuTitle);
		 this.headerView = (TextView) findViewById(R.id.rankingsHeader);
		backButton = (BackButton) findViewById(R.id.backButton);
		// onDestroy pairs this call with backButton.detach().
		backButton.attach(this);
	}
	

	/**
	 * An empty TextView used only to leave one text line of gap between the top-ranking pair and
	 * the win-ratio pair.
	 */
	private void addSpacer() {
		TextView spacer = new TextView(this);
		spacer.setText("");
		topRankingsLayout.addView(spacer);
	}

	private void addAllTimeTopButton() {
		 LayoutInflater layoutInflater = (LayoutInflater) getSystemService(
	              Context.LAYOUT_INFLATER_SERVICE);
		 String buttonTitle= getString(R.string.top_rankings_all_time);
		 // Row height of 45 density-independent pixels converted to physical pixels, e.g. density
		 // 2.0 gives 90 px; the int cast truncates, so density 1.5 gives 67.5 and then 67.
		 int logoHeight = (int)(45 * MenuViewFactory.getDisplayMetrics(this).density);
		    AllTimeTopClickListener onClickListener = new AllTimeTopClickListener();
		       // The MenuPosition passed differs per button: MIDDLE for the monthly top, BOTTOM
		       // for both all-time buttons, TOP for the monthly ratio.
		       View menuItemView = MenuViewFactory.createMenuItemView(getApplicationContext(), MenuViewFactory.MenuPosition.BOTTOM, layoutInflater, "trophy", logoHeight, buttonTitle, MenuViewFactory.getDisplayMetrics(this).density,onClickListener);
		       topRankingsLayout.addView(menuItemView);
	}

	private void addMonthTopButton() {
		 LayoutInflater layoutInflater = (LayoutInflater) getSystemService(
	              Context.LAYOUT_INFLATER_SERVICE);
		 String buttonTitle= getString(R.string.top_rankings_current_month);
		 int height = (int)(45 * MenuViewFactory.getDisplayMetrics(this).density);
		    MonthTopClickListener onClickListener = new MonthTopClickListener();
		       View menuItemView = MenuViewFactory.createMenuItemView(getApplicationContext(), MenuViewFactory.MenuPosition.MIDDLE, layoutInflater, "trophy", height, buttonTitle, MenuViewFactory.getDisplayMetrics(this).density,onClickListener);
		       topRankingsLayout.addView(menuItemView);
	}

	private void addAllTimeRatioButton() {
		  LayoutInflater layoutInflater = (LayoutInflater) getSystemService(
	              Context.LAYOUT_INFLATER_SERVICE);
		  String buttonTitle= getString(R.string.win_ratios_all_time);
		  int height = (int)(45 * MenuViewFactory.getDisplayMetrics(this).density);
		    AllTimeRatingsClickListener onClickListener = new AllTimeRatingsClickListener();
		       View menuItemView = MenuViewFactory.createMenuItemView(getApplicationContext(), MenuViewFactory.MenuPosition.BOTTOM, layoutInflater, "trophy", height, buttonTitle, MenuViewFactory.getDisplayMetrics(this).density,onClickListener);
		       topRankingsLayout.addView(menuItemView);
	}

	private void addMonthRatioButton() {
		  LayoutInflater layoutInflater = (LayoutInflater) getSystemService(
	              Context.LAYOUT_INFLATER_SERVICE);
		  String buttonTitle= getString(R.string.win_ratios_current_month);
		  int height = (int)(45 * MenuViewFactory.getDisplayMetrics(this).density);
		   MonthRatingsClickListener onClickListener = new MonthRatingsClickListener();
		       View menuItemView = MenuViewFactory.createMenuItemView(getApplicationContext(), MenuViewFactory.MenuPosition.TOP, layoutInflater, "trophy", height, buttonTitle, MenuViewFactory.getDisplayMetrics(this).density,onClickListener);
		       topRankingsLayout.addView(menuItemView);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 initViews();
		 // Because initViews already ran, the fields that onDestroy cleans up are set even when
		 // the activity finishes just below.
		 Bundle bundle = this.getIntent().getExtras();
		  // Without extras there is no scope to show, so the activity closes and the return skips
		  // the title and button setup.
		  if(bundle == null){
			  finish();
			  return;
		  }
		    rankingType = bundle.getString("RANKING_TYPE");
		    countryCode = bundle.getString("COUNTRY_CODE");
		    
		    // A type matching none of the three values leaves the title and header with their
		    // layout text but still builds all four buttons.
		    if(rankingType.equals("RANKING_TYPE_FRIEND")){
		    	this.titleView.setText(getString(R.string.friends));
		    	 this.headerView.setText(getString(R.string.friends_top_rankings));
		    }else if(rankingType.equals("RANKING_TYPE_WORLD")){
		    	this.titleView.setText(getString(R.string.world));
		    	 this.headerView.setText(getString(R.string.world_top_ranking));
		    }else if(rankingType.equals("RANKING_TYPE_COUNTRY")){
		    	// The country code is turned into a name, which is also the single argument of the
		    	// header's format string.
		    	this.titleView.setText(AppUtils.getCountryName(countryCode));
		    	 this.headerView.setText(String.format(getString(R.string._top_rankings), AppUtils.getCountryName(countryCode)));
		    }
		 
		// The order of the add calls is the order on screen: monthly top, all-time top, spacer,
		// monthly ratio, all-time ratio.
		addMonthTopButton();
		addAllTimeTopButton();
		 addSpacer();
		 addMonthRatioButton();
		 addAllTimeRatioButton();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		 if (backButton != null) {
				backButton.detach();
			}
		// The cache held by DrawableCache and the drawables on the view tree are released before
		// the layout references are set to null.
		DrawableCache.getInstance().clearCache();
		AppUtils.unbindDrawables(rootLayout);
		backButton = null;
		if (topRankingsLayout != null) {
			topRankingsLayout.removeAllViews();
		}
		topRankingsLayout = null;
		rootLayout = null;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Skipped once the activity is already finishing, e.g. after onCreate found no extras, so
		// finish is not requested twice.
		if (!isFinishing()) {
			checkCredentials();
		}
	}

	/**
	 * Opens the monthly top-ranking list; it sends the same RANKINGS_PERIOD_MONTH value as
	 * MonthRatingsClickListener, so only RANKING_TITLE tells the two apart.
	 */
	private class MonthTopClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			 Intent rankingListIntent = new Intent(	RankingsSubMenuActivity.this,
						RankingsListActivity.class);
			 rankingListIntent.putExtra("RANKINGS_PERIOD", "RANKINGS_PERIOD_MONTH");
			    rankingListIntent.putExtra("RANKING_TYPE", rankingType);
			    rankingListIntent.putExtra("COUNTRY_CODE", countryCode);
			    rankingListIntent.putExtra("RANKING_TITLE", "RANKING_TITLE_TOP_RANKINGS_MONTH");
			    startActivity(rankingListIntent);
		}
		
	};
	/**
	 * Opens the all-time top-ranking list, with period RANKINGS_PERIOD_ALL and the current
	 * rankingType and countryCode.
	 */
	private class AllTimeTopClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
	
			 Intent rankingListIntent = new Intent(	RankingsSubMenuActivity.this,
						RankingsListActivity.class);
			 rankingListIntent.putExtra("RANKINGS_PERIOD", "RANKINGS_PERIOD_ALL");
			    rankingListIntent.putExtra("RANKING_TYPE", rankingType);
			    rankingListIntent.putExtra("COUNTRY_CODE", countryCode);
			    rankingListIntent.putExtra("RANKING_TITLE", "RANKING_TITLE_TOP_RANKINGS_ALL");
			    startActivity(rankingListIntent);
		}
	};
	/**
	 * Opens the monthly win-ratio list; the title value is what separates it from the monthly
	 * top-ranking list.
	 */
	private class MonthRatingsClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			 Intent rankingListIntent = new Intent(	RankingsSubMenuActivity.this,
						RankingsListActivity.class);
			 rankingListIntent.putExtra("RANKINGS_PERIOD", "RANKINGS_PERIOD_MONTH");
			    rankingListIntent.putExtra("RANKING_TYPE", rankingType);
			    rankingListIntent.putExtra("COUNTRY_CODE", countryCode);
			    rankingListIntent.putExtra("RANKING_TITLE", "RANKING_TITLE_RATIO_RANKINGS_MONTH");
			    startActivity(rankingListIntent);
		}
	};
	/**
	 * Opens the all-time win-ratio list, sharing RANKINGS_PERIOD_ALL with AllTimeTopClickListener
	 * and differing only in RANKING_TITLE.
	 */
	private class AllTimeRatingsClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			 Intent rankingListIntent = new Intent(	RankingsSubMenuActivity.this,
						RankingsListActivity.class);
			 rankingListIntent.putExtra("RANKINGS_PERIOD", "RANKINGS_PERIOD_ALL");
			    rankingListIntent.putExtra("RANKING_TYPE", rankingType);
			    rankingListIntent.putExtra("COUNTRY_CODE", countryCode);
			    rankingListIntent.putExtra("RANKING_TITLE", "RANKING_TITLE_RATIO_RANKINGS_ALL");
			    startActivity(rankingListIntent);
		}
	};
	
}
