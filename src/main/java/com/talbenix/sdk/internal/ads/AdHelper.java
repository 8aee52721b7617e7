/*
 * Each settings call goes through prefs, and a getter or saver tests its null result before
 * touching the private file talbenix_sdk. The converters map the ad library's NativeAd objects
 * onto the SDK's own AD, which keeps only the id and the advertised package.
 */
package com.talbenix.sdk.internal.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.ads.NativeAd;
import com.talbenix.sdk.AD;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's settings, in its own preferences file, and the conversion of Audience Network ads. The
 * settings calls accept a null context: reads give the default and writes do nothing.
 */
public final class AdHelper {

    private static SharedPreferences prefs(Context context) {
        return context == null ? null : context.getSharedPreferences("talbenix_sdk", Context.MODE_PRIVATE);
    }

    public static int getPrefInt(Context context, String key, int def) {
        SharedPreferences prefs = prefs(context);
        return prefs == null ? def : prefs.getInt(key, def);
    }

    public static void savePrefInt(Context context, String key, int value) {
        SharedPreferences prefs = prefs(context);
        if (prefs != null) {
            // apply writes the file asynchronously, but reads made right after this call already
            // see the new value.
            prefs.edit().putInt(key, value).apply();
        }
    }

    public static String getPrefString(Context context, String key, String def) {
        SharedPreferences prefs = prefs(context);
        return prefs == null ? def : prefs.getString(key, def);
    }

    public static void savePrefString(Context context, String key, String value) {
        SharedPreferences prefs = prefs(context);
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }
    }

    public static AD fromFacebookAd(NativeAd ad) {
        // The ad's id becomes tid; nothing else is kept besides its advertised package.
        return new AD(ad.getId(), ad.getAdPackageName());
    }

    /**
     * The output keeps the input's order, and an empty input list gives an empty result.
     */
    public static List<AD> fromFacebookAds(List<NativeAd> ads) {
        List<AD> result = new ArrayList<>();
        for (NativeAd ad : ads) {
            result.add(fromFacebookAd(ad));
        }
        return result;
    }
}
