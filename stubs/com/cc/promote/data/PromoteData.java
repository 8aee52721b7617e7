package com.cc.promote.data;

import android.content.Context;

/**
 * Stand-in for the promotion SDK's stored data (ad service, not served here): the time the exit
 * dialog last showed, in preferences, and the app it promotes, one placeholder.
 */
public final class PromoteData {
    private static final String KEY_EXIT_TIME = "exit_dialog_time";

    public static long getLastExitDialogTime(Context context) {
        return context.getSharedPreferences(PromoteTimes.PREFS, Context.MODE_PRIVATE).getLong(KEY_EXIT_TIME, 0L);
    }

    public static void saveExitDialogTime(Context context) {
        context.getSharedPreferences(PromoteTimes.PREFS, Context.MODE_PRIVATE).edit()
                .putLong(KEY_EXIT_TIME, System.currentTimeMillis()).apply();
    }

    public static String getExitPromote(Context context) {
        return "Promoted app";
    }
}
