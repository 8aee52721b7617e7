package com.cc.promote;

import android.content.Context;

/**
 * Stand-in for the promotion SDK's entry point (ad service, not served here). It only records its
 * set-up; it never contacts the server it is given.
 */
public final class PromoteSdk {
    private static String storageDir;

    public static synchronized void init(Context context, String serverUrl, String storageDirPath) {
        storageDir = storageDirPath;
    }
}
