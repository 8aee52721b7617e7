package com.dralavia.beautyselfiecamera.config;

import android.app.Activity;

import com.dralavia.beautyselfiecamera.camera.CameraFacing;
import com.dralavia.beautyselfiecamera.camera.entity.CameraProperties;

/**
 * Process-wide state shared by the screens.
 */
public final class AppConfig {
    public enum LaunchSource { CAMERA, GALLERY, NONE }

    /** True on the first start after install, read from the "NewUser" setting at start-up. */
    public static boolean firstRun;
    public static Activity adActivity;
    /** Set to have home open the camera or gallery of launchSource on its next resume. */
    public static boolean pendingOpen;
    public static LaunchSource launchSource = LaunchSource.NONE;
    /** Facing of the camera that took the photo being edited; UNKNOWN for other photos. */
    public static CameraFacing cameraFacing = CameraFacing.UNKNOWN;
    /** The camera's choices, kept while the process lives. */
    public static CameraProperties cameraProperties;
    public static boolean formatsReady;
    public static boolean editInProgress;
    /** True until the first save of the process. */
    public static boolean isFirstSave = true;
    /** Why the sticker editor's photo did not load. */
    public static int lastErrorCode;
}
