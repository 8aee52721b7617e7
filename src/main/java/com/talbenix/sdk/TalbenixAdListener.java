/*
 * Called when an ad is shown or clicked, together with the placement it came from.
 */
package com.talbenix.sdk;

public interface TalbenixAdListener {
    void onClick(AD ad, String placementId);

    void onShowed(AD ad, String placementId);
}
