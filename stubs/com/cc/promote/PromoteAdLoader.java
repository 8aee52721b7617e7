package com.cc.promote;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cc.promote.callback.PromoteAdListener;

import java.util.Map;

/**
 * Stand-in for the promotion SDK's banner loader (ad service, not served here). A load inflates
 * the layout given as "LayoutId", a plain placeholder ad, into the container and reports it loaded.
 */
public class PromoteAdLoader {

    public void load(Activity activity, String unitId, Map<String, Object> params, ViewGroup container,
                     PromoteAdListener listener) {
        PromoteAd ad = new PromoteAd();
        if (container == null || !params.containsKey("LayoutId")) {
            listener.onAdFailed(ad);
            return;
        }
        container.removeAllViews();
        LayoutInflater.from(activity).inflate((Integer) params.get("LayoutId"), container, true);
        listener.onAdLoaded(ad);
    }

    public static class PromoteAd {
    }
}
