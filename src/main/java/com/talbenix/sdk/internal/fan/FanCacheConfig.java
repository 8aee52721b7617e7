package com.talbenix.sdk.internal.fan;

import com.talbenix.sdk.internal.util.AdRegistry;

/**
 * How ads of one placement are cached; the times are in minutes.
 */
public class FanCacheConfig {
    private String placementId;
    private int showTimeMin;
    private int cacheTime;
    private int errorFreq;

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    /** The least time before a cached ad is shown again. */
    public int getShowTimeMin() {
        return showTimeMin;
    }

    public void setShowTimeMin(int showTimeMin) {
        this.showTimeMin = showTimeMin;
    }

    /** How long a loaded ad may be kept. */
    public int getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(int cacheTime) {
        this.cacheTime = cacheTime;
    }

    /** The least time between a failed request and the next one. */
    public int getErrorFreq() {
        return errorFreq;
    }

    public void setErrorFreq(int errorFreq) {
        this.errorFreq = errorFreq;
    }

    /**
     * The name of the placement's ads in the store: its Audience Network placement id, whether the
     * config was built from that id or from the app's placement id it stands for.
     */
    public String getKey() {
        String pid = AdRegistry.pids.get(placementId);
        return "fan_" + (pid != null ? pid : placementId);
    }
}
