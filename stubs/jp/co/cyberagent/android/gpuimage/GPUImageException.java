package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's off-screen render failure (renderer, see GPUImageFilter).
 */
public class GPUImageException extends Exception {
    public GPUImageException(String message) {
        super(message);
    }
}
