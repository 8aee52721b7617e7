/*
 * Booleans and strings are read from and written to the private preferences file analytics_flags,
 * and a key never written returns the given default.
 */
package com.dralavia.common.analytics;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent flags and values for analytics, such as the one-shot flow markers keyed by class
 * name.
 */
public final class AnalyticsFlags {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("analytics_flags", Context.MODE_PRIVATE);
    }

    public static boolean getFlag(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static void setFlag(Context context, String key, boolean value) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // read right after this call already sees the new value.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
