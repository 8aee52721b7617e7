package com.facebook.ads;

/**
 * Stand-in for Audience Network's ad listener (ad service, not served here).
 */
public interface AdListener {
    void onAdLoaded(Ad ad);

    void onError(Ad ad, AdError adError);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
