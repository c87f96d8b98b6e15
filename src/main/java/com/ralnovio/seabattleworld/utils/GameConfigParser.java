/*
 * Turns a server configuration string of "key|value" entries separated by ";" into stored settings
 * in the app's default SharedPreferences, all through one editor. Each entry is matched by its
 * exact key. Integers, floats and 0/nonzero booleans are parsed from the value, and string values
 * have the literal "NULL" removed. Keys that can repeat (banned versions and delay tips) are
 * gathered into lists and joined with "|" after the loop. A download timestamp is then added and
 * everything is committed at once, so an exception thrown before the commit stores nothing. The
 * server IP is pushed to ServerClient only after that commit.
 */
package com.ralnovio.seabattleworld.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.network.ServerClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless helper with only a static entry point and a log tag, so callers never create an
 * instance.
 */
public class GameConfigParser {
	
	private final static String TAG = "GameConfiguration";
	
	/**
	 * Needs a non-null configuration; a null string throws at split and is swallowed by the catch
	 * below, leaving preferences and the server client unchanged. The context is used only to
	 * reach the default shared preferences.
	 */
	public static void parseConfiguration(Context appContext, String configuration) {
		try {
			if(AppConstants.debugEnabled){
				// Logs the whole raw configuration string, but only in debug builds.
				Log.d(TAG, "parseGameConfigurationFromServer " + configuration);
			}
			
			// These lists collect keys that may occur several times in one configuration, in the
			// order received; a single value per key would lose all but the last.
			List<String> banned_version_list = new ArrayList<String>();
			List<String> delay_tip_list = new ArrayList<String>();
			// The server IP is applied to ServerClient only after the preferences are committed.
			String server_ip = null;
			
			// The semicolon is escaped because split takes a regex. Trailing empty pieces are
			// dropped by split, while an empty piece between ";;" survives as "", becomes key ""
			// with value "NULL" below, and matches no branch.
			final String[] configuration_array = configuration
					.split("\\;");

			final SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(appContext);
			final SharedPreferences.Editor editor = preferences.edit();
			
			for (String mconfig : configuration_array) {
				// The pipe must be escaped because an unescaped "|" is regex alternation. "key|"
				// splits to just ["key"] since split drops the trailing empty string, and "a|b|c"
				// gives three parts, which the length check below skips.
				String[] pairs = mconfig.split("\\|"); // key|value
				// A key with no value gets the sentinel "NULL". String keys strip it to "", but
				// numeric keys then call Integer.parseInt("NULL"), which throws and aborts the
				// whole parse before anything is committed.
				if(pairs.length==1){
					pairs = new String[]{ pairs[0], "NULL" };
				}
				// Only entries with exactly one "|" pass, so a stored value can never contain "|".
				// That keeps the "|"-joined lists built after the loop unambiguous.
				if (pairs != null  && pairs.length == 2) {
					final String key = pairs[0];
					final String value = pairs[1];

					if(AppConstants.debugEnabled){
						Log.d(TAG, "key   : "+key);
						Log.d(TAG, "value : "+value);
					}
					
					// The first exact match wins and unknown keys are silently ignored. For
					// booleans any nonzero integer means true: "2" or "-1" give true, "0" gives
					// false, and "true" throws NumberFormatException.
					if (key.equals("auto_transition_on_startup"))
						editor.putBoolean("auto_transition_on_startup",Integer.parseInt(value) == 0 ? false : true);
					
					else if (key.equals("stats_start_date"))
						editor.putString("stats_start_date", value);
					
					else if (key.equals("delay_duration"))
						editor.putInt("delay_duration", Integer.parseInt(value));
					
					else if (key.equals("android_premium"))
						editor.putBoolean("android_premium", Integer.parseInt(value) == 0 ? false : true);
					
					else if (key.equals("android_pairstats"))
						editor.putBoolean("android_pairstats", Integer.parseInt(value) == 0 ? false : true);
					
					else if (key.equals("android_removedelay"))
						editor.putBoolean("android_removedelay", Integer.parseInt(value) == 0 ? false : true);
					
					else if (key.equals("android_hundredgames"))
						editor.putBoolean("android_hundredgames", Integer.parseInt(value) == 0 ? false : true);
					
					else if (key.equals("delay_frequency2"))
						editor.putInt("delay_frequency2", Integer.parseInt(value));
										
					else if (key.equals("previous_opponent_days"))
						editor.putInt("previous_opponent_days", Integer.parseInt(value));
						
					else if (key.equals("android_transition_sec"))
						editor.putFloat("android_transition_sec", Float.parseFloat(value));
										
					else if (key.equals("android_banned_version"))
						banned_version_list.add(value);
					
					else if (key.equals("android_delay_tip") || key.equals("delay_tip"))
						delay_tip_list.add(value);
					
					else if (key.equals("latest_nick_change_utc"))
						editor.putString("latest_nick_change_utc", value.replaceAll("NULL", ""));
					
					else if (key.equals("refresh"))
						editor.putString("refresh", value.replaceAll("NULL", ""));
					
					else if (key.equals("android_ad_min"))
						editor.putFloat("android_ad_min", Float.parseFloat(value));
					
					else if (key.equals("android_new_app"))
						editor.putInt("android_new_app", Integer.parseInt(value));
					
					else if (key.equals("as_u"))
						editor.putString("as_u", value.replaceAll("NULL", ""));
					
					
					else if (key.equals("ash_u"))
						editor.putString("ash_u", value.replaceAll("NULL", ""));
					
					else if (key.equals("gp_u"))
						editor.putString("gp_u", value.replaceAll("NULL", ""));
					
					else if (key.equals("android_mes"))
						editor.putString("android_mes", value.replaceAll("NULL", ""));
					
					else if (key.equals("android_mes_link"))
						editor.putString("android_mes_link", value.replaceAll("NULL", ""));
					
					else if (key.equals("chat_enabled")) {
						// One server flag sets two stored keys to the same value, so both must be
						// changed together.
						editor.putBoolean("chat", Integer.parseInt(value) == 0 ? false : true);
						editor.putBoolean("chat_check", Integer.parseInt(value) == 0 ? false : true);
					}
					
					else if (key.equals("l1"))
						editor.putString("l1", value.replaceAll("NULL", ""));
					
					else if (key.equals("l2"))
						editor.putString("l2", value.replaceAll("NULL", ""));
					
					else if (key.equals("l3"))
						editor.putString("l3", value.replaceAll("NULL", ""));
					
					else if (key.equals("l4"))
						editor.putString("l4", value.replaceAll("NULL", ""));
					
					else if (key.equals("l5"))
						editor.putString("l5", value.replaceAll("NULL", ""));
					
					else if (key.equals("l6"))
						editor.putString("l6", value.replaceAll("NULL", ""));
					
					else if (key.equals("l1_low"))
						editor.putInt("l1_low", Integer.parseInt(value));
					
					else if (key.equals("l2_low"))
						editor.putInt("l2_low", Integer.parseInt(value));
					
					else if (key.equals("l3_low"))
						editor.putInt("l3_low", Integer.parseInt(value));
					
					else if (key.equals("l4_low"))
						editor.putInt("l4_low", Integer.parseInt(value));
					
					else if (key.equals("l5_low"))
						editor.putInt("l5_low", Integer.parseInt(value));
					
					else if (key.equals("l6_low"))
						editor.putInt("l6_low", Integer.parseInt(value));
					
					else if (key.equals("ranking_refresh_min"))
						editor.putInt("ranking_refresh_min", Integer.parseInt(value));
					
					else if (key.equals("allow_http"))
						editor.putBoolean("allow_http", Integer.parseInt(value) == 0 ? false : true);
					
					else if (key.equals("config_refresh_min"))
						editor.putInt("config_refresh_min", Integer.parseInt(value));
					
					else if (key.equals("ws_country"))
						editor.putString("ws_country", value.replaceAll("NULL", ""));
					
					else if (key.equals("ws_mix_country_banner"))
						editor.putString("ws_mix_country_banner", value.replaceAll("NULL", ""));
					
					else if (key.equals("android_ws_mix_country_banner_providers"))
						editor.putString("android_ws_mix_country_banner_providers", value.replaceAll("NULL", ""));
					
					else if (key.equals("ws_mix_country"))
						editor.putString("ws_mix_country", value.replaceAll("NULL", ""));
					
					else if (key.equals("ws_country_ad_frequency"))
						editor.putInt("ws_country_ad_frequency", Integer.parseInt(value));
					
					else if (key.equals("ws_country_force_display_min"))
						editor.putInt("ws_country_force_display_min", Integer.parseInt(value));
					
					else if (key.equals("other_country_force_display_min"))
						editor.putInt("other_country_force_display_min", Integer.parseInt(value));
					
					else if (key.equals("other_country_ad_frequency"))
						editor.putInt("other_country_ad_frequency", Integer.parseInt(value));
					
					else if (key.equals("android_other_banner_providers"))
						editor.putString("android_other_banner_providers", value.replaceAll("NULL", ""));
					
					else if (key.equals("android_ad_formats_1"))
						editor.putString("android_ad_formats_1", value.replaceAll("NULL", ""));
					
					else if (key.equals("android_ad_formats_2"))
						editor.putString("android_ad_formats_2", value.replaceAll("NULL", ""));
					
					else if (key.equals("android_ad_formats_3"))
						editor.putString("android_ad_formats_3", value.replaceAll("NULL", ""));
					
					else if (key.equals("android_ad_formats_4"))
						editor.putString("android_ad_formats_4", value.replaceAll("NULL", ""));
					
					else if (key.equals("android_ad_formats_5"))
						editor.putString("android_ad_formats_5", value.replaceAll("NULL", ""));
					
					else if (key.equals("android_ad_formats_6"))
						editor.putString("android_ad_formats_6", value.replaceAll("NULL", ""));
					
					else if (key.equals("android_ad_formats_7"))
						editor.putString("android_ad_formats_7", value.replaceAll("NULL", ""));
					
					else if (key.equals("android_ad_formats_8"))
						editor.putString("android_ad_formats_8", value.replaceAll("NULL", ""));
					
					else if (key.equals("android_ad_formats_9"))
						editor.putString("android_ad_formats_9", value.replaceAll("NULL", ""));
					
					else if (key.equals("android_ad_formats_10"))
						editor.putString("android_ad_formats_10", value.replaceAll("NULL", ""));
					
					else if (key.equals("nick_change_days"))
						editor.putInt("nick_change_days", Integer.parseInt(value));
					
					else if (key.equals("android_server_ip")) {
						// fall back to the stored front-end server ip when none is given
						if (value.equals("NULL") || value.equals("")) {
							// An empty or "NULL" value falls back to the already committed
							// fe_server_ip, read from preferences rather than from this editor. If
							// that is also absent, server_ip becomes "", which is non-null and is
							// still passed to ServerClient after the commit.
							editor.putString("android_server_ip", preferences.getString("fe_server_ip", ""));
							// ServerClient is updated only after the commit below. If a later entry
							// throws, the client keeps its current IP.
							server_ip = preferences.getString("fe_server_ip", "");
						} else {
							// If the key appears more than once, the last occurrence sets both the
							// stored value and the IP later passed to ServerClient.
							server_ip = value;
							editor.putString("android_server_ip", value);
						}
					}
					
					else if (key.equals("android_beta_version"))
						editor.putFloat("android_beta_version", Float.parseFloat(value));
					
					else if (key.equals("mix_widespace_with_others"))
						editor.putBoolean("mix_widespace_with_others", Integer.parseInt(value) == 0? false: true);
					
					else if (key.equals("banner_ad_providers_android"))
						editor.putString("banner_ad_providers_android", value.replaceAll("NULL", ""));
					
					else if (key.equals("ad_providers_android"))
						editor.putString("ad_providers_android", value.replaceAll("NULL", ""));
					
					else if (key.equals("blocked")) {
						// Stored as a boolean; any nonzero value blocks.
						editor.putBoolean("blocked", Integer.parseInt(value) == 0 ? false : true);
					}
					
					else if (key.equals("account_verification_min"))
						editor.putInt("account_verification_min", Integer.parseInt(value));
					
					else if (key.equals("latest_nick_change_utc"))
						editor.putString("latest_nick_change_utc", value.replaceAll("NULL", ""));
					
					else if (key.equals("banner_display_count")) {
						// A new display count also resets the running counter to 0, so counting
						// restarts under the new limit every time this key arrives.
						editor.putInt("banner_display_count", Integer.parseInt(value));
						editor.putInt("adbanner_display_counter", 0);
					}
					
					else if (key.equals("banner_fetch_sec"))
						editor.putInt("banner_fetch_sec", Integer.parseInt(value));
					
					else if (key.equals("fullscreen_fetch_sec"))
						editor.putInt("fullscreen_fetch_sec", Integer.parseInt(value));
					
					else if (key.equals("delay_frequency")) {
						// Likewise resets delay_frequency_last to 0 whenever a delay frequency is
						// received.
						editor.putInt("delay_frequency", Integer.parseInt(value));
						editor.putInt("delay_frequency_last", 0);
					}
					
					else if (key.equals("show_alert_for_message"))
						editor.putInt("show_alert_for_message",	Integer.parseInt(value));
					
					else if (key.equals("android_takeover_center_vertical"))
						editor.putBoolean("android_takeover_center_vertical", Integer.parseInt(value) == 0 ? false : true);
					
					else if (key.equals("android_takeover_start_y"))
						editor.putInt("android_takeover_start_y", Integer.parseInt(value));
					
					else if (key.equals("secondary_email"))
						editor.putString("secondary_email", value.replaceAll("NULL", ""));
					
					else if (key.equals("android_banner_providers_1"))
						editor.putString("android_banner_providers_1", value.replaceAll("NULL", ""));
					
					else if (key.equals("android_banner_providers_2"))
						editor.putString("android_banner_providers_2", value.replaceAll("NULL", ""));
					
					else if (key.equals("android_banner_providers_3"))
						editor.putString("android_banner_providers_3", value.replaceAll("NULL", ""));
					
					else if (key.equals("android_banner_providers_4"))
						editor.putString("android_banner_providers_4", value.replaceAll("NULL", ""));
					
					else if (key.equals("enable_encryption"))
						editor.putBoolean("enable_encryption", Integer.parseInt(value) == 0 ? false : true);
					
					else if (key.equals("eula_accepted")) {
						// A zero value clears eula_accepted but leaves the user_eula_accepted
						// flags as already stored. Only a nonzero value sets those flags, so a
						// server config can grant acceptance but never revoke it there.
						editor.putBoolean("eula_accepted", Integer.parseInt(value) == 0 ? false : true);
						if(Integer.parseInt(value) != 0){
							editor.putBoolean("user_eula_accepted_stored", true);
							editor.putBoolean("user_eula_accepted", true);
						}
					}
				}
			}
			
			// Joins the collected versions with "|", adding a separator only before the second and
			// later items: ["1.2", "1.3"] gives "1.2|1.3".
			int i = 0;
			StringBuilder sb = new StringBuilder();
			if (!banned_version_list.isEmpty()) {
				for (String s : banned_version_list) {
					if (i > 0)
						sb.append("|");
					sb.append(s);
					i++;
				}
				editor.putString("banned_version_list", sb.toString());
				if(AppConstants.debugEnabled)
					System.out.println(sb.toString());
			} else {
				// An empty list overwrites the stored value with "", so versions from an earlier
				// configuration don't linger after a config without this key parses successfully.
				editor.putString("banned_version_list", "");
			}
			
			i = 0;
			sb = new StringBuilder();
			// Same join as above for delay tips, whether they came from android_delay_tip or
			// delay_tip, in arrival order.
			if (!delay_tip_list.isEmpty()) {
				for (String s : delay_tip_list) {
					if (i > 0)
						sb.append("|");
					sb.append(s);
					i++;
				}
				editor.putString("delay_tip_list", sb.toString());
				if(AppConstants.debugEnabled)
					System.out.println(sb.toString());
			} else {
				// Clears stale tips when the configuration had none.
				editor.putString("delay_tip_list", "");
			}
			// The timestamp goes into the same commit, so it is recorded only when the whole
			// configuration was applied.
			editor.putLong("latestConfigurationDownload", System.currentTimeMillis());
			// commit writes synchronously, and its boolean result is not checked, so a failed
			// write is not detected here.
			editor.commit();
			// A null IP means no android_server_ip entry was seen, and the client's current
			// address is kept.
			if (server_ip != null)
				ServerClient.getInstance().setServerIp(server_ip);
			
		} catch (Exception e) {
			// Every failure, including a bad number in any single entry, ends here without
			// rethrowing. The caller gets no signal, and nothing is printed unless debug is
			// enabled.
			if(AppConstants.debugEnabled)
				e.printStackTrace();
		}
	}
}
