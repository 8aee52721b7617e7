package com.dralavia.common.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Analytics facade. No analytics service is bundled, so events are written to the log.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    public static void logEvent(Context context, String category, String action, String label) {
        Log.i(TAG, "event " + category + "/" + action + "/" + label);
    }

    public static void logEventValue(Context context, String category, String action, String label, long value) {
        Log.i(TAG, "event " + category + "/" + action + "/" + label + "=" + value);
    }

    public static void countEvent(Context context, String name) {
        Log.i(TAG, "count " + name);
    }

    /**
     * A step of a user flow, such as "Flow"/"ResultPage".
     */
    public static void logFlowEvent(Context context, String category, String step, String label) {
        logEvent(context, category, step, label);
    }

    /**
     * A screen comes to the front (onStart).
     */
    public static void startScreen(Context context, String screen) {
        Log.i(TAG, "screen " + screen);
    }

    /**
     * A page is shown (created).
     */
    public static void logPageView(Context context, String page) {
        Log.i(TAG, "page " + page);
    }
}
