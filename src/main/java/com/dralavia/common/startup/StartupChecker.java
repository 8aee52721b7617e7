package com.dralavia.common.startup;

import android.app.Activity;

/**
 * Decides on the start-up promotion of the home screen. The promotion SDK offers exit promotions
 * only, so no start-up promotion is ever due.
 */
public class StartupChecker {

    public void init(Activity activity) {
    }

    public boolean shouldShow(Activity activity) {
        return false;
    }
}
