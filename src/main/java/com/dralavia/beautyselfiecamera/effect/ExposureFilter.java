package com.dralavia.beautyselfiecamera.effect;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Brightens the image: exposure 0..1, 0 leaving it as it is.
 */
public class ExposureFilter extends GPUImageFilter {
    private float exposure;

    public ExposureFilter(float exposure) {
        this.exposure = exposure;
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }
}
