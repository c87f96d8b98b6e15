/*
 * Settings screen that loads one of three preference layouts, picked by the stored account email,
 * and keeps summaries and related stored values in step with edits. Each change reported to
 * onSharedPreferenceChanged goes to refreshPreference. That method writes list and text values
 * into their summaries, and for specific checkbox keys it runs side effects: it mirrors the admin
 * premium flag into premiumApp, toggles AppConstants.debugEnabled, registers or clears the push
 * token on the server through ServerRequests2, and asks for chat consent. The string constants are
 * keys into the default SharedPreferences, and trueValue/falseValue are the string flags sent as
 * chat consent. The change listener is registered in onCreate and onResume and removed in onPause
 * and onDestroy.
 */
package com.ralnovio.seabattleworld.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ralnovio.seabattleworld.AppConstants;
import com.ralnovio.seabattleworld.R;
import com.ralnovio.seabattleworld.network.ResponseListener;
import com.ralnovio.seabattleworld.network.ServerException;
import com.ralnovio.seabattleworld.network.ServerRequests2;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Key of the push checkbox. pushNotificationCheck records what the server was last asked to
     * do, and the push branch of refreshPreference calls the server only when the checkbox and
     * that flag disagree.
     */
    public static final String pushNotificationKey = "push_notification";

    private static final String logTagName = Preferences.class.getSimpleName();

    public static final String nickChangeDays = "nick_change_days";
    public static final String lastNickChangeDays = "last_nick_change_days";
    public static final String statsStartDate = "stats_start_date";
    public static final String delayDuration = "delay_duration";
    public static final String feServerIp = "fe_server_ip";
    public static final String androidServerIp = "android_server_ip";
    public static final String wsCountry = "ws_country";
    public static final String wsMixCountry = "ws_mix_country";
    public static final String wsMixCountryBanner = "ws_mix_country_banner";
    public static final String wsFormats = "ws_formats";
    public static final String wsTestMode = "ws_test_mode";
    public static final String wsFormatsPhone = "ws_formats_phone";
    public static final String delayTip = "delay_tip";
    public static final String delayTipList = "delay_tip_list";
    public static final String androidDelayTip = "android_delay_tip";
    public static final String adWidespace = "ad_widespace";
    public static final String chatEnabled = "chat_enabled";
    public static final String allowHttp = "allow_http";
    public static final String adFrequencyCounter = "ad_frequency_counter";
    public static final String otherFormatsCounter = "other_formats_counter";
    public static final String adBannerDisplayCounter = "adbanner_display_counter";
    public static final String enableEncryption = "enable_encryption";
    public static final String password = "password";
    public static final String registrationId = "registration_id";
    public static final String email = "email";
    public static final String gameUpdateTime = "gameupdate_time";
    public static final String lastTimeGamelistUpdated = "lasttime_gamelist_updated";
    public static final String lastResignedDate = "lastResignedDate";
    public static final String numberOfResigns = "numberOfResigns";
    public static final String adminPremium = "adminPremium";
    public static final String adminDebug = "adminDebug";
    public static final String adminShowLogDisplay = "admin_show_log_display";
    public static final String premiumApp = "premiumApp";
    public static final String removeDelay = "removedelay";
    public static final String premiumAppGameListAfterSubmit = "premiumAppGameListAfterSubmit";
    public static final String androidPremium = "android_premium";
    public static final String androidRemoveDelay = "android_removedelay";
    public static final String showAlertForMessage = "show_alert_for_message";
    public static final String androidBetaVersion = "android_beta_version";
    public static final String androidBetaVersionValid = "android_beta_version_valid";
    public static final String androidReqVersion = "android_req_version";
    public static final String androidBannedVersion = "android_banned_version";
    public static final String bannedVersionList = "banned_version_list";
    public static final String appVersion = "appVersion";
    public static final String configRefreshMin = "config_refresh_min";
    public static final String rankingRefreshMin = "ranking_refresh_min";
    public static final String androidAdMin = "android_ad_min";
    public static final String osVersion = "osVersion";
    public static final String deviceName = "deviceName";
    public static final String userImage = "userImage";
    public static final String pushNotificationCheck = "push_notification_check";
    public static final String pushSound = "push_sound";
    public static final String pushVibrate = "push_vibrate";
    public static final String blockedKey = "blocked";
    public static final String guestAccountCreated = "guest_account_created";
    public static final String currentActivity = "currentActivity";
    public static final String androidBannerProviders1 = "android_banner_providers_1";
    public static final String androidBannerProviders2 = "android_banner_providers_2";
    public static final String androidBannerProviders3 = "android_banner_providers_3";
    public static final String androidBannerProviders4 = "android_banner_providers_4";
    public static final String androidAdFormats1 = "android_ad_formats_1";
    public static final String androidAdFormats2 = "android_ad_formats_2";
    public static final String androidAdFormats3 = "android_ad_formats_3";
    public static final String androidAdFormats4 = "android_ad_formats_4";
    public static final String androidAdFormats5 = "android_ad_formats_5";
    public static final String androidAdFormats6 = "android_ad_formats_6";
    public static final String androidAdFormats7 = "android_ad_formats_7";
    public static final String androidAdFormats8 = "android_ad_formats_8";
    public static final String androidAdFormats9 = "android_ad_formats_9";
    public static final String androidAdFormats10 = "android_ad_formats_10";
    public static final String androidNewApp = "android_new_app";
    public static final String asU = "as_u";
    public static final String ashU = "ash_u";
    public static final String gpU = "gp_u";
    public static final String androidMes = "android_mes";
    public static final String androidMesLink = "android_mes_link";
    public static final String androidHundredGames = "android_hundredgames";
    public static final String androidPairStats = "android_pairstats";
    public static final String userEulaAccepted = "user_eula_accepted";
    public static final String systemUpgradeNeeded = "systemUpgradeNeeded";
    public static final String bannerCounter = "banner_counter";
    public static final String isBannedVersion = "is_banned_version";
    public static final String mixWidespaceWithOthers = "mix_widespace_with_others";

    public static final String fbAdBannerRefresh = "fb_adBannerRefresh";
    public static final String googleAdBannerRefresh = "google_adBannerRefresh";
    public static final String wsAdBannerRefresh = "ws_adBannerRefresh";
    public static final String adSplashRefresh = "adSplashRefresh";
    public static final String testAdsSplash = "test_ads_splash";
    public static final String testAdsBanner = "test_ads_banner";
    public static final String testAdProvider = "test_adprovider";

    public static final String androidTransitionSec = "android_transition_sec";
    public static final String androidOtherBannerProviders = "android_other_banner_providers";
    public static final String androidTakeoverCenterVertical = "android_takeover_center_vertical";
    public static final String androidTakeoverStartY = "android_takeover_start_y";
    public static final String lastForceDisplay = "last_force_display";
    public static final String adProvidersAndroid = "ad_providers_android";
    public static final String androidWsMixCountryBannerProviders = "android_ws_mix_country_banner_providers";
    public static final String bannerDisplayCount = "banner_display_count";
    public static final String bannerAdProvidersAndroid = "banner_ad_providers_android";
    public static final String wsCountryAdFrequency = "ws_country_ad_frequency";
    public static final String otherCountryAdFrequency = "other_country_ad_frequency";
    public static final String wsCountryForceDisplayMin = "ws_country_force_display_min";
    public static final String otherCountryForceDisplayMin = "other_country_force_display_min";
    public static final String bannerFetchSec = "banner_fetch_sec";
    public static final String fullscreenFetchSec = "fullscreen_fetch_sec";
    public static final String delayFrequency = "delay_frequency";
    public static final String delayFrequency2 = "delay_frequency2";
    public static final String delayFrequencyLast = "delay_frequency_last";

    public static final String previousOpponentDays = "previous_opponent_days";
    public static final String level1Key = "l1";
    public static final String level1LowKey = "l1_low";
    public static final String level2Key = "l2";
    public static final String level2LowKey = "l2_low";
    public static final String level3Key = "l3";
    public static final String level3LowKey = "l3_low";
    public static final String level4Key = "l4";
    public static final String level4LowKey = "l4_low";
    public static final String level5Key = "l5";
    public static final String level5LowKey = "l5_low";
    public static final String level6Key = "l6";
    public static final String level6LowKey = "l6_low";

    public static final String chatKey = "chat";
    public static final String chatCheck = "chat_check";

    public static final String hundredGamesKey = "hundredgames";
    public static final String pairStatistics = "pair_statistics";
    public static final String secondaryEmail = "secondary_email";
    public static final String nickname = "nickname";

    public static final String soundKey = "sound";
    public static final String selectSafeMode = "selectSafeMode";
    public static final String iLikeItReminder = "iLikeItReminder";
    public static final String refresh = "refresh";
    public static final String autoTransitionOnStartup = "auto_transition_on_startup";

    /**
     * These are string flags, not booleans. setChatConsent sends one of them, and stores chatCheck
     * as true only for trueValue.
     */
    public static final String trueValue = "1";
    public static final String falseValue = "0";
    public static final String eulaAccepted = "eula_accepted";

    public static final String latestConfigurationDownload = "latestConfigurationDownload";
    public static final String setAutoTransitionOnStartup = "set_auto_transition_on_startup";
    public static final String accountVerificationMin = "account_verification_min";
    public static final String lastAccountVerification = "last_account_verification";
    public static final String userEulaAcceptedStored = "user_eula_accepted_stored";
    public static final String locale = "locale";
    public static final String logout = "logout";
    public static final String latestNickChangeUtc = "latest_nick_change_utc";
    public static final String firstLaunchDate = "first_launch_date";
    /**
     * Held so onCreate can register the change listener; the later register and unregister calls
     * go through getPreferenceScreen().getSharedPreferences() instead.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Walks the preference tree depth first. Categories are expanded recursively, and each leaf
     * goes to refreshPreference, so both the summaries and the checkbox side effects run once per
     * leaf when the screen is built.
     */
    private void updateSummaries(Preference p) {

        if (p instanceof PreferenceCategory) {
            PreferenceCategory pCat = (PreferenceCategory) p;
            for (int i = 0; i < pCat.getPreferenceCount(); i++) {
                updateSummaries(pCat.getPreference(i));
            }
        } else {
            refreshPreference(p);
        }

    }

    /**
     * @param checkBox may be null
     */
    private void setChatConsent(final String consent, final CheckBoxPreference checkBox) {
        // Sends the consent for the stored email, which reads as an empty string when none is
        // stored. Only onFailure changes local state: it stores chatCheck as true when consent
        // equals trueValue and false otherwise, and sets the checkbox to match when one was
        // passed. onResponse leaves both unchanged.
        ServerRequests2.setChatEnabled(Preferences.this, PreferenceManager.getDefaultSharedPreferences(Preferences.this).getString(email, ""), consent, new
                ResponseListener() {
                    @Override
                    public void onResponse(final ServerException exception) {
                    }

                    @Override
                    public void onFailure(final String message) {
                        if (AppConstants.debugEnabled) {
                            System.out.println(message);
                        }
                        SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(Preferences.this).edit();

                        // Once chatCheck is true, later refreshes of the checked chat box skip the
                        // agreement dialog, because the dialog is shown only while chatCheck is
                        // false.
                        prefEdit.putBoolean(chatCheck, consent.equals(trueValue));
                        prefEdit.commit();
                        if (checkBox != null) {
                            checkBox.setChecked(consent.equals(trueValue));
                        }
                    }

                });
    }

    /**
     * Sets the summary for list and text preferences. Checkboxes return early, so their summary is
     * never overwritten. Any other type, and a null preference (instanceof is false for null),
     * falls to the final else and returns. A ListPreference shows the label of its selected entry,
     * not its stored value.
     */
    private void refreshPreference(final Preference p) {
        CharSequence summary;
        if (p instanceof ListPreference) {
            summary = ((ListPreference) p).getEntry();

        } else if (p instanceof EditTextPreference) {
            summary = ((EditTextPreference) p).getText();

        } else if (p instanceof CheckBoxPreference) {
            final CheckBoxPreference checkBox = (CheckBoxPreference) p;

            // Copies the admin checkbox into the separate premiumApp key, so after every refresh
            // premiumApp holds the checkbox's value. The commit is also reported back to this
            // class's listener under the premiumApp key.
            if (p.getKey().equals(adminPremium)) {

                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Preferences.this).edit();
                editor.putBoolean(premiumApp, checkBox.isChecked());
                editor.commit();
            }
            if (p.getKey().equals(adminDebug)) {
                // Changes the static debug flag for the running process. That flag gates the debug
                // logging in this class and in DateUtils.
                AppConstants.debugEnabled = checkBox.isChecked();
            }
            // Turning the box on while pushNotificationCheck is false sends the current token.
            // Turning it off while the flag is true sends "0". When the box and the flag already
            // agree, nothing is sent.
            if (p.getKey().equals(pushNotificationKey)) {
                if (checkBox.isChecked()) {
                    boolean checked = PreferenceManager.getDefaultSharedPreferences(Preferences.this).getBoolean(pushNotificationCheck,
                            false);
                    if (!checked) {

                        try {

                            // Sends the stored email and password with the Firebase token. Any
                            // exception thrown while starting the request is caught and only
                            // logged.
                            ServerRequests2.updateUser(Preferences.this, PreferenceManager.getDefaultSharedPreferences(
                                    getApplicationContext()).getString(email, ""),
                                    PreferenceManager.getDefaultSharedPreferences(
                                            getApplicationContext()).getString(password,
                                            ""), FirebaseInstanceId.getInstance().getToken(), new ResponseListener() {
                                        @Override
                                        public void onResponse(ServerException exception) {
                                            // nothing to do
                                        }

                                        @Override
                                        public void onFailure(String message) {
                                            if (AppConstants.debugEnabled) {
                                                Log.d(logTagName, "update regid on server");
                                            }
                                        }
                                    });
                        } catch (Exception ex) {
                            if (AppConstants.debugEnabled) {
                                Log.d(logTagName, ex.getLocalizedMessage());
                            }
                        }

                        // The flag and token are written as soon as the request is started,
                        // without waiting for its callbacks. The next refresh therefore does not
                        // resend, even if the server call failed.
                        SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(Preferences.this).edit();

                        prefEdit.putBoolean(pushNotificationCheck, true);
                        prefEdit.putString(registrationId, FirebaseInstanceId.getInstance().getToken());
                        prefEdit.commit();
                    }

                } else {
                    boolean checked = PreferenceManager.getDefaultSharedPreferences(Preferences.this).getBoolean(pushNotificationCheck,
                            false);
                    if (checked) {
                        try {

                            // Sends the literal "0" in place of a token.
                            ServerRequests2.updateUser(Preferences.this, PreferenceManager.getDefaultSharedPreferences(
                                    getApplicationContext()).getString(email, ""),
                                    PreferenceManager.getDefaultSharedPreferences(
                                            getApplicationContext()).getString(password,
                                            ""), "0", new ResponseListener() {
                                        @Override
                                        public void onResponse(final ServerException exception) {
                                            // nothing to do
                                        }

                                        @Override
                                        public void onFailure(final String message) {

                                            if (AppConstants.debugEnabled) {
                                                Log.d(logTagName, "clear regid on server");
                                            }

                                            // The Firebase instance ID is deleted only in this
                                            // failure callback. An IOException from the delete is
                                            // only logged, and only when debugging.
                                            try {
                                                FirebaseInstanceId.getInstance().deleteInstanceId();
                                            } catch (IOException e) {
                                                if (AppConstants.debugEnabled) {
                                                    Log.d(logTagName, e.getLocalizedMessage());
                                                }
                                            }
                                        }
                                    });
                        } catch (Exception ex) {
                            if (AppConstants.debugEnabled) {
                                Log.d(logTagName, ex.getLocalizedMessage());
                            }
                        }
                        // Cleared locally whatever the server outcome, in the same way as the
                        // enable branch.
                        SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(Preferences.this).edit();

                        prefEdit.putBoolean(pushNotificationCheck, false);
                        prefEdit.putString(registrationId, "0");
                        prefEdit.commit();
                    }
                }
            }
            if (p.getKey().equals(chatKey)) {
                if (checkBox.isChecked()) {
                    boolean checked = PreferenceManager.getDefaultSharedPreferences(Preferences.this).getBoolean(chatCheck, false);
                    if (!checked) {
                        // The dialog cannot be dismissed without choosing a button. Each button
                        // passes this same checkbox to setChatConsent, so a failure callback can
                        // update it.
                        new AlertDialog.Builder(Preferences.this).setTitle(R.string.sea_battle_world).setIcon(R.drawable.ic_launcher).setCancelable(
                                false).setMessage(R.string.chat_agreement).setPositiveButton(R.string.i_understand, new DialogInterface.OnClickListener() {

                                    public void onClick(final DialogInterface dialog, final int whichButton) {
                                        setChatConsent(trueValue, (CheckBoxPreference) p);
                                    }

                                }).setNegativeButton(R.string.disable_chat, new DialogInterface.OnClickListener() {

                                    public void onClick(final DialogInterface dialog, final int whichButton) {
                                        setChatConsent(falseValue, (CheckBoxPreference) p);

                                    }
                                }).show();
                    }

                } else {
                    // Unchecking sends falseValue with no checkbox, so onFailure updates only
                    // chatCheck.
                    setChatConsent(falseValue, null);
                }
            } else {
                // Other checkboxes are set to their own current state, so their value does not
                // change.
                checkBox.setChecked(checkBox.isChecked());
            }
            // check boxes keep their summary
            return;
        } else {
            return;
        }

        // Reached only for list and text types. A list with no matching selection or an unset text
        // gives a null summary.
        p.setSummary(summary);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored email picks the layout: the gc check is tested first, then the guest check,
        // and anything else gets the full layout.
        String user = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(email, "");

        if (AppUtils.isGcUser(user)) {
            addPreferencesFromResource(R.xml.gc_preference);
        } else if (AppUtils.isGuestEmail(user)) {
            addPreferencesFromResource(R.xml.guest_preference);
        } else {
            addPreferencesFromResource(R.xml.preference);
        }

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered before the initial pass below, so values that refreshPreference commits
        // during that pass are also reported back to onSharedPreferenceChanged.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // Initialize summaries
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
            // Runs refreshPreference on every leaf, so checkbox side effects also run when the
            // screen opens. For example, a checked push box with pushNotificationCheck false sends
            // the token to the server as soon as the screen is shown.
            updateSummaries(getPreferenceScreen().getPreference(i));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPause() {
        super.onPause();

        // While paused, changes are not reported, so a summary is not refreshed until its
        // preference changes again after onResume.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onResume() {
        super.onResume();

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
        // findPreference returns null for a key with no preference in the loaded layout.
        // refreshPreference then returns without doing anything.
        Preference p = findPreference(key);

        refreshPreference(p);
    }
}
