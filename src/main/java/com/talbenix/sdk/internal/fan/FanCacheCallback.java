package com.talbenix.sdk.internal.fan;

/**
 * Fan cache result callback
 *
 */
public interface FanCacheCallback {
    /**
     * Receives true when the placement has an entry in AdRegistry.pids after loading.
     */
    void onResult(boolean success);
}
