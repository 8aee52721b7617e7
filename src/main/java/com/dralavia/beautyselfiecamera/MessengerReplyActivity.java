/*
 * Serves as the landing screen when the app is opened from a Messenger reply. onCreate stores the
 * instance in the static field, logs analytics, sets an entry flag and launches EntryActivity.
 * isSameTask lets other activities check whether they run in the same task as a live,
 * non-finishing instance.
 */
package com.dralavia.beautyselfiecamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dralavia.common.analytics.Analytics;
import com.dralavia.common.analytics.AnalyticsFlags;

/**
 * 从Messenger回复中打开app
 */
public class MessengerReplyActivity extends Activity {
    /**
     * Holds the most recently created instance until it is destroyed, so isSameTask compares
     * against the last Messenger entry.
     */
    public static MessengerReplyActivity currentActivity;

    public static boolean isSameTask(Activity activity) {
        return (currentActivity != null) && !(currentActivity.isFinishing()) && (activity != null) && (activity.getTaskId() == currentActivity.getTaskId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        Analytics.logEvent(this, "FromMessenger", "", "");
        Analytics.logPageView(this, "FromMessenger");
        Analytics.logFlowEvent(this, "Flow", "FromMessenger", "");

        AnalyticsFlags.setFlag(this, EntryActivity.class.getName(), true);
        Intent it = new Intent(this, EntryActivity.class);
        startActivity(it);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check means a newer instance that was created before this one is destroyed
        // keeps its reference.
        if (currentActivity == this) {
            currentActivity = null;
        }
    }
}
