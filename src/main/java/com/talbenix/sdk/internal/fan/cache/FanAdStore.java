/*
 * Keeps loaded native ads in memory, one store per config key in a static map, and wraps each ad
 * in an entry with its load time, click and impression counts and last show time. forConfig
 * returns the shared store for a key and creates it on first use. put appends, so entries stay in
 * load order. recordClick and recordImpression update the entry that holds that very ad object.
 * Every method here locks the class object, the same lock FanCachedAdQuery holds while it walks
 * and prunes entries.
 */
package com.talbenix.sdk.internal.fan.cache;

import com.facebook.ads.Ad;
import com.facebook.ads.NativeAd;
import com.talbenix.sdk.internal.fan.FanCacheConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loaded Audience Network ads, kept in memory per placement key with the time each was loaded, its
 * clicks and impressions, and the time the placement's last request failed.
 */
public final class FanAdStore {
    /**
     * Maps config key to store; the map is a plain HashMap, so every read and write here happens
     * under the class lock.
     */
    private static final Map<String, FanAdStore> STORES = new HashMap<>();
    /**
     * Entries are appended as ads load, so index 0 is the oldest; FanCachedAdQuery removes and
     * destroys expired ones while holding the class lock.
     */
    final List<Entry> entries = new ArrayList<>();
    long lastErrorTime;

    /**
     * The lookup and the put sit in one locked block, so two threads asking for the same new key
     * get one store, not two.
     */
    public static FanAdStore forConfig(FanCacheConfig config) {
        synchronized (FanAdStore.class) {
            FanAdStore store = STORES.get(config.getKey());
            if (store == null) {
                store = new FanAdStore();
                STORES.put(config.getKey(), store);
            }
            return store;
        }
    }

    /**
     * The ads kept under the key, oldest first; empty when there are none.
     */
    public List<NativeAd> getAds(String key) {
        // Reads the store registered under the given key, not this instance, and copies the ads
        // into a fresh list so the caller can iterate after the lock is released.
        List<NativeAd> ads = new ArrayList<>();
        synchronized (FanAdStore.class) {
            FanAdStore store = STORES.get(key);
            if (store != null) {
                for (Entry entry : store.entries) {
                    ads.add(entry.ad);
                }
            }
        }
        return ads;
    }

    void put(NativeAd ad) {
        synchronized (FanAdStore.class) {
            entries.add(new Entry(ad, System.currentTimeMillis()));
        }
    }

    public void recordClick(String placementId, Ad ad) {
        synchronized (FanAdStore.class) {
            // The placement id is not used; an ad this store does not hold is ignored.
            Entry entry = find(ad);
            if (entry != null) {
                entry.clicks++;
            }
        }
    }

    public void recordImpression(String placementId, NativeAd ad) {
        synchronized (FanAdStore.class) {
            Entry entry = find(ad);
            if (entry != null) {
                entry.impressions++;
                // lastShown stays 0 until the first impression, and FanCachedAdQuery treats 0 as
                // never shown.
                entry.lastShown = System.currentTimeMillis();
            }
        }
    }

    private Entry find(Ad ad) {
        for (Entry entry : entries) {
            // Compares references, so an ad only matches the entry created for that same object.
            if (entry.ad == ad) {
                return entry;
            }
        }
        return null;
    }

    static final class Entry {
        final NativeAd ad;
        /**
         * Epoch milliseconds from System.currentTimeMillis, which the cache-time check subtracts
         * from the current time.
         */
        final long loadTime;
        int clicks;
        int impressions;
        long lastShown;

        Entry(NativeAd ad, long loadTime) {
            this.ad = ad;
            this.loadTime = loadTime;
        }
    }
}
