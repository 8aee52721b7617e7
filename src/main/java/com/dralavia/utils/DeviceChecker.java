/*
 * Tells whether the device reports OpenGL ES 2.0 or later.
 */
package com.dralavia.utils;

import android.app.ActivityManager;
import android.content.Context;

public final class DeviceChecker {

    /**
     * True when the device supports OpenGL ES 2.0.
     */
    public static boolean isGlSupported(Context context) {
        // The upper 16 bits hold the major version and the lower 16 bits the minor, so 0x20000
        // means 2.0.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }
}
