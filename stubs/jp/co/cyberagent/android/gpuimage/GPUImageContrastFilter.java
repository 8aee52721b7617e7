package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's contrast filter (renderer, see GPUImageFilter): contrast 0..4, 1 normal.
 */
public class GPUImageContrastFilter extends GPUImageFilter {
    private final float contrast;

    public GPUImageContrastFilter(float contrast) {
        this.contrast = contrast;
    }
}
