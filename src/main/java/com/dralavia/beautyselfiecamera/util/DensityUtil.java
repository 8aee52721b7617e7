package com.dralavia.beautyselfiecamera.util;

public final class DensityUtil {

    /**
     * The side of the sticker editor's square working canvas for a preview side: that side, kept
     * between 720 and 1440 pixels.
     */
    public static int computeImageSize(int previewSide) {
        return Math.max(720, Math.min(previewSide, 1440));
    }
}
