package com.cc.promote.data;

import android.content.Context;

/**
 * Stand-in for the promotion SDK's show times (ad service, not served here), kept in preferences.
 */
public final class PromoteTimes {
    static final String PREFS = "promote";

    public static long getLastShowTime(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("last_show_time", 0L);
    }
}
