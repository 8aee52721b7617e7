package com.dralavia.beautyselfiecamera.camera;

public final class CameraOptions {
    public enum FlashMode { OFF, ON, AUTO }

    /** FitToParent: the preview keeps its aspect ratio inside its parent. */
    public enum ScaleType { FitToParent }
}
