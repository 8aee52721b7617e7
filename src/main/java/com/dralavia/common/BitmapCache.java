package com.dralavia.common;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Thumbnails by key, the least recently used dropped past an eighth of the memory the app may use.
 */
public class BitmapCache {
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }
}
