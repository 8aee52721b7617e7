/*
 * Works with cached Facebook native ads for one placement. It finds them in FanAdStore by ad id or
 * package name, binds them to views, and listens for their clicks and impressions. The config is
 * built once in the constructor from preferences, and each lookup uses
 * FanAdStore.forConfig(config) with config.getKey(). Registering a view makes this object the ad's
 * listener, so the click and impression callbacks arrive only for ads registered here. Each
 * callback records the event in the store and forwards it to the TalbenixAdListener if one is set.
 * Impressions also increment the daily counter that FanCacheLoader.load checks.
 */
package com.talbenix.sdk.internal.fan;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.talbenix.sdk.AD;
import com.talbenix.sdk.TalbenixAdListener;
import com.talbenix.sdk.internal.ads.AdHelper;
import com.talbenix.sdk.internal.util.AdRegistry;
import com.talbenix.sdk.internal.fan.cache.FanAdStore;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.lang.ref.SoftReference;
import java.util.Calendar;
import java.util.List;

/**
 * Fan native ad.
 *
 */
public final class FanNativeAd implements AdListener {

    /**
     * Held softly, so get() can return null once the context is reclaimed, and that null is what
     * AdHelper receives.
     */
    private final SoftReference<Context> contextRef;
    private final FanCacheConfig config;
    private final String placementId;
    private TalbenixAdListener adListener;

    public FanNativeAd(SoftReference<Context> contextRef, String placementId) {
        this.contextRef = contextRef;
        this.placementId = placementId;
        this.config = this.buildConfig();
    }

    /**
     * Fan 广告选择器
     *  先根据tid判断，其次根据package名称判断
     * @param context
     * @param tid
     * @param packageName
     * @param isPicOrAudio
     * @return
     */
    public final AdChoicesView getAdChoicesView(final Context context, final String tid, final String packageName, final boolean isPicOrAudio) {
        // The loop never breaks, so the last matching ad in the list decides the result. For ads A
        // (matching packageName) then B (matching tid), the view is built for B with isPicOrAudio.
        AdChoicesView adChoicesView = null;

        FanAdStore fanAdStore = FanAdStore.forConfig(this.config);
        final List<NativeAd> nativeAds = fanAdStore.getAds(config.getKey());
        Log.d(getClass().getName(), "getAdChoicesView----------------:::::" + (null == nativeAds ? "" : nativeAds.size() + ""));
        if (nativeAds != null && !nativeAds.isEmpty()) {
            for (NativeAd nativeAd : nativeAds) {
                // 根据tid pkg
                if(!TextUtils.isEmpty(nativeAd.getId()) && nativeAd.getId().equals(tid)){
                    adChoicesView = new AdChoicesView(context, nativeAd, isPicOrAudio);
                }else if(!TextUtils.isEmpty(nativeAd.getAdPackageName()) && nativeAd.getAdPackageName().equals(packageName)){
                    adChoicesView = new AdChoicesView(context, nativeAd);
                }
            }
        }

        Log.d(getClass().getName(), "getAdChoicesView----------------" + adChoicesView);
        return adChoicesView;
    }

    /**
     *
     * 根据 AD model 获取 NativeAd 信息
     * @param item model
     * @return 匹配的NativeAd，没有则返回null
     */
    public final NativeAd findAdByTid(AD item){
        // Returns the first ad whose id equals the item's tid. Unlike getAdChoicesView, there is
        // no fallback match on package name.
        FanAdStore fanAdStore = FanAdStore.forConfig(this.config);
        final List<NativeAd> nativeAds = fanAdStore.getAds(config.getKey());
        Log.d(getClass().getName(), "getAdChoicesView----------------:::::" + (null == nativeAds ? "" : nativeAds.size() + ""));
        if (nativeAds != null && !nativeAds.isEmpty()) {
            for (NativeAd nativeAd : nativeAds) {
                // 根据tid
                if(!TextUtils.isEmpty(nativeAd.getId()) && nativeAd.getId().equals(item.getTid())){
                    return nativeAd;
                }
            }
        }

        Log.d(getClass().getName(), "setvideoView----------------" + item.getPackage_name());
        return null;
    }

    /**
     *
     *  registerViewForInteraction
     * @param item AD
     * @param videoview View
     */
    public final void registerView(final AD item,final View videoview){
        final String tid = item.getTid();

        // Returns silently when the tid is empty or the view is null.
        if (!TextUtils.isEmpty(tid) && null != videoview) {
            FanAdStore fanAdStore = FanAdStore.forConfig(this.config);
            final List<NativeAd> nativeAds = fanAdStore.getAds(config.getKey());
            // Every ad with a matching id is unregistered first, which releases any earlier view
            // before the new one is bound.
            for (NativeAd nativeAd : nativeAds) {
                // 根据tid
                if(tid.equals(nativeAd.getId())){
                    nativeAd.unregisterView();
                    nativeAd.registerViewForInteraction(videoview);
                    nativeAd.setAdListener(this);
                }
            }
        }
    }

    /**
     *
     *  实现registerViewForInteraction
     * @param item AD
     * @param videoviewviews views
     */
    public final void registerViewList(final AD item, final List<View> videoviewviews){

        // Nothing is registered for an empty view list, a null item or an item without a tid.
        if(null == videoviewviews || videoviewviews.isEmpty() || item == null || TextUtils.isEmpty(item.getTid())){
            return;
        }

        final String tid = item.getTid();
        FanAdStore fanAdStore = FanAdStore.forConfig(this.config);
        final List<NativeAd> nativeAds = fanAdStore.getAds(config.getKey());
        for (NativeAd nativeAd : nativeAds) {
            // 根据tid
            if(tid.equals(nativeAd.getId())){
                nativeAd.unregisterView();
                try{
                    // The first view serves as the ad view, and the whole list becomes clickable.
                    nativeAd.registerViewForInteraction(videoviewviews.get(0), videoviewviews);
                }catch(Exception e){
                    e.printStackTrace();
                }
                // The listener is attached even when registration threw.
                nativeAd.setAdListener(this);
            }
        }
    }

    /**
     * 缓存构造对象
     *
     * @return 缓存对象
     */
    private FanCacheConfig buildConfig() {
        // Uses the same preference keys and defaults as FanCacheLoader.buildConfig, but keys the
        // config by placementId.
        FanCacheConfig config = new FanCacheConfig();
        config.setPlacementId(this.placementId);

        int show_time_min = AdHelper.getPrefInt(this.contextRef.get(), "fan_show_time_min", 30);
        config.setShowTimeMin(show_time_min);

        int cache_time = AdHelper.getPrefInt(this.contextRef.get(), "fan_cache_time", 60);
        config.setCacheTime(cache_time);

        int error_freq = AdHelper.getPrefInt(this.contextRef.get(), "fan_error_freq", 30);
        config.setErrorFreq(error_freq);

        return config;
    }

    /**
     * Load and error events are ignored, and only clicks and impressions are acted on.
     */
    @Override
    public final void onAdLoaded(Ad ad) {
    }

    @Override
    public final void onError(Ad ad, AdError adError) {
    }

    @Override
    public final void onAdClicked(Ad ad) {
        // 会记录点击
        FanAdStore fanAdStore = FanAdStore.forConfig(this.config);
        // The click is stored before the listener is told, so the store is updated even when no
        // listener is set.
        fanAdStore.recordClick(this.placementId, ad);
        if (adListener != null) {
            adListener.onClick(AdHelper.fromFacebookAd((NativeAd) ad), this.placementId);
        }
    }

    @Override
    public final void onLoggingImpression(Ad ad) {
        Log.e("FanNativeAd","Fan registerViewForInteraction show:--------"+ "pkg="+ AdRegistry.packageName + "--------id="+ ((NativeAd) ad).getId()+":::::"+((NativeAd) ad).getAdPackageName());
        // 会记录展示
        FanAdStore fanAdStore = FanAdStore.forConfig(this.config);
        fanAdStore.recordImpression(this.placementId, (NativeAd) ad);
        if (null != adListener) {
            adListener.onShowed(AdHelper.fromFacebookAd((NativeAd) ad), placementId);
        }

        // The counter is read, incremented and written back under a day-of-year key. For example,
        // on day 45 a stored 3 becomes 4.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        int fan_total = AdHelper.getPrefInt(this.contextRef.get(), day + "_fan_total", 0);
        int new_fan_total = fan_total + 1;
        AdHelper.savePrefInt(this.contextRef.get(), day + "_fan_total", new_fan_total);
    }

    /**
     * Set ad listener
     *
     * @param adListener Ad listener
     */
    public final void setAdListener(TalbenixAdListener adListener) {
        // May be null. Both callbacks check for that before forwarding.
        this.adListener = adListener;
    }
}
