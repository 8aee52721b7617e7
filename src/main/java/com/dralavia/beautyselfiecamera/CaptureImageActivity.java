/*
 * Handles a capture request from another app: it logs the request, remembers any
 * MediaStore.EXTRA_OUTPUT URI, and opens the camera, or the entry screen when CameraGate reports
 * no camera. It stays open beneath them and publishes itself through the static instance field. A
 * later activity writes the picture through openOutput and then calls answer, which sets the
 * result and finishes both. Without an output URI, openOutput has to run before answer, because
 * only it builds the result intent.
 */
package com.dralavia.beautyselfiecamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.dralavia.beautyselfiecamera.camera.CameraActivity;
import com.dralavia.beautyselfiecamera.camera.CameraGate;
import com.dralavia.beautyselfiecamera.util.BitmapUtil;
import com.dralavia.beautyselfiecamera.util.MediaUtil;
import com.dralavia.utils.DeviceChecker;
import com.dralavia.common.analytics.Analytics;
import com.dralavia.common.analytics.AnalyticsFlags;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class CaptureImageActivity extends Activity {
    public static CaptureImageActivity instance;
    private Uri outputUri;
    private Intent currentIntent;

    /**
     * True only when a capture activity is recorded, is not finishing, and shares the given
     * activity's task id; a null activity gives false.
     */
    public static boolean isSameTask(Activity activity) {
        return instance != null && !instance.isFinishing() && activity != null &&
                activity.getTaskId() == instance.getTaskId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DeviceChecker.isGlSupported(this)) {
            handleCapture();
        } else {
            showGlError();
        }
    }

    private void handleCapture() {
        // Set only after the OpenGL check passes, so this activity never becomes the shared
        // instance on a device without support.
        instance = this;

        Analytics.logEvent(this, "CaptureFromThirdApp", "", "");
        Analytics.logPageView(this, "CaptureFromThirdApp");
        Analytics.logFlowEvent(this, "Flow",
                "CaptureFromThirdApp", "");

        AnalyticsFlags.setFlag(this, EntryActivity.class.getName(), true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Stays null when the caller gave no extras or no EXTRA_OUTPUT, which sends openOutput
            // and answer down their file path.
            outputUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
        }
        Intent intent;
        if (CameraGate.isCameraAvailable()) {
            intent = new Intent(this, CameraActivity.class);
        } else {
            intent = new Intent(this, EntryActivity.class);
        }
        // This activity is not finished here, so it remains to deliver the result later.
        startActivity(intent);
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
        // A failure to show the dialog is only printed, leaving the activity open with no button
        // to finish it.
        try {
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Uri getOutputUri() {
        return outputUri;
    }

    /**
     * Where an editor writes the picture: the caller's output URI if one was given. Otherwise the
     * file at imagePath, and a 200-px thumbnail is put in an "inline-data" intent under "data".
     */
    public OutputStream openOutput(String imagePath, Bitmap bitmap) throws FileNotFoundException {
        Uri uri = getOutputUri();
        if (uri != null) {
            return getContentResolver().openOutputStream(uri);
        }
        Bitmap thumbnail = BitmapUtil.scale(bitmap, 200);
        // Replaced on every call without an output URI, so answer returns the thumbnail from the
        // most recent call.
        this.currentIntent = new Intent("inline-data");
        this.currentIntent.putExtra("data", thumbnail);
        return new FileOutputStream(new File(imagePath));
    }

    /**
     * After the editor saved: the caller gets RESULT_OK and both activities finish. With an
     * output URI the intent is not needed, because the data already went to that URI.
     */
    public void answer(Activity editor, String imagePath) {
        Uri uri = getOutputUri();
        if (uri != null) {
            MediaUtil.scanFile(editor, uri);
            setResult(RESULT_OK);
        } else {
            MediaUtil.scanFile(editor, imagePath);
            // currentIntent is still null if openOutput never ran without a URI, and the result
            // then carries no data.
            setResult(RESULT_OK, this.currentIntent);
        }
        // The caller's result is set before either finish; this activity closes first, then the
        // editor passed in.
        finish();
        editor.finish();
    }
}
