package com.dralavia.beautyselfiecamera.util;

import android.os.Build;

public final class FeatureFlags {
    /** The camera's skin smoothing; off, its button is hidden and smoothing stays off. */
    public static boolean smoothEnabled = true;

    /**
     * True on Android 6.0 and later, where apps such as Instagram hold storage access by a runtime
     * permission that the user may not have granted.
     */
    public static boolean isEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
