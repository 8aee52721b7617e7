package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's bilateral (edge-keeping blur) filter (renderer, see GPUImageFilter).
 */
public class GPUImageBilateralFilter extends GPUImageFilter {
    private final float distanceNormalizationFactor;

    public GPUImageBilateralFilter(float distanceNormalizationFactor) {
        this.distanceNormalizationFactor = distanceNormalizationFactor;
    }
}
