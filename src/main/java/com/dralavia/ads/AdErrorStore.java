/*
 * Records an ad loading failure in the private "Global" shared preferences. It stores the flag
 * value 1 and the current time in milliseconds.
 */
package com.dralavia.ads;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 存储ad加载的错误信息
 */
public class AdErrorStore {
    private static int errorCode = -1;

    public static SharedPreferences getGlobalPrefs(Context context) {
        return context.getSharedPreferences(
                "Global",
                Context.MODE_PRIVATE
        );
    }

    public static void recordAdError(Context context) {
        SharedPreferences sp = getGlobalPrefs(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("ad_error_code", 1);
        editor.putLong("ad_error_time", System.currentTimeMillis());
        // commit writes synchronously, so both values are stored by the time this method returns.
        editor.commit();
    }
}
