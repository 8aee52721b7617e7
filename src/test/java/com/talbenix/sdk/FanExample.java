/*
 * Drives the SDK the way a caller would. It stores a placement setting and resolves it with
 * loadAsync, and the callback then asks load() for two ads. Each loaded ad is registered on a
 * fresh View with a listener that prints its clicks and impressions. Nothing is asserted: the test
 * only prints, idling the main looper long enough for the posted callbacks to run.
 */
package com.talbenix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.talbenix.sdk.internal.ads.AdHelper;
import com.talbenix.sdk.internal.fan.FanCacheCallback;
import com.talbenix.sdk.internal.fan.FanCacheLoader;
import com.talbenix.sdk.internal.fan.FanNativeAd;
import com.talbenix.sdk.internal.fan.cache.AdLoadCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * The README's example of a caller of the ad SDK: mvn -q test -Dtest=FanExample prints the ads it
 * loads and the impressions stored when their views are shown.
 */
@RunWith(RobolectricTestRunner.class)
public class FanExample {
    @Test
    public void run() throws InterruptedException {
        final Context context = RuntimeEnvironment.getApplication();
        TalbenixAdSDK.init(context);
        // The placement settings, as the SDK's server gives them ("placement_server" unset here).
        AdHelper.savePrefString(context, "fan_pid", "{\"result_page\":\"1234567890_42\"}");

        final FanCacheLoader loader = new FanCacheLoader("result_page", 2, new AdLoadCallback() {
            @Override
            public void onLoaded(List<AD> ads) {
                // One FanNativeAd serves every ad loaded for the placement, so a single listener
                // hears about all of them.
                FanNativeAd nativeAd = new FanNativeAd(new SoftReference<>(context), "result_page");
                nativeAd.setAdListener(new TalbenixAdListener() {   // clicks and impressions are stored
                    public void onClick(AD ad, String placementId) {
                        System.out.println("click stored for " + ad.getTid());
                    }

                    public void onShowed(AD ad, String placementId) {
                        System.out.println("impression stored for " + ad.getTid());
                    }
                });
                for (AD ad : ads) {
                    System.out.println("loaded ad " + ad.getTid());
                    nativeAd.registerView(ad, new View(context));
                }
            }

            @Override
            public void onError(TalbenixError error) {
                System.out.println("no ad: " + error);
            }
        });
        loader.loadAsync(new FanCacheCallback() {
            @Override
            public void onResult(boolean success) {
                System.out.println("placement result_page -> " + loader.getPid());
                // load() runs whether or not the pid was resolved; without a pid it reports
                // NO_FILL, which onError prints.
                loader.load();
            }
        });
        // 100 rounds of 20 ms give about 2 s for the posted load, impression and print callbacks
        // to run.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
