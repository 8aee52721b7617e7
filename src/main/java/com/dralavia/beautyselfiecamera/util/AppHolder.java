/*
 * Keeps the application context in a static singleton so code without a Context can reach it; init
 * must run first.
 */
package com.dralavia.beautyselfiecamera.util;

import android.content.Context;

/**
 * Holds the application context, set once at start-up.
 */
public final class AppHolder {
    private static final AppHolder INSTANCE = new AppHolder();
    private Context context;

    public static void init(Context context) {
        // Stores the application context rather than the given one, so an activity passed in is
        // not retained.
        INSTANCE.context = context.getApplicationContext();
    }

    public static AppHolder getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        // Null until init has been called.
        return context;
    }
}
