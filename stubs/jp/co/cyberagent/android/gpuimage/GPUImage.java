package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

/**
 * Stand-in for GPUImage (a GPU renderer, which Robolectric cannot run). Without GL it "draws" the
 * image it was given unchanged: the off-screen render getBitmapWithFilterApplied(int, int) returns
 * that image at the asked size, and the draw listener hears of each draw, which happens whenever the
 * image or the filter is set. A camera's preview frames are taken as drawn, and
 * the camera listener hears of the first one.
 */
public class GPUImage {
    private GPUImageFilter filter = new GPUImageFilter();
    private Bitmap image;
    private GPUImageRenderer.OnDrawListener drawListener;
    private GPUImageRenderer.OnFirstFrameListener cameraListener;

    public GPUImage(Context context) {
    }

    public void setGLSurfaceView(GLSurfaceView view) {
    }

    public void setOnFirstFrameListener(GPUImageRenderer.OnFirstFrameListener listener) {
        cameraListener = listener;
    }

    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            private boolean first = true;

            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (first && cameraListener != null) {
                    first = false;
                    cameraListener.onFirstFrame();
                }
            }
        });
        camera.startPreview();
    }

    public void setOnDrawListener(GPUImageRenderer.OnDrawListener listener) {
        drawListener = listener;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
        draw();
    }

    public void setImage(Bitmap bitmap, boolean recycle) {
        image = bitmap;
        draw();
    }

    public Bitmap getBitmapWithFilterApplied(int width, int height) throws GPUImageException {
        if (image == null || image.isRecycled()) {
            throw new GPUImageException("no image to render");
        }
        Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, true);
        return scaled != image ? scaled : image.copy(Bitmap.Config.ARGB_8888, true);
    }

    public void deleteImage() {
        image = null;
        draw();
    }

    void draw() {
        if (drawListener == null) {
            return;
        }
        if (image != null) {
            drawListener.onPreDraw();
        } else {
            drawListener.onNoImage();
        }
    }
}
