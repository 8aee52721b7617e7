package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK core (analytics service, not served here): it only records that
 * it was initialised.
 */
public final class FacebookSdk {
    private static boolean initialized;

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void sdkInitialize(Context context) {
        initialized = true;
    }
}
