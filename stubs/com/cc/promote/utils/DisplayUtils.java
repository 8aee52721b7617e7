package com.cc.promote.utils;

import android.content.Context;

/**
 * Stand-in for the promotion SDK's display helper (ad service, not served here).
 */
public final class DisplayUtils {
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
