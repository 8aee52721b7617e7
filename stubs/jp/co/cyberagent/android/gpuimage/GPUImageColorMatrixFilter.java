package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's colour-matrix filter (renderer, see GPUImageFilter): it holds its 4x4
 * matrix and intensity.
 */
public class GPUImageColorMatrixFilter extends GPUImageFilter {
    private final float intensity;
    private final float[] colorMatrix;

    public GPUImageColorMatrixFilter(float intensity, float[] colorMatrix) {
        this.intensity = intensity;
        this.colorMatrix = colorMatrix;
    }
}
