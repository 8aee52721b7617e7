/*
 * Loads a batch of Facebook native ads for one placement, serving them from the cache when it
 * holds enough and requesting fresh ones otherwise, with results reported through the
 * AdLoadCallback given at construction. The pid field must be set before load is called. loadAsync
 * runs a FanLoadTask that looks the pid up off the main thread and reports through a
 * FanCacheCallback whether one was found. load then checks the pid, the requested count and a
 * per-day impression counter kept in preferences. It builds a FanCacheConfig from preference
 * values and either returns cached ads or starts a FanAdRequest.
 */
package com.talbenix.sdk.internal.fan;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.talbenix.sdk.TalbenixAdSDK;
import com.talbenix.sdk.TalbenixError;
import com.talbenix.sdk.internal.ads.AdHelper;
import com.talbenix.sdk.internal.util.AdRegistry;
import com.talbenix.sdk.internal.util.ExecutorHolder;
import com.talbenix.sdk.internal.fan.cache.AdLoadCallback;
import com.talbenix.sdk.internal.fan.cache.FanAdRequest;
import com.talbenix.sdk.internal.fan.cache.FanCachedAdQuery;
import com.facebook.ads.NativeAd;

import java.util.Calendar;
import java.util.List;

/**
 * FAN广告缓存类
 *
 */
public final class FanCacheLoader {

    /**
     * Key into AdRegistry.pids. FanLoadTask reads it directly to resolve the pid field.
     */
    final String placementId;
    //对应后台配置的FAN展示位
    String pid;

    private final int adCount;
    private final AdLoadCallback callback;

    public FanCacheLoader(String placementId, int adCount, AdLoadCallback callback) {
        this.placementId = placementId;
        this.adCount = adCount;
        this.callback = callback;
    }

    /**
     * Reads the show-time, cache-time and error-frequency settings from preferences, defaulting to
     * 30, 60 and 30 when they are absent. The config is keyed by pid, not by placementId.
     */
    private FanCacheConfig buildConfig() {
        Context applicationContext = TalbenixAdSDK.getInstance().getContext();
        FanCacheConfig config = new FanCacheConfig();
        config.setPlacementId(pid);

        int show_time_min = AdHelper.getPrefInt(applicationContext, "fan_show_time_min", 30);
        config.setShowTimeMin(show_time_min);

        int cache_time = AdHelper.getPrefInt(applicationContext, "fan_cache_time", 60);
        config.setCacheTime(cache_time);

        int error_freq = AdHelper.getPrefInt(applicationContext, "fan_error_freq", 30);
        config.setErrorFreq(error_freq);

        return config;
    }

    /**
     * 加载FAN广告，缓存足够时直接使用缓存
     */
    public final void load() {
        // A null or empty pid means loadAsync has not resolved one for this placement, so the
        // request ends as no fill.
        if (TextUtils.isEmpty(this.pid)) {
            callback.onError(TalbenixError.NO_FILL);
            return;
        }
        if(adCount <= 0){
            callback.onError(TalbenixError.NO_FILL);
            return;
        }

        final Context applicationContext = TalbenixAdSDK.getInstance().getContext();
        int fan_max_ads_daily = AdHelper.getPrefInt(applicationContext, "fan_max_ads_daily", 10);
        // The key is prefixed with the day of the year (for example "45_fan_total"), and
        // FanNativeAd.onLoggingImpression increments it. Because the comparison is strict, with
        // the default limit of 10 a count of exactly 10 still loads, and only 11 or more is
        // refused.
        int fan_total = AdHelper.getPrefInt(applicationContext, Calendar.getInstance().get(Calendar.DAY_OF_YEAR) + "_fan_total", 0);
        if (fan_total > fan_max_ads_daily) {
            Log.e("cache", "已超过当日FAN广告最大展示次数");
            callback.onError(TalbenixError.NO_FILL);
            return;
        }

        FanCachedAdQuery fanCachedAdQuery = new FanCachedAdQuery(this.pid, adCount, buildConfig());
        final List<NativeAd> ads = fanCachedAdQuery.query();
        // The cache is used only when it holds at least adCount ads. Otherwise the whole batch is
        // requested again through FanAdRequest, which reports to the same callback.
        if (ads != null && ads.size() >= adCount) {
            callback.onLoaded(AdHelper.fromFacebookAds(ads));
        } else {
            FanAdRequest fanAdRequest = new FanAdRequest(pid, adCount, buildConfig(), callback);
            fanAdRequest.load();
        }
    }

    public final void loadAsync(FanCacheCallback callback) {
        FanLoadTask loadTask = null;
        try {
            loadTask = new FanLoadTask(this, callback);
            // executeOnExecutor exists from API 11 on. Older versions fall back to the default
            // execute.
            if (Build.VERSION.SDK_INT >= 11) {
                loadTask.executeOnExecutor(ExecutorHolder.get());
            } else {
                loadTask.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the registry on each call, so it can differ from the pid field until FanLoadTask has
     * run.
     */
    public final String getPid() {
        return AdRegistry.pids.get(this.placementId);
    }
}
