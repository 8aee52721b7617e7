package com.dralavia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dralavia.beautyselfiecamera.R;

/**
 * Tells the user that a screen could not be built, without its layout; OK closes the screen.
 */
public class ErrorScreen {
    private final Activity activity;

    public ErrorScreen(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.error_text)
                .setCancelable(false)
                .setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }
}
