package com.talbenix.sdk.internal.fan.cache;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.talbenix.sdk.TalbenixAdSDK;
import com.talbenix.sdk.TalbenixError;
import com.talbenix.sdk.internal.ads.AdHelper;
import com.talbenix.sdk.internal.fan.FanCacheConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests adCount Audience Network ads for a placement and keeps them in the store. Once all have
 * answered it reports the ads loaded, or NO_FILL when none loaded; after a failed request the
 * placement asks again only when the error time (errorFreq minutes) has passed.
 */
public class FanAdRequest implements AdListener {
    private final String pid;
    private final int adCount;
    private final FanCacheConfig config;
    private final AdLoadCallback callback;
    private final List<NativeAd> loaded = new ArrayList<>();
    private int answered;

    public FanAdRequest(String pid, int adCount, FanCacheConfig config, AdLoadCallback callback) {
        this.pid = pid;
        this.adCount = adCount;
        this.config = config;
        this.callback = callback;
    }

    public void load() {
        FanAdStore store = FanAdStore.forConfig(config);
        if (System.currentTimeMillis() - store.lastErrorTime < config.getErrorFreq() * 60 * 1000L) {
            callback.onError(TalbenixError.NO_FILL);
            return;
        }
        for (int i = 0; i < adCount; i++) {
            NativeAd ad = new NativeAd(TalbenixAdSDK.getInstance().getContext(), pid);
            ad.setAdListener(this);
            ad.loadAd();
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        FanAdStore.forConfig(config).put((NativeAd) ad);
        loaded.add((NativeAd) ad);
        answered();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        ad.destroy();
        answered();
    }

    private void answered() {
        if (++answered < adCount) {
            return;
        }
        if (loaded.isEmpty()) {
            FanAdStore.forConfig(config).lastErrorTime = System.currentTimeMillis();
            callback.onError(TalbenixError.NO_FILL);
        } else {
            callback.onLoaded(AdHelper.fromFacebookAds(loaded));
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }
}
