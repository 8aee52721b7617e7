package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's brightness filter (renderer, see GPUImageFilter): setBrightness(float)
 * sets the brightness, -1..1.
 */
public class GPUImageBrightnessFilter extends GPUImageFilter {
    private float brightness;

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }
}
