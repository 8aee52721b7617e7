package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

/**
 * Stand-in for GPUImage (a GPU renderer, which Robolectric cannot run), under the names the
 * project calls. Without GL it "draws" the image it was given unchanged: the off-screen render
 * a(int, int) returns that image at the asked size, and the draw listener hears of each draw, which
 * happens whenever the image or the filter is set. A camera's preview frames are taken as drawn, and
 * the camera listener hears of the first one.
 */
public class a_2 {
    private GPUImageFilter filter = new GPUImageFilter();
    private Bitmap image;
    private n.b_2 drawListener;
    private n.a_2 cameraListener;

    public a_2(Context context) {
    }

    public void a(GLSurfaceView view) {
    }

    public void a(n.a_2 listener) {
        cameraListener = listener;
    }

    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            private boolean first = true;

            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (first && cameraListener != null) {
                    first = false;
                    cameraListener.a();
                }
            }
        });
        camera.startPreview();
    }

    public void a(n.b_2 listener) {
        drawListener = listener;
    }

    public void a(GPUImageFilter filter) {
        this.filter = filter;
        draw();
    }

    public void a(Bitmap bitmap, boolean recycle) {
        image = bitmap;
        draw();
    }

    public Bitmap a(int width, int height) throws f {
        if (image == null || image.isRecycled()) {
            throw new f("no image to render");
        }
        Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, true);
        return scaled != image ? scaled : image.copy(Bitmap.Config.ARGB_8888, true);
    }

    public void d() {
        image = null;
        draw();
    }

    void draw() {
        if (drawListener == null) {
            return;
        }
        if (image != null) {
            drawListener.a();
        } else {
            drawListener.b();
        }
    }
}
