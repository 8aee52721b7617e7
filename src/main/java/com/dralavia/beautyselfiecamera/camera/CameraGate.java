package com.dralavia.beautyselfiecamera.camera;

import android.hardware.Camera;

import com.dralavia.beautyselfiecamera.config.PrefsHelper;
import com.dralavia.beautyselfiecamera.util.AppHolder;

/**
 * Whether the app's own camera is used, and the ids of the photos it takes.
 */
public final class CameraGate {
    private static final CameraGate INSTANCE = new CameraGate();
    private long lastId;

    public static CameraGate getInstance() {
        return INSTANCE;
    }

    /**
     * True when the device has a camera and the camera screen has not handed the user over to the
     * system camera ("CustomCamera" false).
     */
    public static boolean isCameraAvailable() {
        return Camera.getNumberOfCameras() > 0
                && PrefsHelper.getBoolean(AppHolder.getInstance().getContext(), "CustomCamera", true);
    }

    /**
     * An id from the time of the shot, above every id given before.
     */
    public synchronized long createPhotoId(long timeMillis) {
        lastId = Math.max(timeMillis, lastId + 1);
        return lastId;
    }
}
