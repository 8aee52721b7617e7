package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's filter base class (a GPU renderer, which Robolectric cannot run): a
 * filter is only carried to the renderer stand-in, which draws images unchanged.
 */
public class GPUImageFilter {
}
