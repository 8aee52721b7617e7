package com.cc.promote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cc.promote.interstitial.InterstitialAdListener;

/**
 * Stand-in for the promotion SDK's interstitial (ad service, not served here). A load is ready at
 * once; show() shows a plain dialog with the word "Ad", and closing it reports onAdClosed.
 */
public class InterstitialAd {
    private final InterstitialAdData data = new InterstitialAdData();
    private InterstitialAdListener listener;
    private boolean ready;

    public void load(Activity activity, String unitId, InterstitialAdListener listener) {
        this.listener = listener;
        ready = true;
        listener.onAdLoaded(data);
    }

    public boolean isReady() {
        return ready;
    }

    public void show(Activity activity) {
        ready = false;
        new AlertDialog.Builder(activity)
                .setMessage("Ad")
                .setPositiveButton("Close", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onAdClosed(data);
                        }
                    }
                })
                .show();
    }

    public void destroy() {
        listener = null;
        ready = false;
    }

    public static class InterstitialAdData {
    }
}
