package com.dralavia.beautyselfiecamera.camera;

import android.hardware.Camera;

public enum CameraFacing {
    FRONT_CAMERA(Camera.CameraInfo.CAMERA_FACING_FRONT),
    BACK_CAMERA(Camera.CameraInfo.CAMERA_FACING_BACK),
    UNKNOWN(-1);

    private final int facing;

    CameraFacing(int facing) {
        this.facing = facing;
    }

    /**
     * The id of the first camera with this facing, the first camera when none has it, or -1 for
     * UNKNOWN.
     */
    public int getCameraId() {
        if (this == UNKNOWN) {
            return -1;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return 0;
    }
}
