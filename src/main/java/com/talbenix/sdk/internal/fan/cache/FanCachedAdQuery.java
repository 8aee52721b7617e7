package com.talbenix.sdk.internal.fan.cache;

import com.facebook.ads.NativeAd;
import com.talbenix.sdk.internal.fan.FanCacheConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The cached ads of a placement that may be shown now: loaded within the cache time and not shown
 * within the minimum show time, at most adCount of them. Expired ads leave the cache.
 */
public class FanCachedAdQuery {
    private static final long MINUTE = 60 * 1000L;
    private final int adCount;
    private final FanCacheConfig config;

    public FanCachedAdQuery(String pid, int adCount, FanCacheConfig config) {
        this.adCount = adCount;
        this.config = config;
    }

    public List<NativeAd> query() {
        FanAdStore store = FanAdStore.forConfig(config);
        long now = System.currentTimeMillis();
        List<NativeAd> ads = new ArrayList<>();
        synchronized (FanAdStore.class) {
            for (Iterator<FanAdStore.Entry> it = store.entries.iterator(); it.hasNext(); ) {
                FanAdStore.Entry entry = it.next();
                if (now - entry.loadTime >= config.getCacheTime() * MINUTE) {
                    it.remove();
                    entry.ad.destroy();
                } else if (ads.size() < adCount
                        && (entry.lastShown == 0 || now - entry.lastShown >= config.getShowTimeMin() * MINUTE)) {
                    ads.add(entry.ad);
                }
            }
        }
        return ads;
    }
}
