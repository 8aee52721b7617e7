package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's renderer (renderer, see GPUImageFilter): only its listener types.
 */
public class GPUImageRenderer {
    /** The first frame of a newly set-up camera was drawn. */
    public interface OnFirstFrameListener {
        void onFirstFrame();
    }

    /** onPreDraw(): a frame with an image is about to be drawn; onNoImage(): no image to draw. */
    public interface OnDrawListener {
        void onPreDraw();

        void onNoImage();
    }
}
