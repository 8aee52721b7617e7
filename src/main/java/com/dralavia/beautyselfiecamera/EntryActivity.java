/*
 * Home screen that sends the user to the in-app camera, the system camera, a gallery picker or the
 * last saved photo, and passes the chosen or captured image Uri on to BeautyCameraActivity.
 * onCreate can forward straight to the camera and finish before any layout is built. Otherwise it
 * inflates the layout, binds the buttons and starts two worker threads: one decodes the backdrop
 * and the other builds a tinted thumbnail of the last photo. Launch choices are stored in static
 * AppConfig fields, and onResume reads them to reopen a source once. dispatchKeyEvent handles back
 * presses by showing an exit promotion, showing a toast, or ending the process on a second press
 * within two seconds.
 */
package com.dralavia.beautyselfiecamera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cc.promote.ExitDialog;
import com.cc.promote.data.PromoteData;
import com.facebook.appevents.AppEventsLogger;
import com.dralavia.beautyselfiecamera.camera.CameraActivity;
import com.dralavia.beautyselfiecamera.camera.CameraFacing;
import com.dralavia.beautyselfiecamera.camera.CameraGate;
import com.dralavia.beautyselfiecamera.config.AppConfig;
import com.dralavia.beautyselfiecamera.config.PrefsHelper;
import com.dralavia.beautyselfiecamera.util.BitmapUtil;
import com.dralavia.beautyselfiecamera.util.ImageProcessor;
import com.dralavia.common.ClickTracker;
import com.dralavia.common.DebugLogger;
import com.dralavia.common.DisplayUtil;
import com.dralavia.common.LastPhotoHelper;
import com.dralavia.common.StorageUtil;
import com.dralavia.common.ToastUtil;
import com.dralavia.common.analytics.Analytics;
import com.dralavia.common.analytics.AnalyticsFlags;
import com.dralavia.common.startup.StartupChecker;

import java.io.File;

public class EntryActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Full-screen backdrop decoded on a worker thread. It is recycled in onDestroy, or in the
     * posted check when the screen is already closing by the time decoding ends.
     */
    private Bitmap backgroundBitmap;
    /**
     * Tinted thumbnail of the last saved photo. The worker in loadRecentPhotoThumbnail writes it,
     * and onDestroy recycles it.
     */
    private Bitmap recentBitmap;

    private ImageView beautyImage;
    private ImageView albumImage;
    private ImageView cameraImage;
    private ImageView recentImage;
    private RelativeLayout recentButton;

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult. A capture
     * result is read back from the fixed camera.jpg file, and a gallery result from the returned
     * Intent's data.
     */
    private final int imageCaptureRequest = 1;
    private final int galleryRequest = 2;
    /**
     * backPressCount, previousBackTime and lastBackTime together drive the
     * press-back-twice-to-exit rule in dispatchKeyEvent.
     */
    private int backPressCount = 0;
    private long previousBackTime;
    private long lastBackTime;
    /**
     * Exit promotion dialog while it is shown. onPause dismisses it, and its listener callbacks
     * set it back to null.
     */
    private ExitDialog exitDialog;

    private final DebugLogger logger = new DebugLogger(this);

    /**
     * Returns whether external storage is mounted and shows a toast when it is not. onClick uses
     * it to gate the camera, library and recent buttons.
     */
    private boolean checkSdCardMounted() {
        boolean sdCardMounted = StorageUtil.isSdCardMounted();
        if (!sdCardMounted) {
            ToastUtil.show(getApplicationContext(), R.string.sd_card_not_mounted_hint);
            return false;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception during setup finishes the activity. The analytics calls after this try
        // still run in that case.
        try {
            super.onCreate(savedInstanceState);

            Intent intent = getIntent();
            if (intent != null) {
                // Only the presence of the UseSystemCamera extra counts, not its value. The system
                // camera is launched and home is still built beneath it to receive the result.
                boolean showMainPage = intent.hasExtra("UseSystemCamera");
                if (showMainPage) {
                    launchSystemCamera();
                } else if (CameraGate.isCameraAvailable() && PrefsHelper.isCameraHome(this)) {
                    openCamera();
                    // Home is built after all when the camera could not be opened.
                    if (isFinishing()) {
                        return;
                    }
                }
            } else if (CameraGate.isCameraAvailable() && PrefsHelper.isCameraHome(this)) {
                openCamera();
                if (isFinishing()) {
                    return;
                }
            }

            // Writes a CRLF line break before the entry marker in the debug log.
            logger.writeRaw("\r\n");
            logger.log("Enter Home");

            setContentView(R.layout.main);

            // contentFailed comes from BaseActivity. When it is set, no views are bound and
            // neither worker thread starts.
            if (contentFailed) {
                return;
            }

            initSaveAndShareFormat();
            bindViews();
            loadRecentPhotoThumbnail();
            showPromoDialog();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            System.gc();
        }

        // Reached only when onCreate did not return early, which includes the case after a caught
        // exception.
        Analytics.logPageView(this, "Home");
        // A true flag keyed by this class name fires one Flow event and is then reset, so later
        // creations do not repeat it until it is set again. The same flag pattern is set here for
        // CameraActivity and BeautyCameraActivity before they are started.
        if (AnalyticsFlags.getFlag(this, EntryActivity.class.getName(), false)) {
            Analytics.logEvent(this, "Flow", "Home", "");
            AnalyticsFlags.setFlag(this, EntryActivity.class.getName(), false);
        }
    }

    /**
     * Asks the system camera to write its picture to camera.jpg at the root of external storage.
     * onActivityResult rebuilds the same path for imageCaptureRequest, so both file names must
     * match. Failures, such as no app handling the intent, are only logged.
     */
    private void launchSystemCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "camera.jpg")));
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            startActivityForResult(intent, imageCaptureRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.startScreen(this, "Home");
    }

    @Override
    public void onResume() {
        super.onResume();

        // pendingOpen is never set in this class. When it is true on resume, the stored launch
        // source is reopened and the flag is cleared so that a later resume does not repeat the
        // launch. A NONE source only clears the flag.
        if (!contentFailed) {
            if (AppConfig.pendingOpen) {
                if (AppConfig.launchSource == AppConfig.LaunchSource.CAMERA) {
                    openCamera();
                } else if (AppConfig.launchSource == AppConfig.LaunchSource.GALLERY) {
                    openGallery();
                }
                AppConfig.pendingOpen = false;
            }

            try {
                // Any exception from loading the AsyncTask class, including
                // ClassNotFoundException, skips app-event activation without an error.
                Class.forName("android.os.AsyncTask");
                AppEventsLogger.activateApp(this.getApplicationContext());
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Gated on the same contentFailed check as onResume, so activation and deactivation of app
        // events stay paired.
        if (!contentFailed) {
            try {
                // Dismisses the exit dialog when the screen pauses. Any Throwable from dismiss is
                // swallowed so that pausing cannot crash.
                if (exitDialog != null) {
                    exitDialog.dismiss();
                }
            } catch (Throwable ignored) {
            }

            try {
                AppEventsLogger.deactivateApp(this.getApplicationContext());
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.e("Home", "on destroy");
        // Frees the backdrop and the thumbnail when the screen is destroyed.
        BitmapUtil.recycle(backgroundBitmap);
        backgroundBitmap = null;
        BitmapUtil.recycle(recentBitmap);
        recentBitmap = null;
    }

    /**
     * Stores format code 2 for both saving and sharing in the package-named preferences,
     * overwriting any earlier value on every home creation. It then marks AppConfig.formatsReady.
     * commit writes synchronously on the UI thread.
     */
    private void initSaveAndShareFormat() {
        SharedPreferences editor = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        editor.edit().putInt("SAVE_FORMAT", 2).commit();

        editor = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        editor.edit().putInt("SHARE_FORMAT", 2).commit();

        AppConfig.formatsReady = true;
    }

    /**
     * Looks up the home buttons, routes their clicks to onClick and starts the backdrop decode. It
     * must run after setContentView because every lookup reads the inflated layout.
     */
    private void bindViews() {
        RelativeLayout cameraButton = (RelativeLayout) findViewById(R.id.camera_button);
        cameraImage = (ImageView) findViewById(R.id.camera_img);
        RelativeLayout loadButton = (RelativeLayout) findViewById(R.id.load_button);
        albumImage = (ImageView) findViewById(R.id.album_img);
        ImageView setButton = (ImageView) findViewById(R.id.set_button);
        recentButton = (RelativeLayout) findViewById(R.id.recent_button);
        recentImage = (ImageView) findViewById(R.id.recent_img);

        cameraButton.setOnClickListener(this);
        loadButton.setOnClickListener(this);
        setButton.setOnClickListener(this);
        recentButton.setOnClickListener(this);

        loadBackgroundBitmap();
    }

    /**
     * Decoding runs off the UI thread and only the setImageBitmap is posted back. A null result
     * leaves the image empty; a screen that is closing by then recycles the bitmap instead.
     */
    private void loadBackgroundBitmap() {
        beautyImage = (ImageView) findViewById(R.id.magic_beauty);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Written on the worker thread and read in the posted Runnable. A screen width of
                // 0, or a failed decode, leaves the field null.
                backgroundBitmap = decodeScaledBitmap(R.drawable.bg, DisplayUtil.getScreenWidth(EntryActivity.this));

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isChangingConfigurations()) {
                            BitmapUtil.recycle(backgroundBitmap);
                            backgroundBitmap = null;
                            return;
                        }
                        beautyImage.setImageBitmap(backgroundBitmap);
                    }
                });
            }
        }).start();
    }

    /**
     * Decodes a drawable resource in two passes: a bounds-only probe, then a decode with a sample
     * size that brings the width close to targetWidth. If that decode, or the 100dp test
     * allocation after it, runs out of memory, it retries once with a coarser sample size. It
     * returns null when targetWidth is not positive, when the bounds are unreadable, or when both
     * attempts fail.
     */
    private Bitmap decodeScaledBitmap(int resId, int targetWidth) {
        if (targetWidth <= 0) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Turning off density scaling means outWidth is the resource's stored pixel width rather
        // than a scaled width.
        options.inScaled = false;
        BitmapFactory.decodeResource(getResources(), resId, options);
        // BitmapFactory reports -1 for both dimensions when the bounds cannot be decoded.
        if (options.outWidth == -1 || options.outHeight == -1) {
            return null;
        }

        // Truncating division: a 2160 px wide image for a 1080 px screen gives 2, while 1600 px
        // gives 1.48, which truncates to 1. Images narrower than the screen give 0, which becomes
        // 1. The decoder itself rounds a value such as 3 down to 2.
        int inSampleSize = (int) (options.outWidth * 1.0f / targetWidth);
        if (inSampleSize < 1) {
            inSampleSize = 1;
        }
        options.inSampleSize = inSampleSize;

        Bitmap bitmap = null;
        Bitmap thumb = null;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            bitmap = BitmapFactory.decodeResource(getResources(), resId, options);
            // Check that memory is still left for another bitmap after the decode
            int thumbSize = DisplayUtil.dpToPx(this, 100.0f);
            // The test bitmap is always recycled in finally, because only its allocation matters.
            // An OutOfMemoryError here also discards the decoded image and sends control to the
            // retry.
            thumb = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            BitmapUtil.recycle(bitmap);
            bitmap = null;
            e.printStackTrace();
        } catch (Exception e) {
            BitmapUtil.recycle(bitmap);
            bitmap = null;
            e.printStackTrace();
        } finally {
            BitmapUtil.recycle(thumb);
        }

        // computeSampleSize rounds the size up, and if that did not raise it, the size is doubled,
        // so the retry always samples more coarsely. Examples: 2 rounds to 2 and doubles to 4; 3
        // rounds to 4; 12 rounds to 16. The retry has no memory test.
        if (bitmap == null) {
            try {
                int originalSampleSize = inSampleSize;
                inSampleSize = computeSampleSize(inSampleSize);
                if (inSampleSize <= originalSampleSize) {
                    inSampleSize *= 2;
                }
                options.inSampleSize = inSampleSize;
                bitmap = BitmapFactory.decodeResource(getResources(), resId, options);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                bitmap = null;
            } catch (Exception e) {
                e.printStackTrace();
                bitmap = null;
            }
        }

        return bitmap;
    }

    /**
     * Rounds a sample size up. Values above 8 go to the next multiple of 8, so 9 becomes 16 and 16
     * stays 16. Smaller values go to the next power of two, so 3 becomes 4, 5 becomes 8, and 1 and
     * 4 stay as they are.
     */
    private int computeSampleSize(int inSampleSize) {
        if (inSampleSize > 8) {
            return (inSampleSize + 7) / 8 * 8;
        }
        // Round up to the next power of two
        int sampleSize;
        // The loop body is empty on purpose: the shift in the update clause does the work and
        // stops at the first power of two not below inSampleSize.
        for (sampleSize = 1; sampleSize < inSampleSize; sampleSize <<= 1) {
        }
        return sampleSize;
    }

    @Override
    public void onClick(View v) {
        // Settings leaves home and finishes it. Camera, library and recent need mounted storage;
        // without it they only record the click and show the storage toast.
        switch (v.getId()) {
            case R.id.set_button:
                ClickTracker.track("Setting");
                logger.log("User click Setting");
                Analytics.logEvent(this, "Button", "Setting", "");
                startActivity(new Intent(this, SettingActivity.class));
                finish();
                break;
            case R.id.camera_button:
                ClickTracker.track("Camera");
                logger.log("User click camera");
                if (checkSdCardMounted()) {
                    Analytics.logEvent(this, "Button", "Camera", "");
                    openCamera();
                }
                break;
            case R.id.load_button:
                ClickTracker.track("Library");
                logger.log("User click Library");
                if (checkSdCardMounted()) {
                    Analytics.logEvent(this, "Button", "Library", "");
                    openGallery();
                }
                break;
            case R.id.recent_button:
                ClickTracker.track("Recent");
                logger.log("User click Recent");
                if (checkSdCardMounted()) {
                    Analytics.logEvent(this, "Button", "Recent", "");
                    openRecentPhoto();
                }
                break;
        }
    }

    /**
     * Records the gallery as the launch source and resets the camera facing before starting
     * anything. It prefers an ACTION_PICK image picker and falls back to the document chooser when
     * no picker resolves or starting one throws. Both paths report back under galleryRequest.
     */
    private void openGallery() {
        try {
            AppConfig.launchSource = AppConfig.LaunchSource.GALLERY;
            AppConfig.cameraFacing = CameraFacing.UNKNOWN;
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, galleryRequest);
            } else {
                openDocumentPicker();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            openDocumentPicker();
        }
    }

    /**
     * Fallback picker that shows openable image content through an untitled system chooser,
     * reporting under galleryRequest. A failure here is only logged, so the tap then has no
     * visible effect.
     */
    private void openDocumentPicker() {
        try {
            AppConfig.launchSource = AppConfig.LaunchSource.GALLERY;
            AppConfig.cameraFacing = CameraFacing.UNKNOWN;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, null), galleryRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs mounted storage. With a camera available, it sets the analytics flag keyed by
     * CameraActivity, starts that activity and finishes home. Otherwise it launches the system
     * camera and stays here for the result. onCreate and onResume call it without the
     * checkSdCardMounted gate, so this check covers them.
     */
    private void openCamera() {
        if (StorageUtil.isSdCardMounted()) {
            AppConfig.launchSource = AppConfig.LaunchSource.CAMERA;
            AppConfig.cameraFacing = CameraFacing.UNKNOWN;
            if (CameraGate.isCameraAvailable()) {
                AnalyticsFlags.setFlag(this, CameraActivity.class.getName(), true);
                startActivity(new Intent(this, CameraActivity.class));
                finish();
            } else {
                launchSystemCamera();
            }
        } else {
            ToastUtil.show(this, R.string.sdcard_unmonut);
        }
    }

    /**
     * On a worker thread, reads the last saved photo path, decodes the image at about 84dp, passes
     * it through correctOrientation with its file path, and tints it. The result is posted into
     * the recent button along with press feedback. A missing path, a missing file, a null decode
     * or any Throwable falls through to the placeholder post at the end.
     */
    private void loadRecentPhotoThumbnail() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String photoPath = LastPhotoHelper.getLastPhotoPath(EntryActivity.this);
                    if (photoPath != null && !photoPath.isEmpty()) {
                        File photoFile = new File(photoPath);
                        if (photoFile.exists()) {
                            Uri photoUri = Uri.fromFile(photoFile);
                            int targetSize = DisplayUtil.dpToPx(EntryActivity.this, 84.0f);
                            Bitmap sourceBitmap = BitmapUtil.decode(EntryActivity.this, photoUri, targetSize, -1, true);
                            if (sourceBitmap != null) {
                                sourceBitmap = ImageProcessor.correctOrientation(sourceBitmap, photoUri.getPath());
                                recentBitmap = BitmapUtil.tintBitmap(
                                        sourceBitmap,
                                        getResources().getColor(R.color.seekbar_bg_selected)
                                );
                                BitmapUtil.recycle(sourceBitmap);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        recentImage.setImageBitmap(recentBitmap);
                                        recentButton.setEnabled(true);
                                        recentButton.setOnTouchListener(new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View v, MotionEvent event) {
                                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                                    // Sets the thumbnail alpha to 204 of 255 while
                                                    // pressed and back to 255 on release. Returning
                                                    // false lets the click still reach onClick.
                                                    recentImage.setAlpha(204);
                                                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                                    recentImage.setAlpha(255);
                                                }
                                                return false;
                                            }
                                        });
                                    }
                                });
                                // Returning here skips the placeholder post below.
                                return;
                            }
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // Placeholder: a gray oval background with no image, and the image view disabled.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recentImage.setBackgroundResource(R.drawable.gray_oval);
                        recentImage.setImageDrawable(null);
                        recentImage.setEnabled(false);
                    }
                });
            }
        }).start();
    }

    /**
     * Opens the last saved photo in the editor. The NONE launch source means onResume will not
     * reopen a picker for it. An empty path or a deleted file makes the tap do nothing.
     */
    private void openRecentPhoto() {
        String photoPath = LastPhotoHelper.getLastPhotoPath(this);
        if (photoPath == null || photoPath.isEmpty()) {
            return;
        }

        File photoFile = new File(photoPath);
        if (photoFile.exists()) {
            Uri photoUri = Uri.fromFile(photoFile);
            AppConfig.launchSource = AppConfig.LaunchSource.NONE;
            AppConfig.cameraFacing = CameraFacing.UNKNOWN;
            openBeautyCamera(photoUri);
        }
    }

    /**
     * Results other than RESULT_OK, such as a cancelled picker, are ignored. A capture result is
     * read from camera.jpg and broadcast to the media scanner. A gallery result takes the Intent's
     * data Uri, and a null Intent shows an error toast instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            Uri imageUri = null;

            if (requestCode == imageCaptureRequest) {
                File cameraFile = new File(Environment.getExternalStorageDirectory(), "camera.jpg");
                imageUri = Uri.fromFile(cameraFile);
                Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", imageUri);
                sendBroadcast(mediaScanIntent);
            } else if (requestCode == galleryRequest) {
                if (intent != null) {
                    imageUri = intent.getData();
                } else {
                    Toast.makeText(this, getString(R.string.error_text), Toast.LENGTH_LONG).show();
                    return;
                }
            }

            if (imageUri != null) {
                openBeautyCamera(imageUri);
            }
        }
    }

    /**
     * Sets the storage directory and the analytics flag keyed by BeautyCameraActivity. It then
     * passes the Uri under the "uri" extra and finishes home.
     */
    private void openBeautyCamera(Uri imageUri) {
        StorageUtil.setStorageDir(StorageUtil.getStorageDir(this));
        AnalyticsFlags.setFlag(this, BeautyCameraActivity.class.getName(), true);
        Intent intent = new Intent(this, BeautyCameraActivity.class);
        intent.putExtra("uri", imageUri);
        startActivity(intent);
        finish();
    }

    private void showExitToast() {
        try {
            Toast.makeText(this, R.string.exit_toast_text, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Finishes home. If MessengerReplyActivity or CaptureImageActivity shares this task, the first
     * match found gets RESULT_CANCELED, is finished and has its static reference cleared. Then the
     * process is killed.
     */
    private void exitApp() {
        finish();
        if (MessengerReplyActivity.isSameTask(this)) {
            MessengerReplyActivity.currentActivity.setResult(RESULT_CANCELED);
            MessengerReplyActivity.currentActivity.finish();
            MessengerReplyActivity.currentActivity = null;
        } else if (CaptureImageActivity.isSameTask(this)) {
            CaptureImageActivity.instance.setResult(RESULT_CANCELED);
            CaptureImageActivity.instance.finish();
            CaptureImageActivity.instance = null;
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Runs the startup checker and returns whether it should show. onCreate ignores the returned
     * value.
     */
    public boolean showPromoDialog() {
        StartupChecker startupChecker = new StartupChecker();
        startupChecker.init(this);
        return startupChecker.shouldShow(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes every back key-down; key-ups and other keys go to the default handler. When the
        // exit promotion is shown, it takes the place of counting for that press.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // A second back press within two seconds exits the app
            if (!showExitPromote()) {
                previousBackTime = lastBackTime;
                lastBackTime = System.currentTimeMillis();
                // Example: the very first press finds lastBackTime at 0, so the gap is huge, the
                // count is set to 1 and the toast shows. A press 1500 ms later is within 2000 ms,
                // so the count reaches 2 and exitApp runs. A press 2500 ms after the previous one
                // starts again at 1.
                if (lastBackTime - previousBackTime < 2000) {
                    backPressCount++;
                    if (backPressCount == 1) {
                        showExitToast();
                    } else if (backPressCount == 2) {
                        exitApp();
                    }
                } else {
                    backPressCount = 1;
                    showExitToast();
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Shows the exit promotion at most once per 24 hours, measured from the time PromoteData saved
     * at the last showing. It returns true only when the dialog had a promotion and was shown.
     * Inside that window, or when creating the dialog throws, it returns false and back-press
     * counting goes on.
     */
    public boolean showExitPromote() {
        boolean isReady = false;
        if (System.currentTimeMillis() > (PromoteData.getLastExitDialogTime(this) + 24 * 60 * 60 * 1000L)) {
            try {
                // onExit runs exitApp, which kills the process. A promotion click only clears the
                // field and logs the clicked name.
                exitDialog = new ExitDialog(this, 0, PromoteData.getExitPromote(this), new ExitDialog.OnExitListener() {
                    @Override
                    public void onExit() {
                        exitApp();
                        exitDialog = null;
                    }

                    @Override
                    public void onPromoteClick(String name) {
                        exitDialog = null;
                        Analytics.logEvent(EntryActivity.this, "ExitPromote", "Google play", name);
                    }
                });
                isReady = exitDialog.hasPromote();
                if (isReady) {
                    Analytics.logEvent(this, "ExitPromote", "Exit", "");
                    exitDialog.show(getSupportFragmentManager(), "ExitDialog");
                    PromoteData.saveExitDialogTime(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isReady;
    }
}
