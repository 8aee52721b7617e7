package com.dralavia.beautyselfiecamera.camera;

import android.hardware.Camera;

/**
 * One shot: takes the picture and hands its JPEG bytes and what they are to the callback.
 */
public class PhotoCapture implements Camera.ShutterCallback, Camera.PictureCallback {
    private final Camera camera;
    private final boolean mirrored;
    private final CaptureCallback callback;

    public PhotoCapture(Camera camera, boolean mirrored, CaptureCallback callback) {
        this.camera = camera;
        this.mirrored = mirrored;
        this.callback = callback;
    }

    public void take() {
        camera.takePicture(this, null, this);
    }

    @Override
    public void onShutter() {
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Camera.Size size = this.camera.getParameters().getPictureSize();
        callback.onCapture(data, new CaptureResult(size.width, size.height, mirrored));
    }

    public static class CaptureResult {
        public final int width;
        public final int height;
        /** True for the front camera, whose picture is the mirror of its preview. */
        public final boolean mirrored;

        public CaptureResult(int width, int height, boolean mirrored) {
            this.width = width;
            this.height = height;
            this.mirrored = mirrored;
        }
    }
}
