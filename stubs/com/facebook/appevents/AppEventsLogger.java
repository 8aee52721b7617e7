package com.facebook.appevents;

import android.content.Context;

/**
 * Stand-in for Facebook's app-events logger (analytics service): it only records whether the app
 * was last activated or deactivated.
 */
public final class AppEventsLogger {
    private static boolean active;

    public static synchronized void activateApp(Context context) {
        active = true;
    }

    public static synchronized void deactivateApp(Context context) {
        active = false;
    }
}
