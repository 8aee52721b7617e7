package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's brightness filter (renderer, see GPUImageFilter), under the name the
 * project calls: a(float) sets the brightness, -1..1.
 */
public class g extends GPUImageFilter {
    private float brightness;

    public void a(float brightness) {
        this.brightness = brightness;
    }
}
