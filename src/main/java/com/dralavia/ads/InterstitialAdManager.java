/*
 * Process-wide singleton holding at most one interstitial ad. setActivity has to come before
 * preload, because loading needs an activity. showInterstitial shows a ready ad and records
 * whether a replacement should be loaded afterwards. When the ad closes or fails it is destroyed
 * and cleared so a later preload can start a new one, and on close a replacement loads only if the
 * last show asked for it.
 */
package com.dralavia.ads;

import android.app.Activity;
import android.util.Log;

import com.cc.promote.InterstitialAd;
import com.cc.promote.InterstitialAd.InterstitialAdData;
import com.cc.promote.interstitial.InterstitialAdListener;

public class InterstitialAdManager {
    private static final String TAG = InterstitialAdManager.class.getSimpleName();
    private InterstitialAd interstitialAd;
    private Activity activity;
    private boolean pendingShow;

    public static InterstitialAdManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private InterstitialAdManager() {
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void preload() {
        loadInterstitial("0545261e06534ac8b2e39e69b2c1b2e7");
    }

    public boolean hasActivity() {
        return activity != null;
    }

    private void loadInterstitial(String s) {
        // With no activity, or while an ad is already held, this does nothing, so repeated preload
        // calls do not start parallel loads.
        if (activity != null && interstitialAd == null) {
            Log.e(TAG, "load interstitial ads");
            interstitialAd = new InterstitialAd();
            interstitialAd.load(activity, s, new InterstitialAdListener() {
                @Override
                public void onAdLoaded(InterstitialAdData interstitialAdData) {

                }

                @Override
                public void onAdClicked(InterstitialAdData interstitialAdData) {

                }

                @Override
                public void onAdClosed(InterstitialAdData interstitialAdData) {
                    interstitialAd.destroy();
                    interstitialAd = null;
                    // The flag set by the last showInterstitial call decides the reload, and it is
                    // cleared once the new load has been started.
                    if (pendingShow) {
                        loadInterstitial("0545261e06534ac8b2e39e69b2c1b2e7");
                        pendingShow = false;
                    }
                }

                @Override
                public void onAdFailed(InterstitialAdData interstitialAdData) {
                    interstitialAd.destroy();
                    interstitialAd = null;
                }
            });
        }
    }

    public boolean showInterstitial(boolean pendingShow) {
        if (interstitialAd != null && interstitialAd.isReady()) {
            Log.e(TAG, "show Interstitial ads");
            interstitialAd.show(activity);
            // Stored after show so that onAdClosed can decide whether to load the next ad.
            this.pendingShow = pendingShow;
            return true;
        }
        return false;
    }

    /**
     * 延迟初始化
     */
    private static final class InstanceHolder {
        /**
         * The holder class initialises, and so builds the instance, only on the first getInstance
         * call.
         */
        private static final InterstitialAdManager INSTANCE = new InterstitialAdManager();
    }
}
