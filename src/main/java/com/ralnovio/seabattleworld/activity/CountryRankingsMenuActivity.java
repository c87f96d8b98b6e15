/*
 * Shows the server's list of countries, sorted by name with a flag for each, and opens the country
 * rankings screen for the tapped row. onCreate builds the layout and starts the fetch. The reply
 * is parsed on the main thread through the handler, turned into CountryEntry items, sorted and
 * inflated into countryList. onStart closes the screen when no email or password is stored.
 * onDestroy releases the views, so the reply handler checks countryList for null first.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.MenuViewFactory;
import com.ralnovio.seabattleworld.utils.DrawableCache;
import com.ralnovio.seabattleworld.widget.BackButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class CountryRankingsMenuActivity extends Activity {
	private static final String TAG = "CountryRankingsMenu";

	private CountryClickListener clickListener = new CountryClickListener();
	
	private LinearLayout	countryList;
	
	private RelativeLayout  relativeLayout; 
	
	private BackButton		backButton;					
	
	private Handler handler;
	
	/**
	 * Uses String.compareTo, which is case-sensitive, so "Zambia" sorts before "albania".
	 */
	private class CountryComparator implements Comparator<CountryEntry> {

		@Override
		public int compare(CountryEntry entry1, CountryEntry entry2) {
			return entry1.getName().compareTo(entry2.getName());
		}
		
	}
	
	/**
	 * Reads the country code from the row's tag, set in addCountryView, and passes it on with the
	 * country ranking type.
	 */
	private class CountryClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String country = (String)view.getTag();
			Intent i = new Intent("com.ralnovio.seabattleworld.activity.RANKINGSSUBMENU");
			i.putExtra("COUNTRY_CODE", country);
			i.putExtra("RANKING_TYPE", "RANKING_TYPE_COUNTRY");
			startActivity(i);
		}				
	}
	
	/**
	 * Pairs a server-supplied code with its display name; a null name becomes "Unknown Country".
	 */
	private class CountryEntry {
		private final String code;
		private final String name;
		
		public CountryEntry(String code, String name) {
			this.code = code;
			this.name = (name == null) ? ("Unknown Country") : name;
		}
		
		public String getCode() {
			return code;
		}
		
		public String getName() {
			return name;
		}		
	}
	
	/**
	 * An empty email or password counts as not logged in, and the screen finishes instead of
	 * showing rankings.
	 */
	private void finishIfNotLoggedIn() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(prefs.getString("email", "").equals("") || prefs.getString("password", "").equals("")) {
			finish();
		}
	}

	/**
	 * Entries without a code are skipped, so no row is added for them.
	 */
	private void addCountryView(CountryEntry entry) {
		if(entry.code == null) {
			return;
		}
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View countryView = inflater.inflate(R.layout.countrymenulayout, null);
		
		ImageView countryImage = (ImageView)(countryView.findViewById(R.id.countryImage));
		
		ViewGroup.LayoutParams params = countryImage.getLayoutParams();
		
		// Flags are 45 dp, enlarged by 1.2 on tablets or large screens. With density 2.0 that is
		// 90 pixels, or 108 with the multiplier.
		double multiplier = (AppUtils.isTablet(CountryRankingsMenuActivity.this) || AppUtils.isLargeScreen(getApplicationContext())) ? 1.2 : 1.0;
		
		params.height = (int)( 45f * MenuViewFactory.getDisplayMetrics(this).density * multiplier);
		params.width = (int)(45f * MenuViewFactory.getDisplayMetrics(this).density * multiplier);
		
		countryImage.setLayoutParams(params);
		countryImage.requestLayout();
		
		Drawable countryFlag = DrawableCache.getInstance().getDrawable(
													this,
				  									entry.getCode().toLowerCase(Locale.US));
		
		// Codes are lowercased for the cache lookup, and a missing flag falls back to the "xx"
		// drawable.
		countryImage.setImageDrawable(countryFlag != null ? countryFlag : DrawableCache.getInstance().getDrawable(this, "xx"));
		 
		countryView.setOnClickListener(clickListener);
		((TextView)(countryView.findViewById(R.id.countryTitle))).setText(entry.getName());
		countryView.setTag(entry.getCode());
		
		countryList.addView(countryView);
	}
	
	/**
	 * Passes the allow_http preference, which defaults to false, along with the listener that
	 * builds the list.
	 */
	private void loadCountries()
	{ 
		ServerRequests.fetchUserCountries(
				this,
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false), 
				new ResponseListener() {
					@Override
					public void onResponse(ServerException ex) {}
					@Override
					public void onFailure(final String response) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// The screen may be destroyed before the reply arrives, which
								// leaves countryList null.
								if(countryList == null) {
									return;
								}
								// Clearing first keeps a repeated reply from duplicating rows.
								countryList.removeAllViews();

								// Each line holds one country code. A line is kept only if
								// AppUtils.parseCountryName returns a name that is neither null
								// nor "Unknown Country".
								String [] country_strings = response.split("\\n");
								
								ArrayList<CountryEntry> countrylist = new ArrayList<CountryEntry>();
								
								for(int i = 0; i < country_strings.length; i++) {
									if(AppConstants.debugEnabled) {
										Log.d(TAG, country_strings[i]);
									}
									
									String parsedCountry = AppUtils.parseCountryName(country_strings[i]);
									if(parsedCountry != null && !parsedCountry.equals("Unknown Country")) {
										countrylist.add(new CountryEntry(country_strings[i], parsedCountry));
									}	
								}
								
								if(!countrylist.isEmpty()) {
									// Sorting once here means the rows below are added in name
									// order.
									Collections.sort(countrylist, new CountryComparator());
									
									for(CountryEntry parsedCountry: countrylist) {
										if(AppConstants.debugEnabled) {
											Log.d(TAG, parsedCountry.name);
										}
										addCountryView(parsedCountry);
									} 
								}
								
								countrylist.clear();
							}
						});
					}
		});
	}
	
	private void initViews() {
		setContentView(R.layout.countryrankingsmenu);
		
		relativeLayout = (RelativeLayout)findViewById(R.id.relativeLayout);
		
		countryList = (LinearLayout)findViewById(R.id.countryRankings);
		
		backButton = (BackButton)findViewById(R.id.backButton);
		backButton.attach(this);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	handler = new Handler(Looper.getMainLooper());
		
		initViews();
		
		loadCountries();
	}
    
    @Override
	protected void onDestroy() {
    	super.onDestroy();
    	
		if(backButton != null) {
			backButton.detach();
		}
		
		AppUtils.unbindDrawables(relativeLayout);
    	
    	backButton = null;
    	
    	if(countryList != null) {
    		countryList.removeAllViews();
    	}
		countryList = null;
		relativeLayout = null;
		clickListener = null;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Skips the login check when the activity is already finishing.
		if(!this.isFinishing()) {
			finishIfNotLoggedIn();
		}	
	}	
}
