/*
 * These methods give the screen size in pixels and convert dp to pixels from the resources'
 * current display metrics.
 */
package com.dralavia.common;

import android.content.Context;

public final class DisplayUtil {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The result is rounded to the nearest pixel: 15dp at density 1.5 gives 22.5, which becomes
     * 23.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
