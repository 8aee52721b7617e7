package com.dralavia.beautyselfiecamera.camera;

/**
 * Receives a taken photo's JPEG bytes, on the main thread.
 */
public interface CaptureCallback {
    void onCapture(byte[] data, PhotoCapture.CaptureResult captureResult);
}
