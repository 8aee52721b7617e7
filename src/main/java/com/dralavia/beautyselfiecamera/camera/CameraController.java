/*
 * Wraps one android.hardware.Camera. open binds a camera id and reads its CameraInfo.
 * setupPreviewSize chooses the preview and picture sizes and sizes the surface. startPreview hands
 * the camera to GPUImage, and release frees it. The rotation derived from that CameraInfo drives
 * the display orientation, the GPUImage setup and the mapping of touch focus. Flash, zoom and
 * focus calls return early or a default while camera is null, so they do nothing after release.
 * capturing marks a shot in progress from takePicture until its callback runs.
 */
package com.dralavia.beautyselfiecamera.camera;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/**
 * Drives one android.hardware.Camera in portrait and feeds its preview to the GPU image renderer.
 * open, startPreview and release run on the camera thread, the rest on the main thread.
 */
public class CameraController {
    private final Activity activity;
    private final CameraOptions.ScaleType scaleType;
    private final Camera.ErrorCallback errorCallback;
    private final GPUImage gpuImage;
    private Camera camera;
    /**
     * Reused for each open, which overwrites it, so isFrontCamera describes the camera opened
     * last.
     */
    private final Camera.CameraInfo info = new Camera.CameraInfo();
    private int zoom;
    private boolean capturing;

    public CameraController(Activity activity, CameraOptions.ScaleType scaleType,
                            Camera.ErrorCallback errorCallback, GPUImage gpuImage) {
        this.activity = activity;
        this.scaleType = scaleType;
        this.errorCallback = errorCallback;
        this.gpuImage = gpuImage;
    }

    public synchronized void open(int cameraId) {
        camera = Camera.open(cameraId);
        Camera.getCameraInfo(cameraId, info);
        // Set at open so the preview shows upright on a portrait screen.
        camera.setDisplayOrientation(getRotation());
        if (errorCallback != null) {
            camera.setErrorCallback(errorCallback);
        }
        // Reset for each camera so state from the previous camera does not carry over.
        zoom = 0;
        capturing = false;
    }

    /** The turn of the picture for a portrait screen. */
    private int getRotation() {
        // The front camera is mirrored, so its orientation is negated mod 360: 270 gives 90 and 0
        // gives 0. The back camera uses its orientation as is, e.g. 90.
        return isFrontCamera() ? (360 - info.orientation % 360) % 360 : info.orientation;
    }

    /**
     * Picks the preview size for a portrait area of areaWidth x areaHeight: the previous one while
     * supported, else the 4:3 size nearest the area (camera sizes are landscape). Lays the surface
     * out inside its parent and returns the size, or null when none can be used.
     */
    public synchronized Camera.Size setupPreviewSize(GLSurfaceView view, int areaWidth, int areaHeight,
                                                     Camera.Size previous) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            // Camera.Size equality compares width and height, so a size kept from an earlier open
            // survives a reopen while the camera still lists it.
            Camera.Size best = sizes.contains(previous) ? previous : null;
            if (best == null) {
                for (Camera.Size size : sizes) {
                    // The area is passed with its sides swapped because camera sizes are
                    // landscape: a 1080x1440 portrait area is scored against sizes as 1440x1080.
                    if (best == null || score(size, areaHeight, areaWidth) < score(best, areaHeight, areaWidth)) {
                        best = size;
                    }
                }
            }
            // Only an empty size list gets here.
            if (best == null) {
                return null;
            }
            parameters.setPreviewSize(best.width, best.height);
            Camera.Size picture = null;
            for (Camera.Size size : parameters.getSupportedPictureSizes()) {
                // Keeps the widest exact 4:3 picture size, e.g. 4000x3000 over 2048x1536; with no
                // 4:3 size the camera's own picture size stays.
                if (size.width * 3 == size.height * 4 && (picture == null || size.width > picture.width)) {
                    picture = size;
                }
            }
            if (picture != null) {
                parameters.setPictureSize(picture.width, picture.height);
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            // The support list may be null, and continuous focus is set only where it is listed.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
            if (scaleType == CameraOptions.ScaleType.FitToParent) {
                // Portrait: the preview's height is the camera size's width.
                float scale = Math.min((float) areaWidth / best.height, (float) areaHeight / best.width);
                view.setLayoutParams(new FrameLayout.LayoutParams(Math.round(best.height * scale),
                        Math.round(best.width * scale), Gravity.CENTER));
            }
            return best;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Lower is better: any size off 4:3 after every 4:3 one, then by distance from the area. */
    private static long score(Camera.Size size, int width, int height) {
        long distance = Math.abs(size.width - width) + Math.abs(size.height - height);
        // A score of Integer.MAX_VALUE plus distance puts every size off 4:3 behind every 4:3 one;
        // long keeps that sum from overflowing. e.g. for area 1440x1080, 1440x1080 scores 0 and
        // 1920x1080 scores 2147483647 + 480.
        return size.width * 3 == size.height * 4 ? distance : Integer.MAX_VALUE + distance;
    }

    public synchronized void startPreview() {
        // GPUImage is given the same rotation and front flag, so the frames it draws are turned
        // and mirrored to match the display.
        gpuImage.setUpCamera(camera, getRotation(), isFrontCamera(), false);
    }

    public synchronized void release() {
        if (camera != null) {
            // The preview callback is cleared before stopping, so no frame arrives while the
            // camera is being released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Cleared here as well, so a shot cut off by release does not leave capturing set.
        capturing = false;
    }

    public boolean isFrontCamera() {
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public boolean hasMultipleCameras() {
        // Counts every camera on the device, not only the open one.
        return Camera.getNumberOfCameras() > 1;
    }

    public boolean hasFlashUnit() {
        // Reports the device feature only; isFlashModeSupported checks what the open camera
        // offers.
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public synchronized boolean isFlashModeSupported() {
        List<String> modes = camera == null ? null : camera.getParameters().getSupportedFlashModes();
        // The mode is counted as supported only when the camera lists both ON and OFF.
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_ON)
                && modes.contains(Camera.Parameters.FLASH_MODE_OFF);
    }

    /** Returns true only when the camera took the mode. */
    public synchronized boolean setFlashMode(CameraOptions.FlashMode mode) {
        // AUTO maps to auto and ON to on; OFF and any other value, null included, map to off.
        String value = mode == CameraOptions.FlashMode.ON ? Camera.Parameters.FLASH_MODE_ON
                : mode == CameraOptions.FlashMode.AUTO ? Camera.Parameters.FLASH_MODE_AUTO
                : Camera.Parameters.FLASH_MODE_OFF;
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        // When the mode is not listed, the parameters are left unchanged.
        if (modes == null || !modes.contains(value)) {
            return false;
        }
        parameters.setFlashMode(value);
        camera.setParameters(parameters);
        return true;
    }

    public synchronized boolean isZoomSupported() {
        return camera != null && camera.getParameters().isZoomSupported();
    }

    public synchronized int getMaxZoom() {
        return isZoomSupported() ? camera.getParameters().getMaxZoom() : 0;
    }

    /** Clamped to 0..getMaxZoom(). */
    public synchronized void setZoom(int value) {
        if (!isZoomSupported()) {
            return;
        }
        // e.g. with a max of 30, a value of 45 stores 30 and -5 stores 0.
        zoom = Math.max(0, Math.min(value, getMaxZoom()));
        Camera.Parameters parameters = camera.getParameters();
        parameters.setZoom(zoom);
        camera.setParameters(parameters);
    }

    /**
     * Not synchronized; returns the last value set, 0 after open.
     */
    public int getZoom() {
        return zoom;
    }

    public synchronized void cancelAutoFocus() {
        if (camera != null) {
            camera.cancelAutoFocus();
        }
    }

    /**
     * Focuses (and meters) on the point touched in the preview, given in preview coordinates.
     */
    public synchronized void focusAt(float x, float y) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Cameras without focus areas ignore the touch.
        if (parameters.getMaxNumFocusAreas() <= 0) {
            return;
        }
        // The preview is taken to be screen-wide and 4:3 tall, e.g. width 1080 gives height 1440.
        float width = activity.getResources().getDisplayMetrics().widthPixels;
        float height = width * 4 / 3;
        // Camera coordinates run -1000..1000 across the sensor, which is turned against the screen.
        float cx = x / width * 2000 - 1000;
        float cy = y / height * 2000 - 1000;
        // The front picture is mirrored, so x flips.
        if (isFrontCamera()) {
            cx = -cx;
        }
        // Rotating by minus the rotation takes screen axes to sensor axes. e.g. with rotation 90,
        // the top middle (0, -1000) becomes sx = -1000, sy = 0.
        double turn = Math.toRadians(-getRotation());
        int sx = clamp((int) (cx * Math.cos(turn) - cy * Math.sin(turn)));
        int sy = clamp((int) (cx * Math.sin(turn) + cy * Math.cos(turn)));
        // A 200x200 box around the point that shrinks at the edges: sx = -1000 gives left -1000
        // and right -900.
        Rect area = new Rect(clamp(sx - 100), clamp(sy - 100), clamp(sx + 100), clamp(sy + 100));
        // 1000 is the highest weight Camera.Area takes; with a single area the weight does not
        // change the result.
        List<Camera.Area> areas = Collections.singletonList(new Camera.Area(area, 1000));
        parameters.setFocusAreas(areas);
        if (parameters.getMaxNumMeteringAreas() > 0) {
            parameters.setMeteringAreas(areas);
        }
        // Auto mode is needed for autoFocus to act on the area; it replaces the continuous mode
        // set by setupPreviewSize until the next setup.
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(parameters);
        // With a null callback the focus result is not reported.
        camera.autoFocus(null);
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    public boolean isCapturing() {
        return capturing;
    }

    public synchronized void takePicture(final CaptureCallback callback) {
        // Set before the shot; the wrapper clears it before passing the result on, so isCapturing
        // is false by the time the caller's callback runs.
        capturing = true;
        new PhotoCapture(camera, isFrontCamera(), new CaptureCallback() {
            @Override
            public void onCapture(byte[] data, PhotoCapture.CaptureResult captureResult) {
                capturing = false;
                callback.onCapture(data, captureResult);
            }
        }).take();
    }
}
