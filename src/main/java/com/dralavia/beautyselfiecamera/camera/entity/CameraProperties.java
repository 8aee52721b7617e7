/*
 * Holds the camera screen's choices as plain mutable fields with getters and setters and no
 * checks, so callers must keep count-down and exposure within the ranges named below. Facing
 * starts as FRONT_CAMERA. The other fields start at Java defaults: filter 0, both flags false,
 * count-down 0 and exposure 0.
 */
package com.dralavia.beautyselfiecamera.camera.entity;

import com.dralavia.beautyselfiecamera.camera.CameraFacing;

/**
 * The camera's choices: filter, dark corner, smoothing, count-down seconds (0, 2 or 5), exposure
 * (-1..1) and facing.
 */
public class CameraProperties {
    private byte filterType;
    private boolean darkCorner;
    private boolean smooth;
    private int countDown;
    private float exposure;
    /**
     * The front camera is the default until a caller sets another facing.
     */
    private CameraFacing cameraFacing = CameraFacing.FRONT_CAMERA;

    public byte getFilterType() {
        return filterType;
    }

    public void setFilterType(byte filterType) {
        this.filterType = filterType;
    }

    public boolean isDarkCorner() {
        return darkCorner;
    }

    public void setDarkCorner(boolean darkCorner) {
        this.darkCorner = darkCorner;
    }

    public boolean isSmooth() {
        return smooth;
    }

    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }

    public int getCountDown() {
        return countDown;
    }

    public void setCountDown(int countDown) {
        this.countDown = countDown;
    }

    public float getExposure() {
        return exposure;
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }

    public CameraFacing getCameraFacing() {
        return cameraFacing;
    }

    public void setCameraFacing(CameraFacing cameraFacing) {
        this.cameraFacing = cameraFacing;
    }
}
