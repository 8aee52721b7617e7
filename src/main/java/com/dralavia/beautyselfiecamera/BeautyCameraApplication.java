/*
 * Process startup keeps the Application in a static field, then installs the crash handler and
 * Crashlytics before any preference work, and sets up the promotion SDK last. First-run detection
 * decides whether the A/B test runs, and the test's callback logs an init or daily analytics event
 * and records the day it last reported.
 */
package com.dralavia.beautyselfiecamera;

import android.app.Application;

import com.cc.promote.PromoteSdk;
import com.cc.promote.data.PromoteTimes;
import com.crashlytics.android.Crashlytics;
import com.dralavia.abtest.AbTestManager;
import com.dralavia.abtest.AdCallback;
import com.dralavia.beautyselfiecamera.config.AppConfig;
import com.dralavia.beautyselfiecamera.config.PrefsHelper;
import com.dralavia.beautyselfiecamera.util.AppHolder;
import com.dralavia.common.StorageUtil;
import com.dralavia.common.analytics.Analytics;
import com.dralavia.common.analytics.AnalyticsFlags;
import com.dralavia.utils.CrashHandler;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BeautyCameraApplication extends Application {
    private static Application instance;

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppHolder.init(this);
        installExceptionHandler();
        initCrashlytics();
        initUserState();
        initPromote();
    }

    private void initPromote() {
        // A stored last-show time later than the current clock gives a duration of zero or less,
        // and the SDK is then not initialised; a last show at 5000 ms with the clock at 4000 ms
        // gives -1000.
        long duration = System.currentTimeMillis() - PromoteTimes.getLastShowTime(this);
        if (duration > 0) {
            PromoteSdk.init(this, "http://ad.promo.example/nbc",
                    StorageUtil.getStorageDir(this).getAbsolutePath());
        }
    }

    private void initUserState() {
        // The default true means the key reads true only on the very first start, which then
        // writes false so every later start reads false.
        AppConfig.firstRun = PrefsHelper.getBoolean(this, "NewUser", true);
        if (AppConfig.firstRun) {
            PrefsHelper.putBoolean(this, "NewUser", false);
            PrefsHelper.putBoolean(this, "ShowBlurBg", false);
            PrefsHelper.putBoolean(this, "NewDarkCorner", false);
            PrefsHelper.putBoolean(this, "camera_home_ab", true);
        }
        PrefsHelper.increaseStartCount(this);

        // Read back from preferences rather than from firstRun, so an install that got the flag on
        // its first start keeps running the test on every later start.
        if (PrefsHelper.getBoolean(this, "camera_home_ab", false)) {
            initAbTest();
        }
    }

    private void initAbTest() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        final String today = simpleDateFormat.format(calendar.getTime());

        // Read once before runTest and captured by the callback, so the comparison uses the day
        // stored before this start; today is formatted in the default time zone.
        final String abDate = AnalyticsFlags.getString(this, "ABDate", null);
        AbTestManager.getInstance(this).runTest("CameraAsHome", new AdCallback() {
            @Override
            public void onLoaded() {
                if (abDate == null) {
                    PrefsHelper.saveAbInit(BeautyCameraApplication.this, true);
                    Analytics.logEvent(BeautyCameraApplication.this,
                            "ABTest", "init", "CameraHome");
                } else if (!abDate.equals(today)) {
                    Analytics.logEvent(BeautyCameraApplication.this,
                            "ABTest", "daily", "CameraHome");
                }
                // Both callbacks store today, so a second start on the same day finds a matching
                // date and logs nothing; only onLoaded with no stored date calls saveAbInit.
                AnalyticsFlags.putString(BeautyCameraApplication.this, "ABDate", today);
            }

            @Override
            public void onFailed() {
                if (abDate == null) {
                    Analytics.logEvent(BeautyCameraApplication.this,
                            "ABTest", "init", "NormalHome");
                } else if (!abDate.equals(today)) {
                    Analytics.logEvent(BeautyCameraApplication.this,
                            "ABTest", "daily", "NormalHome");
                }
                AnalyticsFlags.putString(BeautyCameraApplication.this,
                        "ABDate", today);
            }
        });
    }

    private void initCrashlytics() {
        if (!Fabric.isInitialized()) {
            Fabric.with(this, new Crashlytics());
        }
    }

    private void installExceptionHandler() {
        // The type check leaves an already installed CrashHandler in place instead of setting a
        // second one.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }
    }
}
