package com.dralavia.beautyselfiecamera.camera;

import com.dralavia.beautyselfiecamera.BaseActivity;

/**
 * The app's camera screen.
 */
public class CameraActivity extends BaseActivity {
}
