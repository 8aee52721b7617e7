/*
 * Hosts the camera preview fragment and sends the chosen photo to BeautyCameraActivity, whether it
 * was just taken or picked from the album. onCreate adds the fragment only when the container
 * holds none yet. Key presses go to the fragment first. The album result and showPhotoPreview both
 * end in openEditor, which starts the editor and finishes this screen.
 */
package com.dralavia.beautyselfiecamera.camera;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.dralavia.beautyselfiecamera.BaseActivity;
import com.dralavia.beautyselfiecamera.BeautyCameraActivity;
import com.dralavia.beautyselfiecamera.R;
import com.dralavia.beautyselfiecamera.fragments.CameraPreviewFragment;
import com.dralavia.common.analytics.Analytics;
import com.dralavia.common.analytics.AnalyticsFlags;

/**
 * The app's camera screen: hosts CameraPreviewFragment and takes its photo, or one from the album,
 * on to the beautify editor.
 */
public class CameraActivity extends BaseActivity {
    private static final int ALBUM_REQUEST = 1;
    private CameraPreviewFragment previewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // When the base activity reports that the content failed, no fragment is set up and
        // previewFragment stays null, which onKeyDown checks for.
        if (contentFailed) {
            return;
        }
        // After recreation the fragment manager has already restored the fragment, so reusing it
        // avoids stacking a second preview.
        previewFragment = (CameraPreviewFragment) getSupportFragmentManager().findFragmentById(R.id.camera_container);
        if (previewFragment == null) {
            previewFragment = new CameraPreviewFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.camera_container, previewFragment).commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment gets the first chance at each key, and only keys it declines reach the
        // default handling.
        if (previewFragment != null && previewFragment.handleKey(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, ALBUM_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without a Uri are ignored, leaving the camera screen open.
        if (requestCode == ALBUM_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            openEditor(data.getData());
        }
    }

    /**
     * The photo just taken goes on to the beautify editor.
     */
    public void showPhotoPreview(Uri photoUri) {
        // The flow event is logged once, then the flag is cleared so later photos skip it.
        if (AnalyticsFlags.getFlag(this, "PhotoPreview", false)) {
            AnalyticsFlags.setFlag(this, "PhotoPreview", false);
            Analytics.logFlowEvent(this, "Flow", "PhotoPreview", "");
        }
        openEditor(photoUri);
    }

    private void openEditor(Uri uri) {
        // A flag keyed by the editor's class name is set before the editor starts.
        AnalyticsFlags.setFlag(this, BeautyCameraActivity.class.getName(), true);
        Intent intent = new Intent(this, BeautyCameraActivity.class);
        intent.putExtra("uri", uri);
        startActivity(intent);
        // Finishing removes the camera from the back stack, so going back from the editor does not
        // return here.
        finish();
    }
}
