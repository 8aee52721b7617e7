package com.talbenix.sdk;

import android.content.Context;

import com.talbenix.sdk.internal.util.AdRegistry;

/**
 * Entry point of the ad SDK: init(Context) must run before any ad is loaded.
 */
public final class TalbenixAdSDK {
    private static final TalbenixAdSDK INSTANCE = new TalbenixAdSDK();
    private Context context;

    public static TalbenixAdSDK getInstance() {
        return INSTANCE;
    }

    public static void init(Context context) {
        INSTANCE.context = context.getApplicationContext();
        AdRegistry.packageName = context.getPackageName();
    }

    public Context getContext() {
        return context;
    }
}
