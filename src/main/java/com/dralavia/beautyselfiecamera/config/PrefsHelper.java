/*
 * Reads and writes the app's settings in the SharedPreferences file named after the package,
 * opened private. Generic getters and setters take a key and a default. Named helpers wrap fixed
 * keys for the camera-as-home test, the result-page and interstitial counts, the start and save
 * counts, rating, the saved-before flag and the background mode. Writes go through apply, so a
 * read in the same process sees a new value at once while the disk write happens later.
 */
package com.dralavia.beautyselfiecamera.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, all in one preferences file named after the package.
 */
public final class PrefsHelper {
    private static final String KEY_CAMERA_HOME = "CameraHome";
    private static final String KEY_AD_COUNTER = "AdCounter";
    private static final String KEY_INTERSTITIAL_COUNT = "InterstitialCount";
    private static final String KEY_INTERSTITIAL_TIME = "InterstitialTime";
    private static final String KEY_START_COUNT = "StartCount";
    private static final String KEY_RATED = "Rated";
    private static final String KEY_SAVED_BEFORE = "SavedBefore";
    private static final String KEY_SAVE_COUNT = "SaveCount";
    private static final String KEY_BACKGROUND_MODE = "BackgroundMode";

    public static SharedPreferences getPrefs(Context context) {
        // Android returns the same SharedPreferences instance for a given name within a process,
        // so repeated calls here are cheap.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return getPrefs(context).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply queues the disk write and reports no result, so the caller never blocks on it.
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int def) {
        return getPrefs(context).getInt(key, def);
    }

    public static void saveInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    /**
     * A missing key counts from 0, so the first call stores 1. The read and the write are separate
     * steps, so two threads calling together can lose a count.
     */
    private static int increase(Context context, String key) {
        int value = getInt(context, key, 0) + 1;
        saveInt(context, key, value);
        return value;
    }

    /**
     * Stores the arm of the "CameraAsHome" test: true makes the camera the home screen.
     */
    public static void saveAbInit(Context context, boolean cameraHome) {
        putBoolean(context, KEY_CAMERA_HOME, cameraHome);
    }

    public static boolean isCameraHome(Context context) {
        // False unless the test arm was stored, so the camera is not the home screen by default.
        return getBoolean(context, KEY_CAMERA_HOME, false);
    }

    /**
     * Counts the result pages shown; the interstitial is due on some of them.
     */
    public static void increaseAdCounter(Context context) {
        increase(context, KEY_AD_COUNTER);
    }

    public static int getAdCounter(Context context) {
        // 0 until the first increase.
        return getInt(context, KEY_AD_COUNTER, 0);
    }

    public static void markInterstitialShown(Context context) {
        increase(context, KEY_INTERSTITIAL_COUNT);
    }

    public static void setLastInterstitialTime(Context context, long time) {
        // Stored as a long under its own key; this class has no getter for it.
        getPrefs(context).edit().putLong(KEY_INTERSTITIAL_TIME, time).apply();
    }

    public static void increaseStartCount(Context context) {
        increase(context, KEY_START_COUNT);
    }

    public static int getStartCount(Context context) {
        return getInt(context, KEY_START_COUNT, 0);
    }

    public static boolean hasRated(Context context) {
        return getBoolean(context, KEY_RATED, false);
    }

    public static void setRated(Context context) {
        // Only ever set to true here; nothing in this class clears it.
        putBoolean(context, KEY_RATED, true);
    }

    public static boolean hasSavedBefore(Context context) {
        return getBoolean(context, KEY_SAVED_BEFORE, false);
    }

    public static void markSavedBefore(Context context) {
        putBoolean(context, KEY_SAVED_BEFORE, true);
    }

    public static void increaseSaveCount(Context context) {
        increase(context, KEY_SAVE_COUNT);
    }

    /** The sticker editor's last background: 0 the original, 1 blur. */
    public static void setBackgroundMode(Context context, int mode) {
        // The mode is stored as given, with no range check.
        saveInt(context, KEY_BACKGROUND_MODE, mode);
    }
}
