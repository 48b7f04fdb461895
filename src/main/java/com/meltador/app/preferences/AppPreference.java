/*
 * Holds the app's settings and session values as key-value pairs in one private SharedPreferences
 * file, through static getters and setters that each take a Context and look the file up by name
 * on every call. Each getter returns a fixed default when its key was never written, so callers
 * need no first-run setup. Each setter writes one key, or both bounds for the age range, and saves
 * with apply, which changes the in-memory values at once and writes to disk in the background.
 */
package com.meltador.app.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings and session values, kept in one SharedPreferences file. Latitude and
 * longitude are kept as strings, as the location gives them.
 */
public class AppPreference {

    /**
     * The file name; changing it starts from an empty file, so every getter falls back to its
     * default.
     */
    private static final String PREF_NAME = "MeltaDorPreference";

    /**
     * Each key names one stored value; renaming a key loses what was saved under the old name.
     */
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_GCM_REG_ID = "gcm_reg_id";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_TC_AGREED = "tc_agreed";
    private static final String KEY_BADGE_COUNT = "badge_count";
    private static final String KEY_SHOW_ME_FLAG = "show_me_flag";
    private static final String KEY_LIMIT_SEARCH = "limit_search";
    private static final String KEY_AGE_MIN = "show_me_age_min";
    private static final String KEY_AGE_MAX = "show_me_age_max";
    private static final String KEY_FILTER_CHANGED = "filter_changed";

    /** Show-me flag: 0 women, 1 men, 2 both. */
    public static final int DEFAULT_SHOW_ME_FLAG = 2;
    /** Search distance in miles. */
    public static final int DEFAULT_LIMIT_SEARCH = 50;
    /** The age bar's bounds; ages outside them are not offered. */
    public static final int AGE_MIN = 18;
    public static final int AGE_MAX = 60;

    /**
     * No instance is kept here; the framework returns the same object for the same name within the
     * process, so a value set through one call is seen by the next get.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getUserId(Context context) {
        // An empty string means no user is saved; RestClientUtils still sends it as uID when a
        // request asks for auth.
        return getPreferences(context).getString(KEY_USER_ID, "");
    }

    public static void setUserId(Context context, String userId) {
        getPreferences(context).edit().putString(KEY_USER_ID, userId).apply();
    }

    public static String getGCMRegId(Context context) {
        return getPreferences(context).getString(KEY_GCM_REG_ID, "");
    }

    public static void setGCMRegId(Context context, String regId) {
        getPreferences(context).edit().putString(KEY_GCM_REG_ID, regId).apply();
    }

    public static String getLatitude(Context context) {
        // Defaults to the string "0", so a device that never got a fix reads as latitude 0.
        return getPreferences(context).getString(KEY_LATITUDE, "0");
    }

    public static void setLatitude(Context context, String latitude) {
        getPreferences(context).edit().putString(KEY_LATITUDE, latitude).apply();
    }

    public static String getLongitude(Context context) {
        return getPreferences(context).getString(KEY_LONGITUDE, "0");
    }

    public static void setLongitude(Context context, String longitude) {
        getPreferences(context).edit().putString(KEY_LONGITUDE, longitude).apply();
    }

    public static boolean getTCAgreed(Context context) {
        return getPreferences(context).getBoolean(KEY_TC_AGREED, false);
    }

    public static void setTCAgreed(Context context, boolean agreed) {
        getPreferences(context).edit().putBoolean(KEY_TC_AGREED, agreed).apply();
    }

    public static int getBadgeCount(Context context) {
        return getPreferences(context).getInt(KEY_BADGE_COUNT, 0);
    }

    public static void setBadgeCount(Context context, int count) {
        getPreferences(context).edit().putInt(KEY_BADGE_COUNT, count).apply();
    }

    public static int getShowMeFlag(Context context) {
        return getPreferences(context).getInt(KEY_SHOW_ME_FLAG, DEFAULT_SHOW_ME_FLAG);
    }

    public static void setShowMeFlag(Context context, int flag) {
        getPreferences(context).edit().putInt(KEY_SHOW_ME_FLAG, flag).apply();
    }

    public static int getLimitSearch(Context context) {
        return getPreferences(context).getInt(KEY_LIMIT_SEARCH, DEFAULT_LIMIT_SEARCH);
    }

    public static void setLimitSearch(Context context, int miles) {
        getPreferences(context).edit().putInt(KEY_LIMIT_SEARCH, miles).apply();
    }

    public static int getShowMeAgeMin(Context context) {
        // With nothing saved, the range is the whole bar, 18 to 60.
        return getPreferences(context).getInt(KEY_AGE_MIN, AGE_MIN);
    }

    public static int getShowMeAgeMax(Context context) {
        return getPreferences(context).getInt(KEY_AGE_MAX, AGE_MAX);
    }

    public static void setShowMeAgeMaxMin(Context context, int min, int max) {
        // Both bounds go into one edit, so a reader never sees a new minimum with an old maximum;
        // min and max are stored as given, in whatever order.
        getPreferences(context).edit().putInt(KEY_AGE_MIN, min).putInt(KEY_AGE_MAX, max).apply();
    }

    public static boolean isFilterChanged(Context context) {
        // False until set; DiscoverTest shows the Discover tab reloading only when it is true, and
        // clearing it afterwards.
        return getPreferences(context).getBoolean(KEY_FILTER_CHANGED, false);
    }

    public static void setFilterChanged(Context context, boolean changed) {
        getPreferences(context).edit().putBoolean(KEY_FILTER_CHANGED, changed).apply();
    }
}
