package com.dralavia.beautyselfiecamera.adconfig.model;

/**
 * When the interstitial is due: on the result page numbered startOffset, then on every interval-th
 * page after it.
 */
public class AdFrequencyConfig {
    private final int startOffset;
    private final int interval;

    public AdFrequencyConfig(int startOffset, int interval) {
        this.startOffset = startOffset;
        this.interval = Math.max(1, interval);
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getInterval() {
        return interval;
    }
}
