package com.cc.promote.interstitial;

import com.cc.promote.InterstitialAd.InterstitialAdData;

/**
 * Stand-in for the promotion SDK's interstitial listener (ad service, not served here).
 */
public interface InterstitialAdListener {
    void onAdLoaded(InterstitialAdData data);

    void onAdClicked(InterstitialAdData data);

    void onAdClosed(InterstitialAdData data);

    void onAdFailed(InterstitialAdData data);
}
