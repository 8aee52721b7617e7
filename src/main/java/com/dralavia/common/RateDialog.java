/*
 * show builds an alert with a later button and a rate-now button and hands it to the PageTracker.
 * The PageTracker shows the alert and dismisses it when the screen pauses; the later button only
 * closes it.
 */
package com.dralavia.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dralavia.beautyselfiecamera.R;
import com.dralavia.beautyselfiecamera.config.PrefsHelper;
import com.dralavia.utils.PageTracker;

/**
 * Asks the user to rate the app; rating opens the store page and is remembered.
 */
public class RateDialog {
    private final Activity activity;
    private final PageTracker pageTracker;

    public RateDialog(Activity activity, PageTracker pageTracker) {
        this.activity = activity;
        this.pageTracker = pageTracker;
    }

    public void show() {
        pageTracker.addDialog(new AlertDialog.Builder(activity)
                .setMessage(R.string.rate_message)
                .setNegativeButton(R.string.rate_later, null)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This is saved before the store is launched, so the user counts as having
                        // rated even when no app can open the store link.
                        PrefsHelper.setRated(activity);
                        // A missing store app makes startActivity throw; the exception is caught
                        // here, so the tap only closes the dialog.
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .create());
    }
}
