package com.dralavia.beautyselfiecamera.effect;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Blends a texture (a flare) over the image.
 */
public class GpuBitmapInput extends GPUImageFilter {
    private Bitmap texture;

    public void setTexture(Bitmap texture) {
        this.texture = texture;
    }
}
