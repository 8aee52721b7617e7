package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's renderer (renderer, see GPUImageFilter): only its listener types, under
 * the names the project calls.
 */
public class n {
    /** The first frame of a newly set-up camera was drawn. */
    public interface a_2 {
        void a();
    }

    /** a(): a frame with an image is about to be drawn; b(): there is no image to draw. */
    public interface b_2 {
        void a();

        void b();
    }
}
