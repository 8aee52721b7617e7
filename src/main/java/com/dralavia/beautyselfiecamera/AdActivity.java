/*
 * Checks OpenGL support through DeviceChecker before anything else. When it is supported, this
 * activity registers with the interstitial ad manager and starts a preload. A normal launch then
 * forwards to EntryActivity and finishes, while a launch through restart() only preloads and
 * finishes. New intents to a running instance go through the same routing. Without support, an
 * alert is shown and its button closes the activity. The instance is also kept in a static field
 * of AppConfig.
 */
package com.dralavia.beautyselfiecamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.dralavia.ads.InterstitialAdManager;
import com.dralavia.beautyselfiecamera.config.AppConfig;
import com.dralavia.common.analytics.AnalyticsFlags;
import com.dralavia.utils.DeviceChecker;

public class AdActivity extends Activity {
    private static final String EXTRA_RESTART = "restart";

    /**
     * Builds the component from the application context, and the restart extra makes route() stop
     * after the ad preload instead of opening the entry screen.
     */
    public static void restart(Context context) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_RESTART, true);
        intent.setComponent(new ComponentName(context.getApplicationContext(), AdActivity.class));
        context.startActivity(intent);
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.adActivity = this;
        runWarmUpTask();

        route();
    }

    private void route() {
        if (DeviceChecker.isGlSupported(this)) {
            InterstitialAdManager.getInstance().setActivity(this);
            InterstitialAdManager.getInstance().preload();
            // The null check covers a missing launch intent. This class never calls setIntent, so
            // a call coming from onNewIntent still reads the intent that created the activity.
            if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_RESTART, false)) {
                finish();
            } else {
                launchEntry();
            }
        } else {
            showGlError();
        }
    }

    private void launchEntry() {
        AnalyticsFlags.setFlag(this, EntryActivity.class.getName(), true);
        startActivity(new Intent(this, EntryActivity.class));
        // Finishing here keeps this screen out of the back stack behind EntryActivity.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        route();
    }

    // Runs an empty background task once; failures are ignored.
    private void runWarmUpTask() {
        try {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }
            }.execute();
        } catch (Exception ignore) {
        }
    }

    private void showGlError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_title);
        builder.setMessage(R.string.no_opengl20);
        builder.setPositiveButton(R.string.submit,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.create().show();
    }
}
