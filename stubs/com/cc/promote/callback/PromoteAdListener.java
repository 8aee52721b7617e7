package com.cc.promote.callback;

import com.cc.promote.PromoteAdLoader.PromoteAd;

/**
 * Stand-in for the promotion SDK's ad listener (ad service, not served here).
 */
public interface PromoteAdListener {
    void onAdLoaded(PromoteAd ad);

    void onAdFailed(PromoteAd ad);
}
