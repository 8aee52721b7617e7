/*
 * Runs the selfie camera screen: it opens the camera on a background thread, shows its frames
 * through a GPU filter chain on a GL surface, and turns taps, pinches and swipes into focus, zoom,
 * exposure and filter changes. CameraOpenThread and the main thread take turns through
 * InternalHandler messages and the cameraLock condition variable: the thread opens the camera, the
 * main thread picks the preview size and builds the filter, then the thread starts the preview and
 * the main thread marks the camera ready. Settings such as filter, exposure, dark corner,
 * smoothing and count-down are held in a CameraProperties object shared through AppConfig and
 * partly persisted in preferences. A capture saves the JPEG bytes to PhotoDatabase and hands the
 * resulting Uri to CameraActivity.
 */
package com.dralavia.beautyselfiecamera.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dralavia.beautyselfiecamera.EntryActivity;
import com.dralavia.beautyselfiecamera.R;
import com.dralavia.beautyselfiecamera.SettingActivity;
import com.dralavia.beautyselfiecamera.camera.CameraActivity;
import com.dralavia.beautyselfiecamera.camera.CameraController;
import com.dralavia.beautyselfiecamera.camera.CameraFacing;
import com.dralavia.beautyselfiecamera.camera.CameraGate;
import com.dralavia.beautyselfiecamera.camera.CameraOptions;
import com.dralavia.beautyselfiecamera.camera.CaptureCallback;
import com.dralavia.beautyselfiecamera.camera.PhotoCapture;
import com.dralavia.beautyselfiecamera.camera.db.PhotoDatabase;
import com.dralavia.beautyselfiecamera.camera.entity.CameraProperties;
import com.dralavia.beautyselfiecamera.camera.model.PhotoRecord;
import com.dralavia.beautyselfiecamera.config.AppConfig;
import com.dralavia.beautyselfiecamera.config.PrefsHelper;
import com.dralavia.beautyselfiecamera.effect.ExposureFilter;
import com.dralavia.beautyselfiecamera.effect.FilterGroup;
import com.dralavia.beautyselfiecamera.filter.FilterManager;
import com.dralavia.beautyselfiecamera.filter.model.FilterItem;
import com.dralavia.beautyselfiecamera.filter.ui.FilterListLayout;
import com.dralavia.beautyselfiecamera.ui.CountDownView;
import com.dralavia.beautyselfiecamera.util.AppHolder;
import com.dralavia.beautyselfiecamera.util.BitmapUtil;
import com.dralavia.beautyselfiecamera.util.FeatureFlags;
import com.dralavia.beautyselfiecamera.util.ImageProcessor;
import com.dralavia.beautyselfiecamera.util.ViewUtil;
import com.dralavia.common.ClickTracker;
import com.dralavia.common.DebugLogger;
import com.dralavia.common.DisplayUtil;
import com.dralavia.common.LastPhotoHelper;
import com.dralavia.common.StorageUtil;
import com.dralavia.common.ToastUtil;
import com.dralavia.common.analytics.Analytics;
import com.dralavia.common.analytics.AnalyticsFlags;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;

/**
 * Hosts the camera preview and its controls; lifecycle callbacks start and stop the camera-open
 * thread, and all clicks go through onClick, which ignores input until the camera is ready.
 */
public class CameraPreviewFragment extends BaseFragment implements
        View.OnClickListener {

    /**
     * Tag for android.util.Log output from this screen.
     */
    private final String logTag = "CameraPreview";

    // predefined camera values
    private static final int CAMERA_STATE_OFF = 0;
    /**
     * Set by the MSG_OPEN_CAMERA_FINISHED handler once the preview runs; touches and clicks are
     * ignored in every other state.
     */
    private static final int CAMERA_STATE_READY = 1;
    /**
     * Set by takePhoto before the count-down or capture starts, so a second shutter press during
     * that time is ignored.
     */
    private static final int CAMERA_STATE_TAKE_PHOTO = 3;
    private static final int CAMERA_STATE_TAKE_PHOTO_DONE = 4;

    /**
     * Posted by the open thread after startPreview; the handler then shows controls and sets the
     * ready state.
     */
    private static final int MSG_OPEN_CAMERA_FINISHED = 0;
    /**
     * Posted by the open thread while it waits on cameraLock, so the preview size is chosen on the
     * main thread.
     */
    private static final int MSG_SETUP_PREVIEW_SIZE = 1;
    /**
     * Sent from onResume; its handler only records that the preview has been reported ready once.
     */
    private static final int MSG_STARTED_PREVIEW = 2;
    /**
     * Posted when the camera cannot be opened or no preview size fits; the handler falls back to
     * the system camera.
     */
    private static final int MSG_ERROR = 3;
    /**
     * Carries the target exposure progress in arg1; pending copies are removed before each new one
     * is sent, so only the latest value is applied.
     */
    private static final int MSG_UPDATE_EXPOSURE = 4;

    // camera infos
    private CameraController cameraController;
    /**
     * Which camera to open next; switchCamera flips it before reopening, and the open thread
     * copies it into the shared properties.
     */
    private CameraFacing cameraFacing = CameraFacing.FRONT_CAMERA;
    /**
     * Written only through setCameraState, on the main thread.
     */
    private int cameraState = CAMERA_STATE_OFF;

    // layouts
    private FrameLayout previewLayout;

    // bottom layouts
    private View bottomControlLayout;

    // top layout
    private CountDownView countDownView;

    // Preview surface
    private GLSurfaceView surfaceView;
    /**
     * Taken from the GL surface view in initPreviewSurface.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Non-null only while the filter strip is attached; hideFilterList sets it back to null when
     * its slide-out ends or is cancelled.
     */
    private FilterListLayout filterListLayout;


    /**
     * Renders camera frames through gpuFilter onto surfaceView; also handed to CameraController,
     * which feeds it frames.
     */
    private GPUImage gpuImage;
    /**
     * Current filter chain; rebuilt by updateGpuFilter and tuned in place by applyExposure.
     */
    private GPUImageFilter gpuFilter;

    // flash mode
    private CameraOptions.FlashMode flashMode;


    // screen width & preview height
    private int screenWidth;
    /**
     * Preview height for a 3:4 frame at full screen width, e.g. a 1080 px wide screen gives 1080 *
     * 4 / 3 = 1440 px.
     */
    private int previewHeight;

    // UI controls
    private RelativeLayout controlsLayer;
    private ImageView shutterButton;
    private ImageView countDownButton;
    private ImageView settingButton;
    private ImageView albumButton;

    private ImageView btnRandom;
    private ImageView btnFilters;
    private ImageView flashButton;

    private ImageView darkCornerButton;

    private ImageView changeCameraButton;
    private TextView filterNameText;
    private Animation filterNameInAnimation;
    private Animation filterNameOutAnimation;

    private ImageView smoothButton;
    private SeekBar exposureSeekBar;

    /**
     * Framed thumbnail built on the loader thread and read on the UI thread when it is set on
     * albumButton.
     */
    private Bitmap albumThumbnail;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    // whether a photo may be taken now
    private boolean captureEnabled;
    /**
     * Time of the last handled ACTION_UP; a tap within 2000 ms of it is ignored.
     */
    private long lastTouchTime;
    /**
     * Guards switchCamera against repeated presses until the first frame of the new camera has
     * arrived.
     */
    private boolean switchingCamera;
    /**
     * Time the last capture was requested.
     */
    private long lastShotTime;

    // auto focus view
    private ImageView autoFocusView;

    // zoom
    private int zoomLevel;
    private RelativeLayout zoomLayout;
    private SeekBar zoomSeekBar;
    private ImageView zoomInButton;
    private ImageView zoomOutButton;


    /**
     * Size chosen by setupPreviewSize; updateGpuFilter reads its width and height, so it must be
     * set before any filter change builds a new chain.
     */
    private Camera.Size previewSize;
    /**
     * Debug logger bound to the application context from AppHolder.
     */
    private final DebugLogger logger;

    /**
     * Filter applied to the preview; also the item that pickRandomFilter removes from the shuffle
     * pool first.
     */
    public FilterItem currentFilter;
    /**
     * Filter list from FilterManager; the filter type stored in cameraProperties is used as an
     * index into it.
     */
    private List<FilterItem> filterItems;

    /**
     * Posts to the looper of the thread that constructs the fragment and holds the fragment only
     * weakly.
     */
    private InternalHandler handler = new InternalHandler(this);
    private FilterManager filterManager;
    /**
     * Filters not yet picked by the random button; refilled from the manager once empty.
     */
    private List<FilterItem> shuffleFilterPool = new ArrayList<>();

    private CameraProperties cameraProperties;
    private ProgressBar progressBar;
    /**
     * Set once by markPreviewReady; on later resumes onResume calls resumePreview instead of
     * sending MSG_STARTED_PREVIEW.
     */
    private boolean previewReady;
    private boolean cameraReleased;
    /**
     * Running open thread, or null; cleared by stopCameraThread and by the handler once the thread
     * reports success or failure, so restarting code only creates one when this is null.
     */
    private CameraOpenThread cameraOpenThread;

    /**
     * True while a zoom button is held; the repeating zoom runnables stop rescheduling once it is
     * false.
     */
    private boolean zooming;


    /**
     * Fades out the focus ring after a tap-to-focus; the ring is only shown for the back camera,
     * so the front camera is skipped.
     */
    private Runnable hideFocusRunnable = new Runnable() {

        @Override
        public void run() {
            if (cameraController != null
                    && !cameraController.isFrontCamera()) {
                autoFocusView.setVisibility(View.GONE);
                autoFocusView.startAnimation(fadeOutAnimation);
            }
        }
    };

    /**
     * Hides the zoom controls; posted with delays after zooming ends and removed whenever zooming
     * resumes.
     */
    private Runnable hideZoomRunnable = new Runnable() {

        @Override
        public void run() {
            zoomLayout.setVisibility(View.GONE);
            zoomLayout.startAnimation(fadeOutAnimation);
        }
    };

    /**
     * Reopens the shutter gate; posted with 1000 or 2000 ms delays so a capture cannot start right
     * after a touch, switch or zoom.
     */
    private Runnable enableCaptureRunnable = new Runnable() {

        @Override
        public void run() {
            captureEnabled = true;
        }
    };
    /**
     * Creates the indeterminate spinner on first use and reuses it afterwards.
     */
    private ProgressBar getLoadingView() {
        if (progressBar == null) {
            progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyle);
            progressBar.setIndeterminate(true);
        }
        return progressBar;
    }

    /**
     * Adds the spinner centred in the parent of the given view; the parent must be a ViewGroup
     * that accepts FrameLayout parameters. The isShown check keeps it from being added twice while
     * visible.
     */
    private void showLoading(View parentView) {
        if (!getLoadingView().isShown()) {
            ViewGroup viewGroup = (ViewGroup) parentView.getParent();
            FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            viewGroup.addView(getLoadingView(), layoutParam);
        }
    }

    /**
     * Removes the spinner from whatever parent it was added to; a no-op if it was never shown.
     */
    private void hideLoading() {
        if (progressBar != null && progressBar.getParent() != null) {
            ViewGroup viewGroup = (ViewGroup)progressBar.getParent();
            viewGroup.removeView(progressBar);
        }
    }

    /**
     * Called by the hosting activity for key presses; returns true when the key is consumed here.
     */
    public boolean handleKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes an open filter strip and brings the bottom controls back; otherwise it
            // falls through so the activity handles it.
            if (filterListLayout != null && filterListLayout.isShown()) {
                hideFilterList();
                showControls();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            takePhoto();
            return true;
        }

        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.camera_preview;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flash starts off each time the fragment is created; onPreviewStarted applies it to the
        // camera.
        flashMode = CameraOptions.FlashMode.OFF;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (activity == null) {
            activity = getActivity();
        }

        // When a finish was requested, nothing is set up and the activity is closed.
        if (finishRequested) {
            getActivity().finish();
        } else {
            // Properties must load before the views, because the icons and exposure bar read them;
            // the open thread starts last, since it needs gpuImage from initViews.
            initCameraProperties();
            initViews();
            initAnimations();
            cameraOpenThread = new CameraOpenThread();
            cameraOpenThread.start();
        }
    }


    /**
     * Stops the camera so other apps can use it, and pauses the GL surface.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!finishRequested) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log.e(logTag, "onPause");
            ClickTracker.track("CameraPreview/pause");
            hideExposureTip();
            // Same order as switchCamera: stop the open thread first, then release the camera.
            // The shutter is off until the reopened camera's preview turns it on again.
            handler.removeCallbacks(enableCaptureRunnable);
            // Clearing the gate after removing the pending runnable keeps a delayed enable from
            // reopening it while paused.
            captureEnabled = false;
            stopCameraThread();
            stopCountDown();
            // Releases the camera and sets the state to off, which makes onResume start a new open
            // thread.
            stopPreview();

            // The surface is only paused when it is shown, and it is hidden so it is made visible
            // again in onResume.
            if (surfaceView != null && surfaceView.isShown()) {
                surfaceView.onPause();
                surfaceView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume()  {
        super.onResume();
        if (!finishRequested) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log.d(logTag, "onResume");
            ClickTracker.track("CameraPreview/resume");
            if (surfaceView != null) {
                Log.d(logTag, "resume surfaceView");
                surfaceView.onResume();
                surfaceView.setVisibility(View.VISIBLE);
            }
            // The first resume sends MSG_STARTED_PREVIEW; later resumes take the other branch.
            if (previewReady) {
                resumePreview();
            } else {
                handler.sendEmptyMessage(MSG_STARTED_PREVIEW);
            }

            // On first start the thread from onActivityCreated is still set, so no second thread
            // is created here.
            if (cameraState == CAMERA_STATE_OFF) {
                if (cameraOpenThread == null) {
                    Log.d(logTag, "StartCamera");
                    cameraOpenThread = new CameraOpenThread();
                    cameraOpenThread.start();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.startScreen(activity, "CameraPreview");
    }

    private void stopCountDown() {
        if (countDownView != null) {
            countDownView.cancel();
        }
    }

    /**
     * Cancels the open thread, wakes it if it is blocked on cameraLock, and waits for it to end;
     * afterwards no thread owns the camera.
     */
    void stopCameraThread() {
        try {
            if (cameraOpenThread != null) {
                cameraOpenThread.cancel();
                // A thread waiting for the preview size would never end: wake it first.
                cameraLock.open();
                // join blocks the calling thread until the open thread returns.
                cameraOpenThread.join();
                cameraOpenThread = null;
            }
        } catch (InterruptedException e) {
            // Ignore
        }
    }

    /**
     * Both fades last 500 ms and are shared by the focus ring and the zoom controls.
     */
    private void initAnimations() {
        filterNameInAnimation = AnimationUtils.loadAnimation(activity,
                R.anim.filter_name_in_anim);
        filterNameOutAnimation = AnimationUtils.loadAnimation(activity,
                R.anim.filter_name_out_anim);

        fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(500);
        fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(500);
    }

    /**
     * Finds the layouts and controls, then sizes the preview area; the size step needs screenWidth
     * and previewHeight, which are computed just before it.
     */
    private void initViews() {
        previewLayout = (FrameLayout) getView().findViewById(R.id.preview_layout);
        controlsLayer = (RelativeLayout) getView().findViewById(R.id.controls_layer);
        bottomControlLayout = getView().findViewById(R.id.bottom_control_layout);
        // UI controls
        initCountDownView();
        initExposureSeekBar();
        initControls();
        initShutterControls();
        filterNameText = (TextView) getView().findViewById(R.id.filter_name_text);

        // Width and 4:3 height in pixels, read by adjustLayoutHeights and later by
        // setupPreviewSize.
        screenWidth = DisplayUtil.getScreenWidth(activity);
        previewHeight = screenWidth * 4 / 3;

        initPreviewSurface();
        adjustLayoutHeights();

    }

    /**
     * When the count-down ends it captures directly, skipping the gates in takePhoto, which were
     * already passed when it started.
     */
    private void initCountDownView() {
        countDownView = (CountDownView) getView().findViewById(R.id.count_down_to_capture);
        countDownView.setCountDownFinishedListener(new CountDownView.OnFinishedListener() {
            @Override
            public void onFinished() {
                captureNow();
            }
        });
    }

    /**
     * Loads shared camera settings, creates the filter manager and picks the current filter from
     * the saved filter type.
     */
    private void initCameraProperties() {
        // The properties are created once and kept in AppConfig, so a recreated fragment reuses
        // the same object and its exposure and count-down values.
        if (AppConfig.cameraProperties == null) {
            cameraProperties = new CameraProperties();

            // On the first run the saved filter is not read, so the default filter type stays in
            // place.
            if (!AppConfig.firstRun) {
                byte filterType = (byte)PrefsHelper.getInt(activity, "EffectFilter", 0);
                cameraProperties.setFilterType(filterType);
            }
            boolean useDarkCorner = PrefsHelper.getBoolean(activity, "UseDarkCorner", false);
            cameraProperties.setDarkCorner(useDarkCorner);
            AppConfig.cameraProperties = cameraProperties;
            // Reads back the object just stored in AppConfig.
            cameraProperties = AppConfig.cameraProperties;
        } else {
            cameraProperties = AppConfig.cameraProperties;
        }

        // Smoothing is forced off when the feature is disabled; otherwise the saved choice is
        // read, defaulting to on.
        if (!FeatureFlags.smoothEnabled) {
            cameraProperties.setSmooth(false);
        } else {
            boolean useSmooth = PrefsHelper.getBoolean(activity, "UseSmooth", true);
            cameraProperties.setSmooth(useSmooth);
        }
        if (filterManager == null) {
            filterManager = new FilterManager(activity);
            filterItems = filterManager.getFilters();
        }
        // The filter type is used as a list index, e.g. a saved type of 3 selects
        // filterItems.get(3).
        currentFilter = filterItems.get(cameraProperties.getFilterType());
    }

    /**
     * Binds gpuImage to the GL surface and installs the gesture listener; the first-frame listener
     * ends a camera switch.
     */
    private void initPreviewSurface() {
        Log.d(logTag, "init preview surface");
        surfaceView = (GLSurfaceView) getView()
                .findViewById(R.id.camera_surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceView.setOnTouchListener(createPreviewTouchListener());

        gpuImage = new GPUImage(activity.getApplicationContext());
        gpuImage.setGLSurfaceView(surfaceView);
        gpuImage.setOnFirstFrameListener(new GPUImageRenderer.OnFirstFrameListener() {
            @Override
            public void onFirstFrame() {
                // The first frame of a newly opened camera ends the switch and re-enables the
                // shutter 1 s later.
                switchingCamera = false;
                handler.postDelayed(enableCaptureRunnable, 1000);
            }
        });


    }

    /**
     * Wires up the control buttons and sets their icons from the current properties.
     */
    private void initControls() {
        // count down time setting button
        countDownButton = (ImageView) getView().findViewById(R.id.btn_count_down_time);
        countDownButton.setOnClickListener(this);
        updateCountDownIcon();

        settingButton = (ImageView) getView().findViewById(R.id.setting);
        settingButton.setOnClickListener(this);
        albumButton = (ImageView) getView().findViewById(R.id.btn_album);
        // As the home screen the button opens settings and the album thumbnail is loaded;
        // otherwise the button shows a white back arrow and the album is hidden.
        if (PrefsHelper.isCameraHome(activity)) {
            settingButton.setImageResource(R.drawable.ic_setting);
            albumButton
                    .setVisibility(View.VISIBLE);
            albumButton.setOnClickListener(this);

            // Decoding runs on its own thread and posts the result back to the UI thread.
            loadAlbumThumbnail();
        } else {
            settingButton.setImageResource(R.drawable.icon_back);
            settingButton.setColorFilter(getResources().getColor(
                    R.color.white), PorterDuff.Mode.SRC_IN);
            albumButton.setVisibility(View.GONE);
        }

        // The zoom buttons use touch listeners rather than clicks, so holding one keeps zooming.
        zoomLayout = (RelativeLayout) getView().findViewById(R.id.zoom_layout);
        zoomOutButton = (ImageView) getView().findViewById(R.id.zoom_out);
        zoomOutButton.setOnTouchListener(createZoomOutTouchListener());
        zoomInButton = (ImageView) getView().findViewById(R.id.zoom_in);
        zoomInButton.setOnTouchListener(createZoomInTouchListener());
        zoomSeekBar = (SeekBar) getView().findViewById(R.id.zoom_seekbar);

        flashButton = (ImageView) getView().findViewById(R.id.flash);
        flashButton.setOnClickListener(this);

        autoFocusView = (ImageView) getView().findViewById(R.id.auto_focus);

        changeCameraButton = (ImageView) getView().findViewById(R.id.change_camera);
        changeCameraButton.setOnClickListener(this);

        smoothButton = (ImageView) getView().findViewById(R.id.btn_smooth);
        smoothButton.setOnClickListener(this);
        updateSmoothIcon();

        // The smoothing button is only shown when the feature is enabled, matching the forced-off
        // value in initCameraProperties.
        if (FeatureFlags.smoothEnabled){
            smoothButton.setVisibility(View.VISIBLE);
        } else {
            smoothButton.setVisibility(View.GONE);
        }

        darkCornerButton = (ImageView) getView().findViewById(R.id.btn_dark_corner);
        darkCornerButton.setOnClickListener(this);

        updateDarkCornerIcon();
    }


    private void updateDarkCornerIcon() {
        if (cameraProperties.isDarkCorner()) {
            darkCornerButton.setImageResource(R.drawable.ic_vintage_on);
        } else {
            darkCornerButton.setImageResource(R.drawable.ic_vintage);
        }
    }

    private void updateSmoothIcon() {
        if (cameraProperties.isSmooth()) {
            smoothButton.setImageResource(R.drawable.ic_smooth_on);
        } else {
            smoothButton.setImageResource(R.drawable.ic_smooth);
        }
    }


    /**
     * Picks the timer icon for 0, 2 or 5 seconds; any other count-down value leaves the icon as it
     * is.
     */
    private void updateCountDownIcon() {
        switch (cameraProperties.getCountDown()) {
            case 0:
                countDownButton.setImageResource(R.drawable.icon_timer);
                break;
            case 2:
                countDownButton.setImageResource(R.drawable.icon_timer2);
                break;
            case 5:
                countDownButton.setImageResource(R.drawable.icon_timer5);
                break;
        }
    }

    /**
     * Loads the last saved photo as a 48 dp framed thumbnail on a background thread and shows it
     * on the album button, or a disabled gray oval when there is none.
     */
    private void loadAlbumThumbnail() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                // The fragment may have been detached before the thread ran; in that case nothing
                // is loaded.
                if (activity == null || !isAdded()) {
                    return;
                }
                String path = LastPhotoHelper.getLastPhotoPath(activity);
                if (path != null && !path.isEmpty()) {
                    File file = new File(path);
                    if (file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        // Decoded at about 48 dp, then rotated by the file's orientation before
                        // framing, so the thumbnail is upright.
                        Bitmap bitmap = BitmapUtil.decode(activity, uri, DisplayUtil.dpToPx(activity, 48), -1, true);
                        if (bitmap != null) {
                            Bitmap newBitmap = ImageProcessor.correctOrientation(bitmap, uri.getPath());

                            int size = DisplayUtil.dpToPx(activity, 48);
                            int strokeSize = DisplayUtil.dpToPx(activity, 2);
                            // Frames the image at 48 dp square with a 2 dp stroke in the selected
                            // seek bar colour; the rotated copy is recycled once framed.
                            albumThumbnail = BitmapUtil.createFramedBitmap(newBitmap, size, size, strokeSize,
                                    getResources().getColor(R.color.seekbar_bg_selected));
                            BitmapUtil.recycle(newBitmap);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    albumButton.setImageBitmap(albumThumbnail);
                                    albumButton.setEnabled(true);
                                    albumButton.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            // Dims the button to 204 of 255, about 80 percent,
                                            // while pressed; returning false lets the click
                                            // listener still fire.
                                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                                albumButton.setAlpha(204);
                                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                                albumButton.setAlpha(255);
                                            }
                                            return false;
                                        }
                                    });
                                }
                            });
                            // Returning here skips the fallback below, which only runs when no
                            // thumbnail could be made.
                            return;
                        }
                    }
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // No readable last photo: show a gray placeholder and disable the button.
                        albumButton.setBackgroundResource(R.drawable.gray_oval);
                        albumButton.setImageDrawable(null);
                        albumButton.setEnabled(false);
                    }
                });
            }
        }).start();

    }

    /**
     * The bar stays disabled, so it is only moved by vertical swipes on the preview.
     */
    private void initExposureSeekBar() {
        exposureSeekBar = (SeekBar) getView().findViewById(R.id.exposure_seekbar);
        exposureSeekBar.setEnabled(false);
        // Exposure maps to progress as exposure * 100 + max / 2; if max were 200, an exposure of 0
        // gives 100 and 0.3 gives 130.
        exposureSeekBar.setProgress((int)(cameraProperties.getExposure() * 100) + exposureSeekBar.getMax() / 2);

    }

    private void initShutterControls() {
        shutterButton = (ImageView) getView().findViewById(R.id.btn_shutter);
        shutterButton.setOnClickListener(this);

        btnRandom = (ImageView) getView().findViewById(R.id.btn_random);
        btnRandom.setOnClickListener(this);

        btnFilters = (ImageView) getView().findViewById(R.id.btn_filters);
        btnFilters.setOnClickListener(this);
    }

    /**
     * resize preview layout and control panel height
     */
    private void adjustLayoutHeights() {
        // Fixes the preview frame to the 4:3 height computed from the screen width.
        FrameLayout preview = (FrameLayout) getView().findViewById(R.id.preview_layout);
        ViewGroup.LayoutParams params = preview.getLayoutParams();
        params.height = previewHeight;
        preview.setLayoutParams(params);

        // The space left below the preview, e.g. a 1920 px high screen with a 1440 px preview
        // leaves 480 px.
        int remain = DisplayUtil.getScreenHeight(activity) - previewHeight;
        // If more than 80 dp remains, the bottom panel fills that space; otherwise it is 80 dp,
        // made translucent, and the controls layer grows to the screen height minus 80 dp, so the
        // panel overlaps the preview.
        if (remain > DisplayUtil.dpToPx(activity, 80)) {
            RelativeLayout rlCtrlLayout = (RelativeLayout) getView()
                    .findViewById(R.id.bottom_layout);
            params = rlCtrlLayout.getLayoutParams();
            params.height = remain;
            rlCtrlLayout.setLayoutParams(params);
        } else {
            RelativeLayout rlCtrlLayout = (RelativeLayout) getView()
                    .findViewById(R.id.bottom_layout);
            params = rlCtrlLayout.getLayoutParams();
            params.height = DisplayUtil.dpToPx(activity, 80);
            rlCtrlLayout.setLayoutParams(params);
            rlCtrlLayout.setBackgroundColor(getResources().getColor(R.color.transparent_camera_background));

            params = controlsLayer.getLayoutParams();
            params.height = DisplayUtil.getScreenHeight(activity) - DisplayUtil.dpToPx(activity, 80);
            controlsLayer.setLayoutParams(params);
        }
    }

    /**
     * Holding the zoom-out button starts zoomOutRunnable after 100 ms, which repeats every 100 ms
     * until the finger lifts or the touch is cancelled.
     */
    private View.OnTouchListener createZoomOutTouchListener() {
        return new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Only the first press starts a zoom loop; while one is running, a new
                    // ACTION_DOWN falls through to return false.
                    if (!zooming) {
                        Analytics.logEvent(activity, "CameraPreview", "ZoomOut", "");
                        zooming = true;
                        handler.postDelayed(zoomOutRunnable, 100);
                        return true;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    zooming = false;
                    handler.removeCallbacks(zoomOutRunnable);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    zooming = false;
                    handler.removeCallbacks(zoomOutRunnable);
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Same as the zoom-out listener but steps the zoom up, using zoomInRunnable.
     */
    private View.OnTouchListener createZoomInTouchListener() {
        return new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!zooming) {
                        Analytics.logEvent(activity, "CameraPreview", "ZoomIn", "");
                        zooming = true;
                        handler.postDelayed(zoomInRunnable, 100);
                        return true;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    zooming = false;
                    handler.removeCallbacks(zoomInRunnable);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    zooming = false;
                    handler.removeCallbacks(zoomInRunnable);
                    return true;
                }

                return false;
            }
        };
    }
    /**
     * Gesture modes for the preview touch listener; a mode lasts from its first qualifying move
     * until ACTION_UP or cancel.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_ZOOM = 1;
    private static final int MODE_EXPOSURE = 2;
    private static final int MODE_SWIPE_LEFT = 3;
    private static final int MODE_SWIPE_RIGHT = 4;
    /**
     * Pixels of vertical drag per exposure step; also the dead zone before a vertical drag counts
     * as exposure.
     */
    private static final int SCROLL_STEP_PX = 10;
    /**
     * Turns preview touches into pinch zoom, vertical exposure drags, horizontal filter swipes and
     * tap-to-focus; a drag of one kind blocks the others for 2000 ms after its last change.
     */
    private View.OnTouchListener createPreviewTouchListener() {

        return new View.OnTouchListener() {
            // Set on the second finger down; starting at 1 keeps the zoom ratio finite before
            // that.
            float pinchStartDistance = 1;
            // 1 from the second finger down until a later tap clears it; it enables pinch zoom and
            // keeps that tap from focusing.
            int multiTouch = 0;
            int pinchStartZoom = 0;
            public float downY = 0;
            public float downX = 0;
            // Exposure progress at finger down; drag steps are counted from this value, not from
            // the previous move.
            private int exposureAtDown;
            // Time of the last zoom move; the blocking checks compare against it.
            private long lastGestureTime = 0;
            private int gestureMode = MODE_NONE;

            // distance between the first two pointers
            private float pinchDistance(MotionEvent event) {
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                return (float) Math.sqrt(x * x + y * y);
            }

            public boolean onTouch(View v, MotionEvent event) {
                // Touches do nothing until the camera is ready; returning false lets the event go
                // elsewhere.
                if (cameraState != CAMERA_STATE_READY) {
                    return false;
                }

                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_MOVE:
                        if (cameraController == null) {
                            return true;
                        }
                        // Pinch zoom scales the camera's zoom range by the pinch ratio: with a max
                        // zoom of 30, scale is 3, so spreading to twice the starting distance sets
                        // start + 6 and pinching to half sets start - 6.
                        if (multiTouch == 1 && cameraController.isZoomSupported() && event.getPointerCount() >= 2) {
                            setGestureMode(MODE_ZOOM);
                            lastGestureTime = System.currentTimeMillis();
                            float curDist = pinchDistance(event);
                            float value = curDist / pinchStartDistance;
                            float scale = cameraController.getMaxZoom() / 10f;
                            float setto = pinchStartZoom;
                            if (value >= 1.0f) {
                                setto += (value * scale);
                            } else {
                                setto -= scale / value;
                            }
                            // The camera receives the truncated value and the seek bar shows
                            // whatever zoom the camera reports back.
                            cameraController.setZoom((int) setto);
                            zoomSeekBar.setProgress(cameraController.getZoom());
                            return true;
                        }
                        if (event.getPointerCount() == 1) {

                            // A mostly vertical drag adjusts exposure; a mostly horizontal one of
                            // more than 20 px marks a filter swipe that is applied on ACTION_UP.
                            if (Math.abs(event.getY() - downY) > Math.abs(event.getX() - downX)) {
                                float ydistance = event.getY() - downY;
                                if (Math.abs(ydistance) > SCROLL_STEP_PX) {
                                    if (isVerticalBlocked()) {
                                        return true;
                                    }
                                    setGestureMode(MODE_EXPOSURE);
                                    showExposureSeekBar();
                                    // Each 10 px is one step and dragging up raises exposure, e.g.
                                    // a 47 px drag down rounds to 5 steps and gives exposureAtDown
                                    // - 5.
                                    int sWipeDegree = Math.round(ydistance / SCROLL_STEP_PX);
                                    final int newProgress = exposureAtDown - sWipeDegree;
                                    int progressToBeSet = 0;
                                    // Clamps to the bar's range: above max becomes max, and a
                                    // negative value stays at 0.
                                    if (newProgress > exposureSeekBar.getMax()) {
                                        progressToBeSet = exposureSeekBar.getMax();
                                    } else if (newProgress >= 0) {
                                        progressToBeSet = newProgress;
                                    }
                                    Message message = Message.obtain();
                                    message.what = MSG_UPDATE_EXPOSURE;
                                    message.arg1 = progressToBeSet;
                                    // The queued message may carry the same value as the direct
                                    // call below; since applyExposure returns early when the
                                    // progress is unchanged, the later message then does nothing.
                                    handler.removeMessages(MSG_UPDATE_EXPOSURE);
                                    handler.sendMessage(message);
                                    applyExposure(progressToBeSet);

                                }
                            } else {
                                if (event.getX() - downX > 20) {
                                    if (isHorizontalBlocked()) {
                                        return true;
                                    }
                                    setGestureMode(MODE_SWIPE_RIGHT);
                                } else if (event.getX() - downX < -20) {
                                    if (isHorizontalBlocked()) {
                                        return true;
                                    }
                                    setGestureMode(MODE_SWIPE_LEFT);
                                }
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        setGestureMode(MODE_NONE);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // The back camera's pending auto-focus is cancelled; the front camera has
                        // no focus handling here.
                        if (cameraController != null
                                && !cameraController.isFrontCamera()) {
                            if (cameraController != null) {
                                cameraController.cancelAutoFocus();
                            }
                        }
                        downX = event.getX();
                        downY = event.getY();
                        // Touch down also blocks the shutter, closes the filter strip and shows
                        // the controls; capture is re-enabled 2 s after the finger lifts.
                        exposureAtDown = exposureSeekBar.getProgress();
                        captureEnabled = false;
                        hideFilterList();
                        showControls();

                        break;
                    // A second finger records the starting distance and zoom for the pinch, and
                    // shows the zoom controls when the camera supports zoom.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        if (cameraController != null) {
                            pinchStartDistance = pinchDistance(event);
                            multiTouch = 1;
                            pinchStartZoom = cameraController.getZoom();
                            if (cameraController.isZoomSupported()) {
                                zoomLayout.setVisibility(View.VISIBLE);
                                zoomLayout.startAnimation(fadeInAnimation);
                            }

                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (cameraController != null) {
                            // The mode set during the drag decides what lifting the finger does; a
                            // plain tap falls to the default branch.
                            switch (gestureMode) {
                                case MODE_EXPOSURE:
                                    hideExposureSeekBar();
                                    setGestureMode(MODE_NONE);
                                    break;

                                case MODE_SWIPE_LEFT:
                                    switchToNextFilter();
                                    setGestureMode(MODE_NONE);

                                    break;

                                case MODE_SWIPE_RIGHT:
                                    switchToPreviousFilter();
                                    setGestureMode(MODE_NONE);
                                    break;
                                default:
                                    // ignore taps shortly after the previous gesture
                                    long eventTime = System.currentTimeMillis() - lastTouchTime;
                                    // A tap within 2000 ms of the last handled lift is consumed
                                    // without focusing.
                                    if (eventTime <= 2000) {
                                        return true;
                                    }
                                    // Tap-to-focus runs only when no capture is running and no
                                    // pinch preceded the tap, and only for the back camera.
                                    if (!cameraController.isCapturing()
                                           && multiTouch != 1) {
                                        final float x = event.getX();
                                        if (!cameraController.isFrontCamera()) {
                                            autoFocusView.setVisibility(View.VISIBLE);
                                            autoFocusView.startAnimation(fadeInAnimation);
                                            final float y = event.getY();
                                            cameraController.focusAt(x, y);

                                            FrameLayout.LayoutParams focusParams = (FrameLayout.LayoutParams) autoFocusView
                                                    .getLayoutParams();
                                            final int focusWidth = autoFocusView
                                                    .getWidth();
                                            final int focusHeight = autoFocusView
                                                    .getHeight();
                                            // Centres the focus ring on the touch, e.g. a tap at x
                                            // = 500 with a 100 px wide ring gives a left margin of
                                            // 450.
                                            focusParams.leftMargin = (int) (x - focusWidth / 2);
                                            focusParams.topMargin = (int) (y - focusHeight / 2);
                                            autoFocusView.setLayoutParams(focusParams);

                                            handler.postDelayed(hideFocusRunnable, 300);
                                        }
                                        break;
                                    }
                                    // A tap during a capture or right after a pinch only clears
                                    // the pinch flag; returning false skips the lastTouchTime
                                    // update and the capture re-enable below.
                                    multiTouch = 0;
                                    return false;
                            }
                        }
                        lastTouchTime = System.currentTimeMillis();
                        handler.postDelayed(enableCaptureRunnable, 2000);
                        break;
                    // Lifting one of several fingers schedules the zoom controls to hide after 3 s
                    // and the shutter to re-enable after 2 s.
                    case MotionEvent.ACTION_POINTER_UP:
                        if (cameraController != null && cameraController.isZoomSupported()) {
                            handler.postDelayed(hideZoomRunnable, 3000);
                        }
                        handler.postDelayed(enableCaptureRunnable, 2000);
                        break;
                    default:
                        break;
                }
                return true;
            }

            // A vertical drag is blocked for 2 s after a zoom or swipe, so the end of a pinch is
            // not read as an exposure change.
            private boolean isVerticalBlocked() {
                return gestureMode != MODE_EXPOSURE
                        && gestureMode != MODE_NONE && System.currentTimeMillis() - lastGestureTime <= 2000;
            }

            // A horizontal swipe is blocked for 2 s after a zoom or exposure drag.
            private boolean isHorizontalBlocked() {
                return gestureMode != MODE_SWIPE_LEFT
                        && gestureMode != MODE_SWIPE_RIGHT
                        && gestureMode != MODE_NONE
                        && System.currentTimeMillis() - lastGestureTime <= 2000;
            }

            // Leaving zoom schedules the zoom controls to hide after 1 s; leaving exposure hides
            // the exposure bar at once.
            private void setGestureMode(int gestureMode) {
                if (this.gestureMode != gestureMode) {
                    if (this.gestureMode == MODE_ZOOM) {
                        handler.removeCallbacks(hideZoomRunnable);
                        handler.postDelayed(hideZoomRunnable, 1000);
                    } else if (this.gestureMode == MODE_EXPOSURE) {
                        hideExposureSeekBar();
                    }
                    this.gestureMode = gestureMode;
                }
            }
        };
    }

    /**
     * Moves to the next filter in the list, wrapping, e.g. with 10 filters type 9 goes to 0.
     */
    private void switchToNextFilter() {
        Analytics.logEvent(activity, "Swipe", "Left", "CameraPreview");
        selectFilterByIndex((cameraProperties.getFilterType() + 1) % filterItems.size());
    }

    /**
     * Stores the index as the filter type, applies and names that filter, and closes the filter
     * strip.
     */
    private void selectFilterByIndex(int index) {
        cameraProperties.setFilterType((byte) index);
        FilterItem filter = filterItems.get(index);
        applyFilter(filter);
        showFilterName(filter);
        hideFilterList();
        showControls();
    }

    /**
     * Moves to the previous filter; adding the list size before the modulo keeps it non-negative,
     * e.g. from 0 with 10 filters gives (0 - 1 + 10) % 10 = 9.
     */
    private void switchToPreviousFilter() {
        Analytics.logEvent(activity, "Swipe", "Right", "CameraPreview");
        selectFilterByIndex((cameraProperties.getFilterType() - 1 + filterItems.size()) % filterItems.size());
    }

    /**
     * Sets the exposure from a seek bar progress and updates the live filter; nothing happens
     * without a filter chain or when the progress is unchanged.
     */
    private void applyExposure(int newProgress) {
        if (gpuFilter != null && newProgress != exposureSeekBar.getProgress()) {
            exposureSeekBar.setProgress(newProgress);
            // Inverts the mapping in initExposureSeekBar, e.g. with max 200 a progress of 130
            // gives (130 - 100) / 100 = 0.3.
            float exposure = (newProgress - exposureSeekBar.getMax() / 2)  / 100f;
            cameraProperties.setExposure(exposure);
            boolean exposureEffect = false;
            // Zero and negative exposure darken through the group's brightness filter; positive
            // values go through its exposure filter. gpuFilter must be a FilterGroup for this
            // cast.
            if (exposure < 1e-08f) {
                for (GPUImageFilter filter : ((FilterGroup) gpuFilter).getFilters()) {
                    if (filter instanceof GPUImageBrightnessFilter) {
                        ((GPUImageBrightnessFilter) filter).setBrightness(exposure);
                        exposureEffect = true;
                        break;
                    }
                }
            } else {
                for (GPUImageFilter filter : ((FilterGroup) gpuFilter).getFilters()) {
                    if (filter instanceof ExposureFilter) {
                        ((ExposureFilter) filter).setExposure(exposure);
                        exposureEffect = true;
                        break;
                    }
                }
            }
            // If the group has no filter of the needed kind, the whole chain is rebuilt, and the
            // new chain takes the stored exposure.
            if (!exposureEffect) {
                updateGpuFilter();
            }
        }
    }

    private void hideExposureSeekBar() {
        ViewUtil.hideAnimated(exposureSeekBar);
    }

    /**
     * Only animates in when hidden, so repeated drag moves do not restart the animation.
     */
    private void showExposureSeekBar() {
        if (!exposureSeekBar.isShown()) {
            ViewUtil.showAnimated(exposureSeekBar);
        }
    }

    /**
     * On the first run, until dismissed, overlays a guide over the camera layout; its button
     * stores the dismissal so it is not shown again.
     */
    private void showFilterTip() {
        if (getActivity() == null) {
            return;
        }
        if (AppConfig.firstRun && PrefsHelper.getBoolean(activity, "FilterTip", true)) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            FrameLayout exposureTipLayout = (FrameLayout) inflater.inflate(
                    R.layout.camera_guide_view, null);
            Button tipButton = (Button) exposureTipLayout.findViewById(R.id.tip_button);
            tipButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PrefsHelper.putBoolean(activity, "FilterTip", false);
                    hideExposureTip();
                }
            });

            // Being clickable, the overlay takes the touches meant for the preview below until it
            // is removed.
            exposureTipLayout.setClickable(true);
            FrameLayout cameraLayout = (FrameLayout) getView()
                    .findViewById(R.id.camera_layout);
            cameraLayout.addView(exposureTipLayout);
        }
    }

    /**
     * Removes the tip overlay if it is present; called when the tip is dismissed and on pause.
     */
    private void hideExposureTip() {
        if(getActivity() == null) {
            return;
        }

        View exposureTipLayout = getView().findViewById(R.id.exposure_tip_layout);
        if (exposureTipLayout != null) {
            FrameLayout cameraLayout = (FrameLayout) getView()
                    .findViewById(R.id.camera_layout);
            if (cameraLayout != null) {
                cameraLayout.removeView(exposureTipLayout);
            }
        }
    }

    /**
     * The logger is built from the application context, since no activity is attached yet at
     * construction.
     */
    public CameraPreviewFragment() {
        logger = new DebugLogger(AppHolder.getInstance().getContext());
    }



    private void setCameraState(int state) {
        cameraState = state;
    }

    /**
     * Releases the camera, clears gpuImage's image and sets the state to off; callers stop the
     * open thread first so it is not using the camera.
     */
    private void stopPreview() {

        if (cameraController != null) {
            cameraController.release();
        }

        gpuImage.deleteImage();
        Log.d(logTag, "Camera stopped");

        setCameraState(CAMERA_STATE_OFF);
    }

    /**
     * Runs on the main thread once the preview is live: shows only the controls the opened camera
     * supports and schedules the shutter to enable.
     */
    private void onPreviewStarted() {
        if (cameraController != null) {
            // The switch button is hidden on single-camera devices.
            if (!cameraController.hasMultipleCameras()) {
                changeCameraButton.setVisibility(View.GONE);
            } else {
                changeCameraButton.setVisibility(View.VISIBLE);
            }
            // Flash is offered only for a back camera with a flash unit and supported modes; the
            // remembered flash mode is applied to the new camera.
            if (cameraController.hasFlashUnit() && cameraController.isFlashModeSupported()
                    && !cameraController.isFrontCamera()) {
                cameraController.setFlashMode(flashMode);
                updateFlashIcon();
                flashButton.setVisibility(View.VISIBLE);
            } else {
                flashButton.setVisibility(View.GONE);
            }
            zoomLayout.setVisibility(View.GONE);
            // Zoom controls start hidden; the seek bar gets a listener and a 0..maxZoom range only
            // when zoom is supported.
            if (!cameraController.isZoomSupported()) {
                zoomSeekBar.setOnSeekBarChangeListener(null);
            } else {
                zoomSeekBar.setOnSeekBarChangeListener(createZoomSeekListener());
                zoomSeekBar.setMax(cameraController.getMaxZoom());
                zoomSeekBar.setProgress(0);
            }
        }

        // The switch icon shows the camera that a press would switch to.
        if (cameraFacing == CameraFacing.FRONT_CAMERA) {
            changeCameraButton.setImageResource(R.drawable.icon_backcamera);
        } else {
            changeCameraButton.setImageResource(R.drawable.icon_frontcamera);
        }
        // The shutter opens 1 s after the preview starts.
        if (handler != null) {
            handler.postDelayed(enableCaptureRunnable, 1000);
        } else {
            captureEnabled = true;
        }

        Analytics.logPageView(activity, "CameraPreview");

        // A one-shot flag: if CameraActivity set it, the flow event is logged once, the flag is
        // cleared and the next screen's flag is set.
        if (AnalyticsFlags.getFlag(activity, CameraActivity.class.getName(), false)) {
            AnalyticsFlags.setFlag(activity, CameraActivity.class.getName(), false);
            Analytics.logFlowEvent(activity, "Flow", "CameraPreview", "");
            AnalyticsFlags.setFlag(activity, "PhotoPreview", true);
        }
        showFilterTip();
    }

    /**
     * Dragging the zoom bar blocks the shutter and keeps the zoom controls visible; releasing it
     * schedules both to return.
     */
    private SeekBar.OnSeekBarChangeListener createZoomSeekListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.postDelayed(hideZoomRunnable, 3000);
                handler.postDelayed(enableCaptureRunnable, 1000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(hideZoomRunnable);
                handler.removeCallbacks(enableCaptureRunnable);
                captureEnabled = false;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only user drags set the zoom; setProgress calls from code do not feed back to
                // the camera.
                if (fromUser) {
                    Analytics.logEvent(activity, "CameraPreview", "ZoomSeekBar", "");
                    zoomLevel = progress;
                    if (cameraController != null) {
                        cameraController.setZoom(zoomLevel);
                    }
                }
            }
        };
    }

    @Override
    public void onClick(View v) {
        // No control works until the camera is ready and a controller exists, including settings
        // and album.
        if (cameraState != CAMERA_STATE_READY) {
            return;
        }

        if (cameraController == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_count_down_time:
                logger.log("Change count down time");
                ClickTracker.track("Change count down time");
                Analytics.logEvent(activity, "CameraPreview", "CountDownTime", "");
                toggleCountDownTime();
                break;
            case R.id.btn_smooth: {
                logger.log("Toggle smooth");
                ClickTracker.track("Toggle smooth");
                Analytics.logEvent(activity, "CameraPreview", "Smooth", "");
                toggleSmooth();
                break;
            }
            case R.id.btn_dark_corner: {
                logger.log("Toggle dark corner");
                ClickTracker.track("Toggle dark corner");
                Analytics.logEvent(activity, "CameraPreview", "DarkCorner", "");
                toggleDarkCorner();
                break;
            }
            case R.id.setting:
                logger.log("Go setting");
                ClickTracker.track("Go setting");
                Analytics.logEvent(activity, "CameraPreview", "Setting", "");
                if (PrefsHelper.isCameraHome(activity)) {
                    openSettings();
                } else {
                    openEntry();
                }
                break;
            case R.id.flash:
                logger.log("Toggle flash");
                ClickTracker.track("Toggle flash");
                Analytics.logEvent(activity, "CameraPreview", "Flash", "");
                toggleFlash();
                break;
            case R.id.change_camera:
                logger.log("Toggle camera");
                ClickTracker.track("Toggle camera");
                Analytics.logEvent(activity, "CameraPreview", "SwitchCamera", "");
                switchCamera();
                break;
            case R.id.btn_album:
                logger.log("Album");
                ClickTracker.track("Album");
                Analytics.logEvent(activity, "CameraPreview", "Album", "");
                openAlbum();
                break;
            case R.id.btn_shutter:
                logger.log("Capture photo");
                ClickTracker.track("Capture photo");
                Analytics.logEvent(activity, "CameraPreview", "Capture", "");
                takePhoto();
                break;
            case R.id.btn_filters:
                logger.log("Toggle filters");
                ClickTracker.track("Toggle filters");
                Analytics.logEvent(activity, "CameraPreview", "Filter", "");
                // The strip opens only when none exists; if one exists and is visible the press
                // closes it. Closing sets it to null, so the next press builds a fresh one.
                if (filterListLayout == null) {
                    createFilterList();
                    hideControls();
                    showFilterList();
                } else if (filterListLayout.isShown()) {
                    hideFilterList();
                    showControls();
                }
                break;

            case R.id.btn_random:
                logger.log("Random filter");
                ClickTracker.track("Random filter");
                Analytics.logEvent(activity, "CameraPreview", "Random", "");
                pickRandomFilter();
                break;
        }
    }

    /**
     * Cycles the count-down 0 -> 2 -> 5 -> 0 seconds and shows the new value on the count-down
     * view.
     */
    private void toggleCountDownTime() {
        switch (cameraProperties.getCountDown()) {
            case 0:
                cameraProperties.setCountDown(2);
                countDownView.showText("2");

                break;
            case 2:
                cameraProperties.setCountDown(5);
                countDownView.showText("5");
                break;
            case 5:
                cameraProperties.setCountDown(0);
                countDownView.showText(getString(R.string.off));

                break;
        }

        updateCountDownIcon();
    }

    private void openAlbum() {
        // Does nothing while the activity is gone or finishing; otherwise the hosting activity
        // must be a CameraActivity.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        ((CameraActivity)(getActivity())).openAlbum();
    }

    /**
     * Flips the dark corner setting, saves it and rebuilds the filter so the vignette takes
     * effect.
     */
    private void toggleDarkCorner() {
        boolean useDarkCorner = false;
        if (!cameraProperties.isDarkCorner()) {
            useDarkCorner = true;
        }
        cameraProperties.setDarkCorner(useDarkCorner);
        PrefsHelper.putBoolean(activity, "UseDarkCorner", useDarkCorner);
        updateGpuFilter();
        if (useDarkCorner) {
            darkCornerButton.setImageResource(R.drawable.ic_vintage_on);
        } else {
            darkCornerButton.setImageResource(R.drawable.ic_vintage);
        }
    }

    /**
     * Flips smoothing, saves the new value and rebuilds the filter; the icon follows the new
     * state, the inverse of useSmooth.
     */
    private void toggleSmooth() {
        boolean useSmooth = cameraProperties.isSmooth();
        cameraProperties.setSmooth(!useSmooth);
        PrefsHelper.putBoolean(activity, "UseSmooth", !useSmooth);
        updateGpuFilter();

        if (!useSmooth) {
            smoothButton.setImageResource(R.drawable.ic_smooth_on);
        } else {
            smoothButton.setImageResource(R.drawable.ic_smooth);
        }
    }

    /**
     * Plays the filter name's exit animation, then hides the text; skipped if the fragment is no
     * longer attached.
     */
    private Runnable hideFilterNameRunnable = new Runnable() {

        @Override
        public void run() {
            if (!isAdded()) {
                return;
            }
            filterNameText.clearAnimation();
            filterNameText.startAnimation(filterNameOutAnimation);
            filterNameOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (filterNameText.isShown()) {
                        filterNameText.setVisibility(View.GONE);
                    }
                }
            });
        }
    };

    /**
     * Steps the zoom out once and reschedules itself every 100 ms while a button is held; removing
     * first keeps a single copy queued.
     */
    private Runnable zoomOutRunnable = new Runnable() {

        @Override
        public void run() {
            if (zooming) {
                zoomOutStep();
                handler.removeCallbacks(zoomOutRunnable);
                handler.postDelayed(zoomOutRunnable, 100);
            }
        }
    };

    /**
     * Steps the zoom in once and reschedules itself every 100 ms while a button is held.
     */
    private Runnable zoomInRunnable = new Runnable() {

        @Override
        public void run() {
            if (zooming) {
                zoomInStep();
                handler.removeCallbacks(zoomInRunnable);
                handler.postDelayed(zoomInRunnable, 100);
            }
        }
    };

    /**
     * Picks a random filter that the button has not picked since the pool was last filled, so each
     * filter comes once per round.
     */
    private void pickRandomFilter() {
        if (currentFilter != null && !shuffleFilterPool.isEmpty()) {
            shuffleFilterPool.remove(currentFilter);
        }

        // An empty pool is refilled with every filter except the first in the list.
        if (shuffleFilterPool.isEmpty()) {
            shuffleFilterPool = filterManager.getFilters();
            shuffleFilterPool.remove(0);
        }

        // The chosen filter is removed from the pool after applying, so it is not picked again in
        // this round.
        int index = new Random().nextInt(shuffleFilterPool.size());
        FilterItem filter = shuffleFilterPool.get(index);
        applyFilter(filter);
        showFilterName(filter);
        hideFilterList();
        showControls();
        shuffleFilterPool.remove(filter);
    }

    /**
     * Builds the filter strip preselected with the current filter type; selecting an item applies
     * it.
     */
    private void createFilterList() {
        filterListLayout = new FilterListLayout(activity);
        if (currentFilter != null) {
            filterListLayout.setFilterType(cameraProperties.getFilterType());
        }
        filterListLayout.setFilterListener(new FilterListLayout.FilterSelectListener() {
            @Override
            public void onFilterSelected(FilterItem filterItem) {
                applyFilter(filterItem);
            }

            @Override
            public boolean isFilterLocked() {
                return false;
            }
        });

        // Back while the strip has focus closes it and always consumes the key.
        filterListLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (filterListLayout.isShown()) {
                        hideFilterList();
                        showControls();
                    }
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Applies a filter, stores its type both in the shared properties and under the EffectFilter
     * preference, and rebuilds the GPU chain.
     */
    private void applyFilter(FilterItem filter) {
        if (filter == null) {
            throw new IllegalArgumentException("Filter should not be null");
        }
        cameraProperties.setFilterType((byte) filter.getType());
        PrefsHelper.saveInt(activity, "EffectFilter", filter.getType());
        currentFilter = filter;
        updateGpuFilter();
    }

    /**
     * Slides the filter name in and, 1 s after that animation ends, out again; a pending hide is
     * removed first so an earlier name cannot hide this one early.
     */
    private void showFilterName(FilterItem filter) {
        filterNameText.setText(filter.getName());
        filterNameText.clearAnimation();
        filterNameText.startAnimation(filterNameInAnimation);

        handler.removeCallbacks(hideFilterNameRunnable);
        filterNameInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (!filterNameText.isShown()) {
                    filterNameText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.postDelayed(hideFilterNameRunnable, 1000);
            }
        });
    }

    /**
     * Builds a new filter chain from the stored filter type, dark corner strength (0.5 on, 0 off),
     * smoothing and exposure, sized to the preview; previewSize must already be set.
     */
    private void updateGpuFilter() {
        gpuFilter = filterManager.createFilter(cameraProperties.getFilterType(),
                previewSize.width, previewSize.height,
                cameraProperties.isDarkCorner() ? 0.5f : 0f,
                cameraProperties.isSmooth() ? 1 : 0,
                cameraProperties.getExposure());
        gpuImage.setFilter(gpuFilter);
    }

    /**
     * Adds the strip at the bottom of the controls layer and slides it up over 400 ms.
     */
    private void showFilterList() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        controlsLayer.addView(filterListLayout, layoutParams);

        filterListLayout.clearAnimation();
        ObjectAnimator animator = ObjectAnimator.ofFloat(filterListLayout, "translationY", filterListLayout.getHeight(), 0);
        animator.setDuration(400);
        animator.start();
    }

    /**
     * Slides the strip down over 200 ms, then detaches it and clears the field; the cancel path
     * does the same so a cancelled animation does not leave it attached.
     */
    private void hideFilterList() {
        if (filterListLayout == null) {
            return;
        }

        filterListLayout.clearAnimation();
        ObjectAnimator animator = ObjectAnimator.ofFloat(filterListLayout, "translationY", 0, filterListLayout.getHeight());
        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (filterListLayout != null) {
                    filterListLayout.setOnKeyListener(null);
                    controlsLayer.removeView(filterListLayout);
                    filterListLayout = null;
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                if (filterListLayout != null) {
                    filterListLayout.setOnKeyListener(null);
                    controlsLayer.removeView(filterListLayout);
                    filterListLayout = null;
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
    }

    /**
     * Brings the bottom controls back only if they are hidden.
     */
    private void showControls() {
        if (bottomControlLayout != null && !bottomControlLayout.isShown()) {
            ViewUtil.showAnimated(bottomControlLayout);
        }
    }

    private void hideControls() {
        ViewUtil.hideAnimated(bottomControlLayout);
    }

    // Open settings
    private void openSettings() {
        try {
            Activity thisActivity = getActivity();
            Intent i = new Intent(activity, SettingActivity.class);
            activity.startActivity(i);
            thisActivity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns to the entry screen and finishes this activity.
     */
    private void openEntry() {
        try {
            Activity thisActivity = getActivity();
            Intent i = new Intent(activity, EntryActivity.class);
            activity.startActivity(i);
            thisActivity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches between front and back camera by stopping the open thread, releasing the camera and
     * starting a new thread for the other facing.
     */
    private void switchCamera() {
        // A switch in progress ignores further presses until the first frame arrives; the shutter
        // also stays off until then.
        if (switchingCamera) {
            return;
        }
        switchingCamera = true;
        captureEnabled = false;
        if (cameraFacing == CameraFacing.FRONT_CAMERA) {
            cameraFacing = CameraFacing.BACK_CAMERA;
        } else {
            cameraFacing = CameraFacing.FRONT_CAMERA;
        }
        stopCameraThread();
        stopPreview();
        // stopCameraThread has cleared the field, so a new thread starts here.
        if (cameraOpenThread == null) {
            cameraOpenThread = new CameraOpenThread();
            cameraOpenThread.start();
        }
    }

    /**
     * Starts a capture, at once or after the count-down; called by the shutter button and by the
     * volume keys.
     */
    public void takePhoto() {
        // Without mounted external storage, a hint is shown and nothing is captured.
        if (!StorageUtil.isSdCardMounted()) {
            ToastUtil.show(activity, getString(R.string.sd_card_not_mounted_hint));
            return;
        }

        // Ignored while the gate is closed or a capture is already under way.
        if (!captureEnabled
                || cameraState == CAMERA_STATE_TAKE_PHOTO
                || cameraState == CAMERA_STATE_TAKE_PHOTO_DONE) {
            return;
        }

        if (cameraController == null) {
            return;
        }
        setCameraState(CAMERA_STATE_TAKE_PHOTO);
        lastShotTime = System.currentTimeMillis();
        // A non-zero count-down starts the view, whose finish callback calls captureNow; a running
        // count-down is cancelled and restarted from the full time.
        if (cameraProperties.getCountDown() != 0) {
            if (countDownView != null) {
                if (countDownView.isCounting()) {
                    countDownView.cancel();
                    countDownView.start(cameraProperties.getCountDown());
                } else {
                    countDownView.start(cameraProperties.getCountDown());
                }
            }
        } else {
            captureNow();
        }
    }

    /**
     * Asks the camera for a picture and shows the spinner over the preview; any failure hides the
     * spinner and reopens the camera.
     */
    private void captureNow() {
        try {
            cameraController.takePicture(new PhotoCaptureCallback());
            showLoading(surfaceView);
        } catch (Throwable t) {
            t.printStackTrace();
            handleCameraError();
        }
    }

    /**
     * Lowers the zoom by one level if above 0 and keeps the zoom controls visible for 3 s more.
     */
    private void zoomOutStep() {
        if (cameraController != null) {
            handler.removeCallbacks(hideZoomRunnable);
            zoomLevel = cameraController.getZoom();
            if (zoomLevel > 0) {
                zoomLevel--;
                zoomSeekBar.setProgress(zoomLevel);
                cameraController.setZoom(zoomLevel);
            }
            handler.postDelayed(hideZoomRunnable, 3000);
        }
    }

    /**
     * Raises the zoom by one level if below the maximum and keeps the zoom controls visible for 3
     * s more.
     */
    private void zoomInStep() {
        if (cameraController != null) {
            handler.removeCallbacks(hideZoomRunnable);
            zoomLevel = cameraController.getZoom();
            if (zoomLevel < cameraController.getMaxZoom()) {
                zoomLevel++;
                zoomSeekBar.setProgress(zoomLevel);
                cameraController.setZoom(zoomLevel);
            }
            handler.postDelayed(hideZoomRunnable, 3000);
        }
    }

    /**
     * Receives the captured JPEG bytes, saves them and opens the preview screen for the saved
     * photo.
     */
    private final class PhotoCaptureCallback implements CaptureCallback {

        @Override
        public void onCapture(byte[] data, PhotoCapture.CaptureResult captureResult) {
            Uri photoUri = savePhoto(data);
            onPhotoSaved(photoUri);
        }
    }

    /**
     * Toggles between off and on; if the mode is auto it is left unchanged. The icon changes only
     * when the camera accepts the mode.
     */
    private void toggleFlash() {
        if (cameraController != null) {
            switch (flashMode) {
                case OFF:
                    flashMode = CameraOptions.FlashMode.ON;
                    break;
                case ON:
                    flashMode = CameraOptions.FlashMode.OFF;
                    break;
            }
            if (cameraController.setFlashMode(flashMode)) {
                updateFlashIcon();
            }
        }
    }

    /**
     * Shows the icon for the current flash mode.
     */
    private void updateFlashIcon() {
        switch (flashMode) {
            case OFF:
                flashButton.setImageResource(R.drawable.icon_noflash);
                break;
            case ON:
                flashButton.setImageResource(R.drawable.icon_flash);
                break;
            case AUTO:
                flashButton.setImageResource(R.drawable.icon_autoflash);
                break;
        }
    }

    /**
     * Opens the camera off the main thread, waits for the main thread to choose a preview size,
     * then starts the preview and reports back through the handler.
     */
    private class CameraOpenThread extends Thread {

        /**
         * Volatile so a cancel set on the main thread is seen by this thread at its next check.
         */
        private volatile boolean cancelled;

        /**
         * Sets the flag and interrupts the thread; the thread releases the camera at its next
         * check instead of starting the preview.
         */
        public void cancel() {
            cancelled = true;
            this.interrupt();
        }

        public CameraOpenThread() {
        }

        @Override
        public void run() {
            try {
                // A thread cancelled before it ran exits without touching the camera.
                if (cancelled) {
                    return;
                }
                Log.d(logTag, "Setup preview");
                // The controller is created once and reused across reopenings.
                initCameraController();

                cameraController.open(cameraFacing.getCameraId());
                ClickTracker.track("Camera opened");
                // Keeps the shared properties' facing in step with the camera just opened.
                if (AppConfig.cameraProperties.getCameraFacing() != cameraFacing) {
                    AppConfig.cameraProperties.setCameraFacing(cameraFacing);
                }
                // The handshake with the main thread. The lock is closed, the main thread picks
                // the preview size in setupPreviewSize, and this thread waits until that method
                // opens the lock again. startPreview must not run before the preview size is set.
                // setupPreviewSize opens the lock on both its success and failure paths; a path
                // that skipped it would leave this thread waiting for ever. The lock is closed
                // before the cancel check, so a cancel that opens it after the check still wakes
                // this thread.
                cameraLock.close();
                // A cancel before the handshake releases the camera just opened.
                if (cancelled) {
                    cameraController.release();
                    return;
                }
                handler.sendEmptyMessage(MSG_SETUP_PREVIEW_SIZE);
                cameraLock.block();
                // A cancel while waiting, including the one from setupPreviewSize on failure,
                // releases the camera instead of starting the preview.
                if (cancelled) {
                    cameraController.release();
                    return;
                }
                cameraController.startPreview();
                Log.d(logTag, "Camera started");
                handler.sendEmptyMessage(MSG_OPEN_CAMERA_FINISHED);

            } catch (Exception e) {
                // Any failure in opening or starting is logged and reported as MSG_ERROR, which
                // leaves the custom camera for the system camera.
                logger.logException(e, false);
                handler.sendEmptyMessage(MSG_ERROR);
            }
        }
    }

    /**
     * Starts closed; the open thread closes it again before each wait, so an open left over from
     * an earlier run cannot let it skip the wait.
     */
    private ConditionVariable cameraLock = new ConditionVariable();

    /**
     * Creates the controller once, feeding frames into gpuImage and fitting them to the parent
     * view.
     */
    private void initCameraController() {
        if (cameraController == null) {
            cameraController = new CameraController(activity, CameraOptions.ScaleType.FitToParent, null, gpuImage);
        }
    }

    /**
     * Runs on the main thread while the open thread waits; passes the previous size back in and
     * keeps whatever the controller returns.
     */
    private void setupPreviewSize() {
        previewSize = cameraController.setupPreviewSize(surfaceView, screenWidth, previewHeight, previewSize);
        if (previewSize == null) {
            Analytics.logEvent(activity, "Error", "NoAvailablePreviewSize", "");
            // stopCameraThread sets the cancel flag, then opens this lock, on which the open
            // thread is blocked, and joins it. Once woken, the thread sees the cancel flag and
            // releases the camera instead of starting the preview.
            stopCameraThread();
            cameraLock.open();
            // With no usable preview size, the custom camera preference is turned off before the
            // error falls back to the system camera.
            PrefsHelper.putBoolean(activity, "CustomCamera", false);
            handler.sendEmptyMessage(MSG_ERROR);
        } else {
            // The filter is built before the lock opens, so it has the new preview size by the
            // time frames start.
            updateGpuFilter();
            cameraLock.open();
            // A fresh gesture listener starts with cleared pinch and gesture state for the new
            // camera.
            surfaceView.setOnTouchListener(createPreviewTouchListener());
        }

    }

    /**
     * Records once that the preview was reported ready.
     */
    private void markPreviewReady() {
        if (previewReady || cameraReleased) {
            return;
        }
        previewReady = true;
    }

    private void resumePreview() {
    }

    /**
     * Recovers from a failed capture by hiding the spinner, releasing the camera and opening it
     * again.
     */
    private void handleCameraError() {
        hideLoading();
        stopPreview();
        restartCameraThread();
    }

    /**
     * Starts a new open thread only if none is running.
     */
    private void restartCameraThread() {
        if (cameraOpenThread == null) {
            cameraOpenThread = new CameraOpenThread();
            cameraOpenThread.start();
        }
    }

    /**
     * Hides the spinner, stores the facing used for the photo and shows the photo preview.
     */
    private void onPhotoSaved(Uri imageUri) {
        hideLoading();
        // Remembers which camera took the photo.
        AppConfig.cameraFacing = cameraProperties.getCameraFacing();
        openPhotoPreview(imageUri);
    }


    /**
     * Skipped if the fragment has been detached; the host must be a CameraActivity.
     */
    private void openPhotoPreview(Uri imageUri) {
        if (isAdded()) {
            CameraActivity activity = (CameraActivity)getActivity();
            activity.showPhotoPreview(imageUri);
        }
    }

    /**
     * Stores the JPEG bytes as a new record keyed by an ID made from the current time and returns
     * the Uri for that record; the time taken is logged.
     */
    private Uri savePhoto(byte[] data) {
        long stime = System.currentTimeMillis();
        PhotoRecord photoRecord = new PhotoRecord();
        photoRecord.setId(CameraGate.getInstance().createPhotoId(new Date().getTime()));
        photoRecord.setData(data);
        PhotoDatabase.getInstance().insert(AppHolder.getInstance().getContext(), photoRecord);
        long etime = System.currentTimeMillis();
        Log.d(logTag, "insert into db used:" + (etime - stime) + "ms");
        logger.log("insert into db used:" + (etime - stime) + "ms");
        return PhotoDatabase.getInstance().getPhotoUri(activity, photoRecord.getId());
    }

    /**
     * Fallback after a camera error: reopens the entry screen with the UseSystemCamera extra and
     * finishes this activity.
     */
    private void openSystemCamera() {
        if (getActivity() == null) {
            return;
        }
        try {
            Activity thisActivity = getActivity();
            Intent i = new Intent(thisActivity, EntryActivity.class);
            i.putExtra("UseSystemCamera", true);
            thisActivity.startActivity(i);
            thisActivity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the open thread's steps on the main thread; the weak reference lets the fragment be
     * collected while messages are still queued, and then the messages are dropped.
     */
    private static class InternalHandler extends Handler {

        private WeakReference<CameraPreviewFragment> fragmentRef;

        public InternalHandler(CameraPreviewFragment fragment) {
            this.fragmentRef = new WeakReference<CameraPreviewFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraPreviewFragment fragment = fragmentRef.get();
            if(fragment == null) return;
            switch (msg.what) {
                // The preview is live: set up controls, mark ready, and clear the thread field so
                // a later pause or switch starts a new one.
                case MSG_OPEN_CAMERA_FINISHED:
                    fragment.onPreviewStarted();
                    fragment.setCameraState(CAMERA_STATE_READY);
                    fragment.cameraOpenThread = null;
                    break;
                case MSG_SETUP_PREVIEW_SIZE:
                    fragment.setupPreviewSize();
                    break;
                case MSG_STARTED_PREVIEW:
                    fragment.markPreviewReady();
                    break;
                // Clearing the thread field lets restart code create a new thread before the
                // fallback activity opens.
                case MSG_ERROR:
                    fragment.setCameraState(CAMERA_STATE_OFF);
                    fragment.cameraOpenThread = null;
                    fragment.openSystemCamera();
                    break;
                case MSG_UPDATE_EXPOSURE:
                    fragment.applyExposure(msg.arg1);
                    break;
            }
        }
    }
}
