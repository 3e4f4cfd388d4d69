/*
 * Reads and writes the app's persisted settings and account data through static calls, each
 * opening the same private SharedPreferences file by name. Each write commits a single-key edit
 * with apply. Getters supply their own defaults, so an unset key reads as null, 0, "", false or
 * the listed fallback rather than failing. Sign-out data is removed through clearAccountData, and
 * a separate file holds the course settings that resetUserSettings wipes. The class keeps no state
 * of its own; every call goes back to the Context.
 */
package com.norvotix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import app.helpers.AppSettings;

/**
 * The app's stored values, all in one SharedPreferences file. A value set under one name and read
 * under another (setUserDisplayName and getDisplayName, setUserEmail and getEmail) shares one key.
 */
public abstract class AppPreferences {

    /**
     * Looked up by name on each call; Android keeps one instance per file name in a process, so
     * every helper here sees the same values.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public static String getReferStatus(Context context) {
        return prefs(context).getString("refer_status", null);
    }

    public static void setReferStatus(Context context, String status) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after already sees the new value.
        prefs(context).edit().putString("refer_status", status).apply();
    }

    public static int getReferralReward(Context context) {
        return prefs(context).getInt("referral_reward", 0);
    }

    public static void addReferralReward(Context context, int reward) {
        // Adds to the stored total rather than replacing it: a stored 10 plus a reward of 5 leaves
        // 15, and a first call on an unset key starts from 0.
        prefs(context).edit().putInt("referral_reward", getReferralReward(context) + reward).apply();
    }

    public static void setReferralRewardTotal(Context context, int total) {
        prefs(context).edit().putInt("referral_reward_total", total).apply();
    }

    public static int getGuestPassInvited(Context context) {
        return prefs(context).getInt("guest_pass_invited", 0);
    }

    public static void setGuestPassInvited(Context context, int invited) {
        prefs(context).edit().putInt("guest_pass_invited", invited).apply();
    }

    public static String getTrackedReferrerUserId(Context context) {
        return prefs(context).getString("tracked_referrer_user_id", null);
    }

    public static void setTrackedReferrerUserId(Context context, String userId) {
        prefs(context).edit().putString("tracked_referrer_user_id", userId).apply();
    }

    public static void setAdClickInstall(Context context, boolean adClick) {
        prefs(context).edit().putBoolean("ad_click_install", adClick).apply();
    }

    /**
     * The caller chooses the default here, unlike the fixed defaults of the named getters.
     */
    public static int getIntPreference(Context context, int defaultValue, String key) {
        return prefs(context).getInt(key, defaultValue);
    }

    /**
     * A per-language, per-type value such as the "sr" speech rate; 1 when nothing is stored.
     */
    public static float getFloatPreference(Context context, int languageId, int type, String key) {
        // The stored key joins the three parts with underscores, so key "sr", language 16 and type
        // 2 reads "sr_16_2".
        return prefs(context).getFloat(key + "_" + languageId + "_" + type, 1.f);
    }

    public static String getDisplayName(Context context) {
        // Returns an empty string, not null, when unset, so callers can use the value without a
        // null check.
        return prefs(context).getString("user_display_name", "");
    }

    public static void setUserDisplayName(Context context, String name) {
        prefs(context).edit().putString("user_display_name", name).apply();
    }

    public static String getEmail(Context context) {
        return prefs(context).getString("user_email", "");
    }

    public static void setUserEmail(Context context, String email) {
        prefs(context).edit().putString("user_email", email).apply();
    }

    public static String getUserName(Context context) {
        // Empty when unset; AppUtils.onUserNameMissing fills it from the stored email.
        return prefs(context).getString("user_name", "");
    }

    public static void setUserName(Context context, String userName) {
        prefs(context).edit().putString("user_name", userName).apply();
    }

    /**
     * The provider code of the last sign-in, 1 to 7 as AuthActivity records them; 0 when signed out.
     */
    public static int getSignInProvider(Context context) {
        return prefs(context).getInt("sign_in_provider", 0);
    }

    public static void setSignInProvider(Context context, int provider) {
        prefs(context).edit().putInt("sign_in_provider", provider).apply();
    }

    public static String getUserId(Context context) {
        // Unlike most string getters here, this returns null when no sign-in has stored an id, and
        // AppUtils.isValidUserId rejects that null.
        return prefs(context).getString("user_id", null);
    }

    public static void setUserId(Context context, String userId) {
        prefs(context).edit().putString("user_id", userId).apply();
    }

    /**
     * The name is stored without its extension and read back as the database file name, so the
     * default reads "languages_user_data.db".
     */
    public static String getUserDatabaseName(Context context) {
        return prefs(context).getString("user_database_name", "languages_user_data") + ".db";
    }

    public static void setUserDatabaseName(Context context, String name) {
        prefs(context).edit().putString("user_database_name", name).apply();
    }

    public static void setDefaultDatabase(Context context, boolean isDefault) {
        prefs(context).edit().putBoolean("default_database", isDefault).apply();
    }

    /**
     * AppUtils.prepareUserSession writes state 1 when a signed-in session is set up.
     */
    public static void setAccountState(Context context, int state) {
        prefs(context).edit().putInt("account_state", state).apply();
    }

    /**
     * Drops what belongs to the signed-out account. The registered-user key stays, since the next
     * sign-in compares against it.
     */
    public static void clearAccountData(Context context) {
        // All removals go into one edit and are applied together.
        prefs(context).edit()
                .remove("user_name")
                .remove("refer_status")
                .remove("referral_reward")
                .remove("referral_reward_total")
                .remove("guest_pass_invited")
                .remove("profile_synced")
                .apply();
    }

    /**
     * Returns the course settings of settings.UserSettings to their defaults.
     */
    public static void resetUserSettings(Context context) {
        // Clears a different file from the one prefs opens, so nothing stored through the other
        // helpers here is touched.
        context.getSharedPreferences("user_settings", Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static void setProfileSynced(Context context, boolean synced) {
        prefs(context).edit().putBoolean("profile_synced", synced).apply();
    }

    public static void setUserPhotoUrl(Context context, String url) {
        prefs(context).edit().putString("user_photo_url", url).apply();
    }

    public static String getRegisteredUserKey(Context context) {
        return prefs(context).getString("registered_user_key", "");
    }

    public static void setRegisteredUserKey(Context context, String key) {
        prefs(context).edit().putString("registered_user_key", key).apply();
    }

    public static void setUserCreationTime(Context context, String userId, long time) {
        // Keyed per user id, so the creation times of several accounts can be stored side by side.
        prefs(context).edit().putLong("user_creation_time_" + userId, time).apply();
    }

    public static int getFlowers(Context context) {
        return prefs(context).getInt("flowers", 0);
    }

    public static int getNativeLanguageId(Context context) {
        // Defaults to 16, the same default as the app language below.
        return prefs(context).getInt("native_language_id", 16);
    }

    public static int getAppLanguageId(Context context) {
        return prefs(context).getInt("app_language_id", 16);
    }

    public static int getSelectedLanguageId(Context context) {
        return prefs(context).getInt("selected_language_id", 0);
    }

    /**
     * True once the person has made their own consent choices, which applyConsentSettings applies.
     */
    public static boolean isConsentManaged(Context context) {
        return prefs(context).getBoolean("consent_managed", false);
    }

    public static boolean isConsentGranted(Context context, String consentType) {
        // The key is "consent_" plus the type name, so applyConsentSettings reads
        // "consent_AD_STORAGE" for that consent type; an unset type reads as not granted.
        return prefs(context).getBoolean("consent_" + consentType, false);
    }

    public static boolean isAnalyticsDisabled(Context context) {
        return prefs(context).getBoolean("analytics_disabled", false);
    }

    public static AppSettings getAppSettings(Context context) {
        // Reads three ints in a fixed order into AppSettings; unset values give 1, 1 and 0.
        return new AppSettings(prefs(context).getInt("ad_personalization", 1),
                prefs(context).getInt("article_mode", 1), prefs(context).getInt("learn_just_speak", 0));
    }

    public static boolean isGuestPassEnabled(Context context) {
        // Guest passes default to enabled, with a limit of 3, until other values are stored.
        return prefs(context).getBoolean("guest_pass_enabled", true);
    }

    public static int getGuestPassLimit(Context context) {
        return prefs(context).getInt("guest_pass_limit", 3);
    }
}
