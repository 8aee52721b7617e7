package com.dralavia.beautyselfiecamera.beautify.entity;

import android.graphics.Rect;

/**
 * A crop: its aspect ratio offsetX:offsetY (0:0 free, -1:-1 not set) and, once taken, its
 * rectangle in image pixels.
 */
public class CropProperties {
    private int offsetX;
    private int offsetY;
    private Rect cropRect;

    public CropProperties(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public Rect getCropRect() {
        return cropRect;
    }

    public void setCropRect(Rect cropRect) {
        this.cropRect = cropRect;
    }

    /** Equal when the ratio is the same. */
    @Override
    public boolean equals(Object o) {
        return o instanceof CropProperties && ((CropProperties) o).offsetX == offsetX
                && ((CropProperties) o).offsetY == offsetY;
    }

    @Override
    public int hashCode() {
        return offsetX * 31 + offsetY;
    }
}
