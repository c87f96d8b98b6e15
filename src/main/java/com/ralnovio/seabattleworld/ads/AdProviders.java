/*
 * Decides which ad formats and providers to request and when to show them, using only the app's
 * default SharedPreferences as configuration and as persistent counter and timestamp storage.
 * Format and country lists are stored as colon-separated strings, split by getSplitPreference or
 * the indexed lookups, and then filtered by the locale country's membership in the ws and mix
 * lists. Rotating indices ("banner_counter" over 1..4 and "other_formats_counter" over 1..10) pick
 * which numbered list is current. Timestamps and call counters throttle fetches and fullscreen
 * displays. Every write uses commit(), so the next read in the same call sees the new value.
 */
package com.ralnovio.seabattleworld.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.utils.AppUtils;
import com.ralnovio.seabattleworld.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers only; all state lives in SharedPreferences, so the results of a call depend on
 * what earlier calls wrote.
 */
public class AdProviders {
	private static final String TAG = "c";
 
	public static final String WIDESPACE_PROVIDER = "widespace";
	public static final String GOOGLE_PROVIDER = "google";
	public static final String FACEBOOK_PROVIDER = "facebook";
	public static final String WIDESPACE_PANORAMA_FORMAT = "widespace_p";
	public static final String WIDESPACE_TAKEOVER_FORMAT = "widespace_t";
	public static final String WIDESPACE_INTERSTITIAL_FORMAT = "widespace_i";
	public static final String WIDESPACE_TAB_LIST_FORMAT = "widespace_tl";
	public static final String WIDESPACE_TAB_INTERSTITIAL_FORMAT = "widespace_ti";
	public static final String WIDESPACE_TAB_HALFSCREEN_FORMAT = "widespace_th";
 
	public static final String FACEBOOK_INTERSTITIAL_FORMAT = "facebook_i";
	
	public static final String GOOGLE_INTERSTITIAL_FORMAT = "google_i";
	public static final String GOOGLE_MEDIUM_RECTANGLE_FORMAT = "google_mr";
	
	/**
	 * Colon-joined, matching the separator that getSplitPreference splits on.
	 */
	private static final String DEFAULT_WIDESPACE_FORMATS = WIDESPACE_INTERSTITIAL_FORMAT + ":" + WIDESPACE_TAKEOVER_FORMAT;
	/**
	 * Fallback list of locale codes for isWidespaceCountry when "ws_country" is unset; entries are
	 * matched exactly and case-sensitively.
	 */
	private static final String DEFAULT_WIDESPACE_COUNTRIES = "SE:DK:FI:FR:NO:GB:UK:DE:IS";
	
	/**
	 * Fallback for "ws_mix_country"; countries in this list may also get non-ws formats in
	 * getAllAdFormats.
	 */
	private static final String DEFAULT_MIX_COUNTRIES = "FR:IS";
	private static final String GOOGLE_PROVIDER_ALIAS = "google";
	
	/**
	 * Reads "ws_formats", falling back to "ws_formats_phone" and then to
	 * DEFAULT_WIDESPACE_FORMATS. Each call also stores a rotated order, so repeated calls cycle
	 * the first element. For example, "widespace_i:widespace_t" returns [i, t] and stores
	 * "widespace_t:widespace_i" for the next call.
	 */
	public static String[] getWidespaceFormats(Context context) {
		String[] formatsString = getSplitPreference(context, "ws_formats", PreferenceManager.getDefaultSharedPreferences(context).getString("ws_formats_phone", DEFAULT_WIDESPACE_FORMATS));
		
		saveWidespaceFormats(context, formatsString);
		return formatsString;
	}
	
	/**
	 * Writes the array back with its first element moved to the end: elements 1..n-1 come first,
	 * followed by element 0.
	 */
	private static void saveWidespaceFormats(Context context, String[] formatsString) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = prefs.edit();
		StringBuilder sb = new StringBuilder();
		
		// Starts at 1 so that element 0 can be appended last. A one-element array skips the loop
		// and is stored unchanged.
		for (int i = 1; i < formatsString.length; i++) {
			sb.append(formatsString[i]).append(":");
		}
		
		sb.append(formatsString[0]);
		ed.putString("ws_formats", sb.toString());

		// true will synchronously save the value
		ed.commit();
 
		if (AppConstants.debugEnabled) Log.d(TAG, "getWidespaceFormatPhone " + sb);
	} 
	
	/**
	 * Exact, case-sensitive lookup of the code in the configured ws country list. The default
	 * locale "XX" matches none of the default codes.
	 */
	public static boolean isWidespaceCountry(Context context, String countryCode) {
		String[] wsCountries = getWidespaceCountries(context);
		List<String> wsCountriesList = Arrays.asList(wsCountries);
		return wsCountriesList.contains(countryCode);
	}
	
		public static String[] getWidespaceCountries(Context context) {
			return getSplitPreference(context, "ws_country", DEFAULT_WIDESPACE_COUNTRIES);
		}
	
		/**
		 * Returns how many calls to isTimeToShowFullscreenAd it takes to trigger an ad. The value
		 * is read from a ws-country key or an other-country key depending on the "locale"
		 * preference, with a default of 2.
		 */
		public static int getAdFrequency(Context context) {
			String countryCode = PreferenceManager.getDefaultSharedPreferences(context).getString("locale", "XX");
			boolean isWidespaceCountry = isWidespaceCountry(context, countryCode);

			int adInterval = PreferenceManager.getDefaultSharedPreferences(context).getInt(isWidespaceCountry ? "ws_country_ad_frequency" : "other_country_ad_frequency", 2);
			
			return adInterval;
		}

		/**
		 * Returns the minutes after which isTimeToShowFullscreenAd shows an ad regardless of the
		 * counter. The key is chosen by locale in the same way as getAdFrequency, with a default
		 * of 5.
		 */
		public static int getForceDisplayMinutes(Context context) {
			String countryCode = PreferenceManager.getDefaultSharedPreferences(context).getString("locale", "XX");
			boolean isWidespaceCountry = isWidespaceCountry(context, countryCode);

			int displayInterval = PreferenceManager.getDefaultSharedPreferences(context).getInt(isWidespaceCountry ? "ws_country_force_display_min" : "other_country_force_display_min", 5);
			return displayInterval;
		}
		/**
		 * Both Google formats map to the same interstitial resource id; "ws_test_mode" switches to
		 * the test resource. Any other format, including null, gives null.
		 */
		@SuppressWarnings("unused")	
	public static String getInterstitialAdId(Activity activity, String currentFormat) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
			boolean testMode = prefs.getBoolean("ws_test_mode", false);
			if (AdProviders.GOOGLE_MEDIUM_RECTANGLE_FORMAT.equalsIgnoreCase(currentFormat) || AdProviders.GOOGLE_INTERSTITIAL_FORMAT.equalsIgnoreCase(currentFormat)) {
				String sid = activity.getString(testMode?R.string.admob_sid_interstitial_test_ad:R.string.admob_sid_interstitial_ad);
				return sid;
			}
			return null;
	}
		
		/**
		 * Same selection as getInterstitialAdId but returns the banner resource ids; formats other
		 * than the two Google formats give null.
		 */
		public static String getBannerAdId(Activity activity, String currentFormat) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
			boolean testMode = prefs.getBoolean("ws_test_mode", false);
			if (AdProviders.GOOGLE_MEDIUM_RECTANGLE_FORMAT.equalsIgnoreCase(currentFormat) || AdProviders.GOOGLE_INTERSTITIAL_FORMAT.equalsIgnoreCase(currentFormat)) {
				String sid = activity.getString(testMode?R.string.admob_sid_banner_test_ad:R.string.admob_sid_banner_ad);
				return sid;
			}
			return null;
	}
	
	/**
	 * Maps a ws format to its string resource, picking the test variant when "ws_test_mode" is
	 * set. Matching is case-sensitive, unlike the Google methods. WIDESPACE_TAB_LIST_FORMAT and
	 * unknown formats return null.
	 */
	public static String getWidespaceSid(Activity activity, String currentFormat) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		boolean testMode = prefs.getBoolean("ws_test_mode", false);
		if (AppConstants.debugEnabled) Log.d(TAG, "testmode: " + testMode + " format: " + currentFormat);
		if (currentFormat.equals(AdProviders.WIDESPACE_PANORAMA_FORMAT)) {
			return activity.getString(testMode?R.string.ws_panorama_test_sid:R.string.ws_panorama_sid);
		} else if (currentFormat.equals(AdProviders.WIDESPACE_TAKEOVER_FORMAT)) {
			return activity.getString(testMode?R.string.ws_takeover_test_sid:R.string.ws_takeover_sid);
		} else if (currentFormat.equals(AdProviders.WIDESPACE_INTERSTITIAL_FORMAT)) {
			return activity.getString(testMode?R.string.ws_interstitial_test_sid:R.string.ws_interstitial_sid);
		} else if (currentFormat.equals(AdProviders.WIDESPACE_TAB_INTERSTITIAL_FORMAT)) {
			return activity.getString(testMode?R.string.ws_tab_interstitial_test_sid:R.string.ws_tab_interstitial_sid);
		} else if (currentFormat.equals(AdProviders.WIDESPACE_TAB_HALFSCREEN_FORMAT)) {
			return activity.getString(testMode?R.string.ws_tab_halfscreen_test_sid:R.string.ws_tab_halfscreen_sid);
		} else {
			return null;
		}
	}
	 
	/**
	 * Throttles fetches per id, where id doubles as the preference key holding that id's last
	 * fetch time. When at least "banner_fetch_sec" seconds (default 60) have passed, it stamps now
	 * and returns true. Later calls within that window return false.
	 */
	public static boolean isTimeToRefetchAdBanner(Context ctx, String id ) {
		long lastTime = PreferenceManager.getDefaultSharedPreferences(ctx).getLong(id, 0);
		final int time = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("banner_fetch_sec", 60);
		if (AppConstants.debugEnabled) Log.d(TAG, "isTimeToRefetchAdBanner " + id + ": " + lastTime + " " + time);
		// The timestamp is saved only on the true path, so a false result never pushes the window
		// forward.
		if (DateUtils.isOlderThanSeconds(lastTime, time)) {
			// Save current timestamp
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	        SharedPreferences.Editor ed = prefs.edit();
	        ed.putLong(id, System.currentTimeMillis());
	
	        // true will synchronously save the value
	        ed.commit();			
			if (AppConstants.debugEnabled) Log.d(TAG, "it was Time To Refetch " +id);
			return true;	
		}
		return false;		
	}
	
	/**
	 * Besides storing the counter, this also stamps "last_force_display". Every call, including
	 * the reset to 0, therefore restarts the force-display timer used by isTimeToShowFullscreenAd.
	 */
	public static void setAdFrequencyCounter(Context context, int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("ad_frequency_counter", value);
		ed.putLong("last_force_display", System.currentTimeMillis());
		
		// true will synchronously save the value
		ed.commit();
	}
	/**
	 * Check last_force_display time
	 */
	public static boolean isTimeToShowFullscreenAd(Context ctx, boolean firstTime) {
		// A false argument short-circuits before any preference is read or written.
		if (!firstTime) {
			return false;
		}
	
		// The first gate is the fullscreen fetch throttle; passing it stamps "adSplashRefresh", so
		// a second call within "fullscreen_fetch_sec" returns false here.
		firstTime = AdProviders.isTimeToRefetchFullscreen(ctx);
		if (firstTime == false) {
			if (AppConstants.debugEnabled) AppUtils.showDebugMessage(ctx, "not isTimeToRefetchAdFullscreen");
			return false;
		}
		if (AppConstants.debugEnabled) Log.d(TAG, "firsttime call " + firstTime);
		
		if (AppConstants.debugEnabled) Log.d(TAG, "isTimeToShowFullscreenAd");
		// A missing key reads as 0, treated as the epoch by the age check below.
		long lastTime = PreferenceManager.getDefaultSharedPreferences(ctx).getLong("last_force_display", 0);
		// Time in minutes
		int timeInMinutesToUpdate = getForceDisplayMinutes(ctx);
		// Time rule: once the force-display minutes have passed since the last stamp, it shows the
		// ad and restamps without touching the frequency counter.
		if (DateUtils.isOlderThanMinutes(lastTime, timeInMinutesToUpdate)) {
			if (AppConstants.debugEnabled) Log.d(TAG, "timeInMinutesToUpdate: " + timeInMinutesToUpdate);
			updateLastForceDisplay(ctx);
			return true;
		} else {
			// Count rule: the stored counter is incremented per call. With a limit of 2 and a
			// stored 0, the first call stores 1 and returns false; the next call reaches 2, resets
			// to 0 and returns true.
			int counter = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("ad_frequency_counter", 0);
			counter++;
			if (AppConstants.debugEnabled) Log.d(TAG, "counter: " + counter);
			int limit = AdProviders.getAdFrequency(ctx);
			if (counter >= limit) {
				if (AppConstants.debugEnabled) Log.d(TAG, "refresh counter: " + counter + ", limit:" + limit);
				AdProviders.setAdFrequencyCounter(ctx, 0);
				return true;		
			}
			else {
				// Storing the counter also restamps "last_force_display" through
				// setAdFrequencyCounter, so the time rule only fires after that many minutes with
				// no call reaching this branch.
				AdProviders.setAdFrequencyCounter(ctx, counter);
				return false;
			}
		}
	}
	
	/**
	 * Exact membership test against "ws_mix_country" (default "FR:IS"). getAllAdFormats uses it to
	 * allow non-ws formats inside ws countries.
	 */
	public static boolean isMixCountry(Context context, String countryCode) {
		String[] mixCountries = getMixCountries(context);
		List<String> mixCountriesList = Arrays.asList(mixCountries);
		return mixCountriesList.contains(countryCode);
	}
	
	public static String[] getMixCountries(Context context) {
		String[] splitPreference = getSplitPreference(context,"ws_mix_country", DEFAULT_MIX_COUNTRIES);
		return splitPreference;
	}
	
	/**
	 * Same test against "ws_mix_country_banner", whose default is empty. Splitting "" yields [""],
	 * so no real country code matches until the key is set.
	 */
	public static boolean isMixBannerCountry(Context context, String countryCode) {
		String[] mixCountries = getMixBannerCountries(context);
		List<String> mixCountriesList = Arrays.asList(mixCountries);
		return mixCountriesList.contains(countryCode);
	}
	
	public static String[] getMixBannerCountries(Context context) {
		String[] splitPreference = getSplitPreference(context,"ws_mix_country_banner", "");
		return splitPreference;
	}
	
	/**
	 * Reads a colon-separated list under "android_ws_mix_country_banner_providers"; an unset key
	 * gives [""].
	 */
	public static String[] getMixBannerCountryProviders(Context context) {
		String[] splitPreference = getSplitPreference(context,"android_ws_mix_country_banner_providers", "");
		return splitPreference;
	}
	
	/**
	 * Returns false without touching the counter when "removedelay" is true; the counting logic is
	 * described below.
	 */
	public static boolean isTimeToShowDelay(Context c) {
		
	        int current;
	        int time;
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
	        boolean b = prefs.getBoolean("removedelay", false);
	        if (b) {
	                return false;
	        }
	         
	        // Counts calls and returns true on the call where the count reaches or passes delay_frequency,
	        // then restarts from 0. With the default 3, calls one and two return false and the
	        // third returns true. "removedelay" turns this off without touching the count.
	        current = prefs.getInt("delay_frequency_last", 0);
	 
	        time = prefs.getInt("delay_frequency", 3);
	        SharedPreferences.Editor ed = prefs.edit();
	 
	        if (AppConstants.debugEnabled) Log.d(TAG, "isTimeToShowDelay");
	        if (AppConstants.debugEnabled) Log.d(TAG, "lastTime " + current);
	 
	        ed.putInt("delay_frequency_last", current +1);
	 
	        // true will synchronously save the value
	        ed.commit();
	 
	        if (current +1 >= time) {
	                ed.putInt("delay_frequency_last", 0);
	 
	        // true will synchronously save the value
	        ed.commit();
	                return true;
	        }
	                return false;
	         
	}
	 
	/**
	 * Throttle shared by isTimeToShowFullscreenAd: it returns true at most once per
	 * "fullscreen_fetch_sec" seconds (default 60) and stamps "adSplashRefresh" only when it does.
	 */
	public static boolean isTimeToRefetchFullscreen(Context ctx
	                ) {
	        long lastTime = PreferenceManager.getDefaultSharedPreferences(ctx).getLong("adSplashRefresh", 0);
	        int time = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("fullscreen_fetch_sec", 60);
	        if (AppConstants.debugEnabled) Log.d(TAG, "lastTime " + lastTime);
	        if (AppConstants.debugEnabled) Log.d(TAG, "time " + time);
	        if (DateUtils.isOlderThanSeconds(lastTime, time)) {
	                // do action since time limit exceeded
	                // Save current timestamp
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	        SharedPreferences.Editor ed = prefs.edit();
	        ed.putLong("adSplashRefresh", System.currentTimeMillis());
	 
	        // true will synchronously save the value
	        ed.commit();
	        return true;
	        }
	        return false;
	}

	/**
	 * Builds the banner candidate list. A "test_adprovider" value of widespace, google or facebook
	 * (case-insensitive) returns just that provider name. Otherwise it filters the current
	 * rotating banner list by the locale country.
	 */
	public static String[] getAllBannerFormats(Context context) {
		ArrayList<String> formatsList = new ArrayList<String>();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String testAdProvider = prefs.getString("test_adprovider", "");

		if (AppConstants.debugEnabled) Log.d(TAG, "getAllAdBannerFormatList testAdProvider: " + testAdProvider);

		if (testAdProvider.equalsIgnoreCase(AdProviders.WIDESPACE_PROVIDER)) {
			formatsList.add(AdProviders.WIDESPACE_PROVIDER);
			if (AppConstants.debugEnabled) Log.d(TAG, "getAllAdBannerFormatList add: widespace");
		} else if (testAdProvider.equalsIgnoreCase(AdProviders.GOOGLE_PROVIDER)) {
			formatsList.add(AdProviders.GOOGLE_PROVIDER);
			if (AppConstants.debugEnabled) Log.d(TAG, "getAllAdBannerFormatList add: google");
		} else if (testAdProvider.equalsIgnoreCase(AdProviders.FACEBOOK_PROVIDER)) {
			formatsList.add(AdProviders.FACEBOOK_PROVIDER);
			if (AppConstants.debugEnabled) Log.d(TAG, "getAllAdBannerFormatList add: facebook");
		} else {
			// Country comes from the "locale" preference; "XX" is used when it is unset.
			String countryCode = prefs.getString("locale", "XX");

			if (AppConstants.debugEnabled) Log.d(TAG, "getWidespaceMixCountryBannerProvidersList country: " + countryCode);
			
			boolean isWidespaceCountry = isWidespaceCountry(context, countryCode);
			boolean isMixBannerCountry = isMixBannerCountry(context, countryCode);
	
			// getCurrentBannerFormats advances "banner_counter" as a side effect. Each call of
			// this method therefore consumes one rotation step.
			for (String format : getCurrentBannerFormats(context)) {
				if (AppConstants.debugEnabled) Log.d(TAG, "getCurrentAdBannerFormatList add: " + format);
				// A ws format is kept only in a ws country. Any other format is kept outside ws
				// countries, or inside one that is also a mix-banner country. For example, locale
				// "SE" with the default lists and "widespace_i:google_mr" keeps only widespace_i.
				// Duplicates are not removed.
				if ((isWidespaceFormat(format) && isWidespaceCountry) || (!isWidespaceFormat(format) && (!isWidespaceCountry || isMixBannerCountry))) {
					formatsList.add(format);
				}
			}
		}

		// Order follows the source list; the result may be empty when the filter rejects
		// everything.
		return (String[]) formatsList.toArray(new String[formatsList.size()]);
	}

	/**
	 * Same filtering as getAllBannerFormats, but over all four "android_banner_providers_N" lists
	 * in order 1 to 4. It uses getBannerProviders, so "banner_counter" is neither read nor
	 * advanced.
	 */
	public static String[] getAllBannerFormatsBuilt(Context context) {
		ArrayList<String> formatsList = new ArrayList<String>();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String testAdProvider = prefs.getString("test_adprovider", "");

		if (AppConstants.debugEnabled) Log.d(TAG, "getAllAdBannerFormatListBuild testAdProvider: " + testAdProvider);

		if (testAdProvider.equalsIgnoreCase(AdProviders.WIDESPACE_PROVIDER)) {
			formatsList.add(AdProviders.WIDESPACE_PROVIDER);
			if (AppConstants.debugEnabled) Log.d(TAG, "getAllAdBannerFormatList add: widespace");
		} else if (testAdProvider.equalsIgnoreCase(AdProviders.GOOGLE_PROVIDER)) {
			formatsList.add(AdProviders.GOOGLE_PROVIDER);
			if (AppConstants.debugEnabled) Log.d(TAG, "getAllAdBannerFormatList add: google");
		} else if (testAdProvider.equalsIgnoreCase(AdProviders.FACEBOOK_PROVIDER)) {
			formatsList.add(AdProviders.FACEBOOK_PROVIDER);
			if (AppConstants.debugEnabled) Log.d(TAG, "getAllAdBannerFormatList add: facebook");
		} else {
			String countryCode = prefs.getString("locale", "XX");

			if (AppConstants.debugEnabled) Log.d(TAG, "getWidespaceMixCountryBannerProvidersList country: " + countryCode);
			
			boolean isWidespaceCountry = isWidespaceCountry(context, countryCode);
			boolean isMixBannerCountry = isMixBannerCountry(context, countryCode);
	
			for (int providerIndex = 1; providerIndex <= 4; providerIndex++) {
				for (String format : getBannerProviders(context, providerIndex)) {
					if (AppConstants.debugEnabled) Log.d(TAG, "getCurrentAdBannerFormatList add: " + format);
					if ((isWidespaceFormat(format) && isWidespaceCountry) || (!isWidespaceFormat(format) && (!isWidespaceCountry || isMixBannerCountry))) {
						formatsList.add(format);
					}
				}
			}
		}

		return (String[]) formatsList.toArray(new String[formatsList.size()]);
	}

	/**
	 * Reads the banner list selected by "banner_counter" (default 1), then advances the counter.
	 * The next call reads the following list, wrapping from 4 back to 1.
	 */
	public static String[] getCurrentBannerFormats(Context context) {
		int providerIndex = getBannerProviderIndex(context);
		String bannerFormatString = null;

		switch (providerIndex) {
			case 1: {
				bannerFormatString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_banner_providers_1", "");
				break;
			}

			case 2: {
				bannerFormatString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_banner_providers_2", "");
				break;
			}

			case 3: {
				bannerFormatString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_banner_providers_3", "");
				break;
			}

			case 4: {
				bannerFormatString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_banner_providers_4", "");
				break;
			}

			default:
				break;
		}
		
		// Advancing happens after the read, so this call still uses the index it started with.
		incBannerProviderIndex(context);
		// An unset key gives "" and thus [""], a single empty entry that the callers' filters
		// treat as a non-ws format.
		return bannerFormatString.split("\\:");
	}
	
	/**
	 * Fixed-index lookup of "android_banner_providers_1" through "_4"; it reads only and leaves
	 * "banner_counter" alone.
	 */
	public static String[] getBannerProviders(Context context, int prefsPar) {
		String bannerFormatString = null;
		switch (prefsPar) {
			case 1: {
				bannerFormatString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_banner_providers_1", "");
				break;
			}
	
			case 2: {
				bannerFormatString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_banner_providers_2", "");
				break;
			}
	
			case 3: {
				bannerFormatString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_banner_providers_3", "");
				break;
			}
	
			case 4: {
				bannerFormatString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_banner_providers_4", "");
				break;
			}

			default:
				break;
		}
		return bannerFormatString.split("\\:");
	}
	
	/**
	 * Only the interstitial and takeover codes count as ws here. Other ws-prefixed formats such as
	 * panorama or the tab formats go through the non-ws branch of the country filters.
	 */
	private static boolean isWidespaceFormat(String format) {
		return format.equalsIgnoreCase(AdProviders.WIDESPACE_INTERSTITIAL_FORMAT) || format.equalsIgnoreCase(AdProviders.WIDESPACE_TAKEOVER_FORMAT);
	}
 
	/**
	 * Reads the 1-based banner rotation index; it is 1 when never written.
	 */
	public static int getBannerProviderIndex(Context context) {
		int currentProviderIndex = PreferenceManager.getDefaultSharedPreferences(context).getInt("banner_counter", 1);
		if (AppConstants.debugEnabled) Log.d(TAG, "currentProviderIndex: " + currentProviderIndex);
		return currentProviderIndex;
	}

	/**
	 * Shared splitter for the colon-separated preferences. "SE:DK" gives [SE, DK], and "" gives
	 * [""]. String.split drops trailing empty pieces, so "SE:" gives [SE].
	 */
	private static String[] getSplitPreference(Context context, String preferenceName, String defVal) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		String formatStrings = prefs.getString(preferenceName, defVal);
		return formatStrings.split("\\:");
	}

	/**
	 * Zeroes "adbanner_display_counter" with a synchronous commit.
	 */
	public static void resetAdBannerCounter(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("adbanner_display_counter", 0);

		// true will synchronously save the value
		ed.commit();
	}

	/**
	 * Moves the banner index forward and stores it. A value outside 1..4 after incrementing wraps
	 * to 1, so 4 becomes 1, and a stored -5 becomes -4 and then 1.
	 */
	public static int incBannerProviderIndex(Context context) {
		int currentProviderIndex = getBannerProviderIndex(context);
		int newProviderIndex = currentProviderIndex + 1;
		if (AppConstants.debugEnabled) Log.d(TAG, "incCurrentAdBannerProviderIndex::newProviderIndex: " + newProviderIndex);

		if (newProviderIndex < 1 || newProviderIndex > 4) {
			newProviderIndex = 1;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("banner_counter", newProviderIndex);
		
		// true will synchronously save the value
		ed.commit();
		
		return newProviderIndex;
	}

	/**
	 * Same wrap rule over 1..10 for "other_formats_counter". getCurrentAdFormats never calls this,
	 * so the current ad list only changes when this method is invoked.
	 */
	public static int incOtherFormatsIndex(Context context) {
		int currentProviderIndex = getOtherFormatsIndex(context);
		int newProviderIndex = currentProviderIndex + 1;
		if (AppConstants.debugEnabled) Log.d(TAG, "incCurrentAdProviderIndex::newProviderIndex: " + newProviderIndex);

		if (newProviderIndex < 1 || newProviderIndex > 10) {
			newProviderIndex = 1;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("other_formats_counter", newProviderIndex);
		
		// true will synchronously save the value
		ed.commit();
		
		return newProviderIndex;
	}
	
	/**
	 * Save last_force_display timestamp
	 */
	public static void updateLastForceDisplay(Context context) {
		// Stamps only "last_force_display", leaving "ad_frequency_counter" as it is;
		// isTimeToShowFullscreenAd uses it on the time-rule path.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putLong("last_force_display", System.currentTimeMillis());
		
		// true will synchronously save the value
		ed.commit();
	}
	
	/**
	 * Interstitial-style counterpart of getAllBannerFormats. A test provider forces its own
	 * formats, and otherwise the list chosen by "other_formats_counter" is filtered with the
	 * mix-country list, not the mix-banner list.
	 */
	@SuppressWarnings("unused")
	public static String[] getAllAdFormats(Context context) {
		List<String> formatsList = new ArrayList<String>();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String testAdProvider = prefs.getString("test_adprovider", "");

		if (AppConstants.debugEnabled) Log.d(TAG, "getAllAdFormatList testAdProvider: " + testAdProvider);

		if (testAdProvider.equalsIgnoreCase(AdProviders.WIDESPACE_PROVIDER)) {
			// Going through getWidespaceFormats rotates the stored "ws_formats" order on every
			// call in this test mode.
			for (String format : getWidespaceFormats(context)) {
				if (AppConstants.debugEnabled) Log.d(TAG, "ws add: " + format);
				formatsList.add(format);
			}

			if (AppConstants.debugEnabled) {
				Log.d(TAG, "getAllAdFormatListBuild testAdProvider: widespace");
				AppUtils.showDebugMessage(context, "Ad: " + testAdProvider);
			}
		} else if (testAdProvider.equalsIgnoreCase(AdProviders.GOOGLE_PROVIDER)) {
			// Tablets get the medium-rectangle format and other devices get the interstitial one,
			// as decided by AppUtils.isTablet.
			formatsList.add(AppUtils.isTablet(context)?AdProviders.GOOGLE_MEDIUM_RECTANGLE_FORMAT:AdProviders.GOOGLE_INTERSTITIAL_FORMAT);

			if (AppConstants.debugEnabled) {
				Log.d(TAG, "getAllAdFormatListBuild testAdProvider: google");
				AppUtils.showDebugMessage(context, "Ad: " + testAdProvider);
			}
		} else if (testAdProvider.equalsIgnoreCase(AdProviders.FACEBOOK_PROVIDER)) {
			formatsList.add(AdProviders.FACEBOOK_INTERSTITIAL_FORMAT);

			if (AppConstants.debugEnabled) {
				Log.d(TAG, "getAllAdFormatListBuild testAdProvider: facebook");
				AppUtils.showDebugMessage(context, "Ad: " + testAdProvider);
			}
		} else {
			final String countryCode = prefs.getString("locale", "XX");
			boolean isWidespaceCountry = isWidespaceCountry(context, countryCode);
			boolean isMixCountry = isMixCountry(context, countryCode);

			// Reads the current list without advancing the counter, so repeated calls return the
			// same formats until incOtherFormatsIndex runs.
			for (String format : getCurrentAdFormats(context)) {
				// Skips formats already collected, so a repeated entry in the list appears only
				// once.
				if (!formatsList.contains(format)) {
					if (AppConstants.debugEnabled) Log.d(TAG, "getAllAdFormatList add: " + format);
					if ((isWidespaceFormat(format) && isWidespaceCountry) || (!isWidespaceFormat(format) && (!isWidespaceCountry || isMixCountry))) {
						formatsList.add(format);
					}
				}
			}
		}

		return (String[]) formatsList.toArray(new String[formatsList.size()]);
	}

	/**
	 * Same as getAllAdFormats but merges all ten "android_ad_formats_N" lists in index order. A
	 * format seen in an earlier list is not added again.
	 */
	public static String[] getAllAdFormatsBuilt(Context context) {
		List<String> formatsList = new ArrayList<String>();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String testAdProvider = prefs.getString("test_adprovider", "");

		if (AppConstants.debugEnabled) Log.d(TAG, "getAllAdFormatListBuild testAdProvider: " + testAdProvider);

		if (testAdProvider.equalsIgnoreCase(AdProviders.WIDESPACE_PROVIDER)) {
			for (String format : getWidespaceFormats(context)) {
				if (AppConstants.debugEnabled) Log.d(TAG, "ws add: " + format);
				formatsList.add(format);
			}

			if (AppConstants.debugEnabled) {
				Log.d(TAG, "getAllAdFormatListBuild testAdProvider: widespace");
				AppUtils.showDebugMessage(context, "Ad: " + testAdProvider);
			}
		} else if (testAdProvider.equalsIgnoreCase(AdProviders.GOOGLE_PROVIDER)) {
			formatsList.add(AppUtils.isTablet(context)?AdProviders.GOOGLE_MEDIUM_RECTANGLE_FORMAT:AdProviders.GOOGLE_INTERSTITIAL_FORMAT);

			if (AppConstants.debugEnabled) {
				Log.d(TAG, "getAllAdFormatListBuild testAdProvider: google");
				AppUtils.showDebugMessage(context, "Ad: " + testAdProvider);
			}
		} else if (testAdProvider.equalsIgnoreCase(AdProviders.FACEBOOK_PROVIDER)) {
			formatsList.add(AdProviders.FACEBOOK_INTERSTITIAL_FORMAT);

			if (AppConstants.debugEnabled) {
				Log.d(TAG, "getAllAdFormatListBuild testAdProvider: facebook");
				AppUtils.showDebugMessage(context, "Ad: " + testAdProvider);
			}
		} else {
			if (AppConstants.debugEnabled) Log.d(TAG, "getAllAdFormatListBuild default");
			
			final String countryCode = prefs.getString("locale", "XX");
			boolean isWidespaceCountry = isWidespaceCountry(context, countryCode);
			boolean isMixCountry = isMixCountry(context, countryCode);
			// Fixed range 1..10, matching the keys that getAdFormats knows; the rotation counter
			// is not consulted.
			for (int indIndex=1; indIndex<=10; indIndex++) {
				
				for (String format : getAdFormats(context, indIndex)) {
					if (!formatsList.contains(format)) {
						if (AppConstants.debugEnabled) Log.d(TAG, "getAllAdFormatList add: " + format);
						if ((isWidespaceFormat(format) && isWidespaceCountry) || (!isWidespaceFormat(format) && (!isWidespaceCountry || isMixCountry))) {
							formatsList.add(format);
						}
					}
				}
			}
		}

		return (String[]) formatsList.toArray(new String[formatsList.size()]);
	}

	/**
	 * Returns the list named by "other_formats_counter" (default 1) without changing the counter.
	 */
	public static String[] getCurrentAdFormats(Context context) {
		String bannerFormatsString = null;
		switch (getOtherFormatsIndex(context)) {
			case 1: {
				bannerFormatsString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_1", "");
				break;
			}

			case 2: {
				bannerFormatsString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_2", "");
				break;
			}

			case 3: {
				bannerFormatsString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_3", "");
				break;
			}

			case 4: {
				bannerFormatsString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_4", "");
				break;
			}
			
			case 5: {
				bannerFormatsString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_5", "");
				break;
			}

			case 6: {
				bannerFormatsString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_6", "");
				break;
			}

			case 7: {
				bannerFormatsString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_7", "");
				break;
			}

			case 8: {
				bannerFormatsString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_8", "");
				break;
			}

			case 9: {
				bannerFormatsString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_9", "");
				break;
			}

			case 10: {
				bannerFormatsString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_10", "");
				break;
			}
			
			default:
				break;
		}
		
		return bannerFormatsString.split("\\:");
	}

	/**
	 * Reads the 1-based index of the current ad-format list; it is 1 when never written.
	 */
	public static int getOtherFormatsIndex(Context context) {
		int currentProviderIndex = PreferenceManager.getDefaultSharedPreferences(context).getInt("other_formats_counter", 1);
		if (AppConstants.debugEnabled) Log.d(TAG, "currentProviderIndex: " + currentProviderIndex);
		return currentProviderIndex;
	}

	/**
	 * Fixed-index lookup of "android_ad_formats_1" through "_10", read-only.
	 */
	public static String[] getAdFormats(Context context, int prefsPar) {
		String bannerFormatsString = null;
		switch (prefsPar) {
			case 1: {
				bannerFormatsString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_1", "");
				break;
			}

			case 2: {
				bannerFormatsString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_2", "");
				break;
			}

			case 3: {
				bannerFormatsString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_3", "");
				break;
			}

			case 4: {
				bannerFormatsString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_4", "");
				break;
			}
			
			case 5: {
				bannerFormatsString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_5", "");
				break;
			}

			case 6: {
				bannerFormatsString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_6", "");
				break;
			}

			case 7: {
				bannerFormatsString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_7", "");
				break;
			}

			case 8: {
				bannerFormatsString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_8", "");
				break;
			}

			case 9: {
				bannerFormatsString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_9", "");
				break;
			}

			case 10: {
				bannerFormatsString = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_10", "");
				break;
			}
			
			default:
				break;
		}
		// An unset key yields [""], which the country filters treat as a non-ws format.
		return bannerFormatsString.split("\\:");
	}

}
