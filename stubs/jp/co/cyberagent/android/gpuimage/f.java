package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's off-screen render failure (renderer, see GPUImageFilter).
 */
public class f extends Exception {
    public f(String message) {
        super(message);
    }
}
