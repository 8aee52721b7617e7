package com.dralavia.beautyselfiecamera;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.facebook.FacebookSdk;
import com.dralavia.ads.AdManager;
import com.dralavia.common.CrashReporter;
import com.dralavia.utils.ErrorScreen;
import com.dralavia.utils.PageTracker;

/**
 * Lifecycle calls to the page tracker and the ad manager are skipped once layout inflation has
 * failed.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected boolean contentFailed;
    protected AdManager adManager;
    protected PageTracker pageTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashReporter.init(this);
        pageTracker = new PageTracker();
        adManager = new AdManager(this);
        // Runs after the page tracker and the ad manager exist, so overrides may use them and may
        // call setContentView, which can set contentFailed.
        initContent();
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(this);
        }
    }

    public void initContent() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!contentFailed) {
            adManager.scheduleCheck();
            pageTracker.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!contentFailed) {
            pageTracker.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!contentFailed) {
            adManager.removeAd();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        try {
            super.setContentView(layoutResID);
        } catch (Exception e) {
            e.printStackTrace();
            contentFailed = true;
            new ErrorScreen(this).show();
        }
    }

    public void showDialog(Dialog dialog) {
        pageTracker.addDialog(dialog);
    }
}
