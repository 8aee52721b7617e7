/*
 * Fills the activity's view with id ad with a promoted banner, driven by a handler. scheduleCheck
 * finds that container and posts message 0 after 100 ms. The handler then calls checkAd, which
 * skips loading when the container still holds an ad and asks PromoteAdLoader to fill it
 * otherwise. removeAd cancels a pending check and empties the container, while hideAd and showAd
 * only toggle its visibility, so all three do nothing to the views before a container has been
 * found.
 */
package com.dralavia.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.cc.promote.PromoteAdLoader;
import com.cc.promote.PromoteAdLoader.PromoteAd;
import com.cc.promote.callback.PromoteAdListener;
import com.cc.promote.utils.DisplayUtils;
import com.dralavia.beautyselfiecamera.R;
import com.dralavia.common.analytics.Analytics;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class AdManager {
    /**
     * The handler reaches the manager only through a weak reference, so a queued check does not
     * keep the manager alive.
     */
    private final AdHandler handler = new AdHandler(this);

    private Activity activity;
    private PromoteAdLoader promoteLoader;
    private ViewGroup adContainer;

    public AdManager(Activity activity) {
        this.activity = activity;
        promoteLoader = new PromoteAdLoader();
    }

    private ViewGroup findAdContainer() {
        // Read again on each call so the cached field follows the current layout; a null lookup
        // clears it.
        adContainer = (ViewGroup) activity.findViewById(R.id.ad);
        return adContainer;
    }

    /**
     * remove ad views and cancel checking
     */
    public void removeAd() {
        handler.removeMessages(0);
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
    }

    /**
     * hide ads
     */
    public void hideAd() {
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
    }

    public void showAd() {
        if (adContainer != null) {
            adContainer.setVisibility(View.VISIBLE);
        }
    }

    /*
     * schedule check
     */
    public void scheduleCheck() {
        // check ad
        ViewGroup container = findAdContainer();
        if (container != null) {
            // Posted only when the layout has an ad view; message 0 is also what removeAd cancels.
            handler.sendEmptyMessageDelayed(0, 100);
        }
    }

    public void checkAd() {
        // A reload is skipped only when the cached container has children and is still the view
        // the activity returns; that lookup also refreshes the cache.
        if (adContainer != null
                && adContainer != null
                && adContainer.getChildCount() > 0
                && adContainer == findAdContainer()) {
            return;
        }

        Log.e("checkAd", "checkAd");
        Map<String, Object> reqParams = new HashMap<>();
        // 50 dp converted to pixels for this screen's density.
        reqParams.put("adHeight", DisplayUtils.dpToPx(activity, 50));
        reqParams.put("LayoutId", com.cc.promote.R.layout.native_ad);

        reqParams.put("adChoicePosition", 3);

        reqParams.put("adMopubId", "0769c3971fd94aa992366c0672ef2702");

        promoteLoader.load(activity, "0769c3971fd94aa992366c0672ef2702",
                reqParams, findAdContainer(), new PromoteAdListener() {
                    @Override
                    public void onAdLoaded(PromoteAd ad) {
                        // isShown is false while the container or any ancestor is hidden, so a
                        // loaded ad makes a container hidden by hideAd visible again.
                        if (adContainer != null && !adContainer.isShown()) {
                            adContainer.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAdFailed(PromoteAd ad) {
                    }
                });
    }

    private static class AdHandler extends Handler {
        WeakReference<AdManager> managerRef;

        public AdHandler(AdManager manager) {
            this.managerRef = new WeakReference<AdManager>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AdManager manager = managerRef.get();
            if (manager == null) {
                // The manager was already collected when the delayed check ran, so the event is
                // logged and nothing loads.
                Analytics.logEvent(null, "Error", "LoadAd", "ManagerDestroyed");
                return;
            }
            manager.checkAd();
        }
    }
}
