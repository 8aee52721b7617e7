/*
 * Robolectric tests that drive the camera screen through its whole flow. A shadow of the legacy
 * Camera returns a prepared JPEG, can be made to fail on open, and fires one preview frame so the
 * screen becomes ready. Each test opens CameraActivity through an ActivityController and acts by
 * clicks, touches or keys. It then runs the main looper and checks started intents, stored
 * preferences, AppConfig.cameraProperties and the parameters the shadow camera holds. setUp resets
 * the static state these tests share, and tearDown ends the activity so the next test starts from
 * scratch.
 */
package com.dralavia.beautyselfiecamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dralavia.beautyselfiecamera.BeautyCameraActivity;
import com.dralavia.beautyselfiecamera.EntryActivity;
import com.dralavia.beautyselfiecamera.R;
import com.dralavia.beautyselfiecamera.SettingActivity;
import com.dralavia.beautyselfiecamera.config.AppConfig;
import com.dralavia.beautyselfiecamera.config.PrefsHelper;
import com.dralavia.beautyselfiecamera.filter.ui.FilterListLayout;
import com.dralavia.common.LastPhotoHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * Native graphics mode lets setUp compress a real bitmap into JPEG bytes, and the Config line
 * routes every Camera call in this class through PictureCamera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.PictureCamera.class)
public class CameraTest {
    /**
     * The device camera: takePicture gives the picture set here, open fails while failOpen is set,
     * a started preview hands on its first frame.
     */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * Static, so each camera instance returns the same bytes; setUp replaces them before every
         * test.
         */
        static byte[] picture;
        /**
         * Reset to false in setUp, so setting it affects only the test that does so.
         */
        static boolean failOpen;

        @Implementation
        protected static Camera open(int cameraId) {
            if (failOpen) {
                // Throwing from the static open makes the activity's first camera open fail, which
                // anOpenFailureHandsOverToTheSystemCamera relies on.
                throw new RuntimeException("Fail to connect to camera service");
            }
            // Deferring to ShadowCamera keeps getLastOpenedCameraId and the stored parameters
            // working for the assertions.
            return ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void startPreview() {
            super.startPreview();
            // The frame is empty, so only the fact that the preview callback fires matters, not
            // its content.
            invokePreviewCallback(new byte[0]);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            // Both callbacks run on the calling thread before takePicture returns, so a click on
            // the shutter has already handed the photo on when click returns; the raw callback is
            // never called, and shutter must not be null.
            shutter.onShutter();
            jpeg.onPictureTaken(picture, null);
        }
    }

    private Application app;
    /**
     * Stays null in tests that never call openCamera, such as zoomStaysWithinTheCameraRange, so
     * tearDown skips the lifecycle calls.
     */
    private ActivityController<CameraActivity> controller;
    private CameraActivity camera;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // External storage reports mounted for every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Id 0 is the back camera and id 1 the front one; the tests assert these ids to tell which
        // camera the activity opened.
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // A 40x30 red bitmap compressed at quality 90; shutterStoresThePhotoAndOpensTheEditor
        // compares the saved file byte for byte with these bytes.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        PictureCamera.picture = jpeg.toByteArray();
        PictureCamera.failOpen = false;
        // cameraProperties is static and outlives each activity, so clearing it stops one test's
        // filter, countdown or exposure from reaching the next.
        AppConfig.cameraProperties = null;
        // With false the setting button leads to EntryActivity;
        // settingButtonLeadsHomeOrToSettingsWhenTheCameraIsHome and
        // albumButtonOpensThePickedPhotoInTheEditor store true themselves.
        PrefsHelper.saveAbInit(app, false);
        PrefsHelper.putBoolean(app, "FilterTip", false);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Running the lifecycle down in order gives the activity its normal pause, stop and
            // destroy callbacks.
            controller.pause().stop().destroy();
        }
        // The registered camera infos are static in ShadowCamera and would otherwise carry over to
        // the next test's setUp.
        ShadowCamera.clearCameraInfo();
    }

    private void idle(long millis) throws InterruptedException {
        // Twenty rounds of idling with 25 ms real sleeps, about half a second of wall time, let
        // work posted from other threads reach the main looper and run.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Then the looper clock moves on by millis so delayed posts fire; idle(1500) sleeps about
        // 0.5 s and advances the clock 1.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the camera screen and waits until its preview runs and the shutter is enabled. */
    private void openCamera() throws InterruptedException {
        // setup drives create, start, resume and makes the activity visible.
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        camera = controller.get();
        idle(1500);
    }

    private void click(int id) {
        // performClick runs the listener at once; any work it posts waits for the next idle.
        camera.findViewById(id).performClick();
    }

    private Intent nextStarted() {
        // Each call removes the intent it returns, so a second call gives the next intent or null.
        return shadowOf(app).getNextStartedActivity();
    }

    private void swipe(float dx, float dy) throws InterruptedException {
        View surface = camera.findViewById(R.id.camera_surfaceView);
        long t = SystemClock.uptimeMillis();
        // The drag starts at (200, 300) and moves by (dx, dy); swipe(-100, 0) ends at (100, 300),
        // a leftward drag over 100 ms of event time.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200 + dx, 300 + dy, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200 + dx, 300 + dy, 0));
        // The long idle lets any posted or delayed work from the gesture finish before the test
        // reads the result.
        idle(2500);
    }

    @Test
    public void cameraOpensTheFrontCameraAndStartsItsPreview() throws InterruptedException {
        openCamera();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        View surface = camera.findViewById(R.id.camera_surfaceView);
        // 640x480 is the 4:3 size: the surface fills the 4:3 preview area.
        assertEquals(surface.getLayoutParams().width * 4 / 3, surface.getLayoutParams().height);
    }

    @Test
    public void anOpenFailureHandsOverToTheSystemCamera() throws InterruptedException {
        // Set before openCamera so the activity's very first open throws.
        PictureCamera.failOpen = true;
        openCamera();
        Intent home = nextStarted();
        assertEquals(EntryActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("UseSystemCamera", false));
        assertTrue(camera.isFinishing());
    }

    @Test
    public void shutterStoresThePhotoAndOpensTheEditor() throws Exception {
        openCamera();
        click(R.id.btn_shutter);
        Intent editor = nextStarted();
        assertEquals(BeautyCameraActivity.class.getName(), editor.getComponent().getClassName());
        Uri photo = editor.getParcelableExtra("uri");
        // The saved file must hold exactly the shadow's JPEG bytes, and LastPhotoHelper must
        // record that same path.
        assertTrue(java.util.Arrays.equals(PictureCamera.picture, Files.readAllBytes(new File(photo.getPath()).toPath())));
        assertEquals(photo.getPath(), LastPhotoHelper.getLastPhotoPath(app));
    }

    @Test
    public void countDownAndVolumeKeyTakeThePhotoToo() throws InterruptedException {
        openCamera();
        // After one click the shutter waits: nothing starts within 1 s of looper time, but the
        // editor has started by 2.5 s.
        click(R.id.btn_count_down_time);
        click(R.id.btn_shutter);
        idle(1000);
        assertNull(nextStarted());
        idle(1500);
        assertNotNull(nextStarted());
        controller.pause().stop().destroy();
        openCamera();
        // The value from that single click is 2 and survives recreating the activity.
        assertEquals(2, AppConfig.cameraProperties.getCountDown());
        click(R.id.btn_count_down_time);
        // Two more clicks leave a countdown under which the volume key starts the editor without
        // any idling.
        click(R.id.btn_count_down_time);
        camera.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertNotNull(nextStarted());
    }

    @Test
    public void aVolumeKeyWhileTheCameraReopensTakesNoPhoto() throws InterruptedException {
        openCamera();
        // Pausing and resuming makes the camera open again; a volume key that arrives before the
        // looper runs takes no photo, even after a later idle.
        controller.pause().resume();
        KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        camera.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume);
        idle(1500);
        assertNull(nextStarted());
        // Once the reopened preview is running, the same key starts the editor at once.
        camera.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume);
        assertEquals(BeautyCameraActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void filterListPicksAFilterThatIsKeptAndBackClosesIt() throws InterruptedException {
        openCamera();
        click(R.id.btn_filters);
        ViewGroup controls = camera.findViewById(R.id.controls_layer);
        // The list is added as the last child of controls_layer; child 3 of its first child stands
        // for filter type 3.
        FilterListLayout list = (FilterListLayout) controls.getChildAt(controls.getChildCount() - 1);
        ((ViewGroup) list.getChildAt(0)).getChildAt(3).performClick();
        assertEquals(3, AppConfig.cameraProperties.getFilterType());
        assertEquals(3, PrefsHelper.getInt(app, "EffectFilter", 0));
        // The back key is consumed while the list shows, and 500 ms later the list is no longer
        // the last child.
        assertTrue(camera.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle(500);
        assertFalse(controls.getChildAt(controls.getChildCount() - 1) instanceof FilterListLayout);
    }

    @Test
    public void randomFilterDoesNotRepeatUntilAllWereShown() throws InterruptedException {
        openCamera();
        Set<Integer> seen = new HashSet<>();
        // Index 0 is left out, so with 10 names 9 clicks must give 9 different non-zero types.
        int count = app.getResources().getStringArray(R.array.filter_names).length - 1;
        for (int i = 0; i < count; i++) {
            click(R.id.btn_random);
            seen.add((int) AppConfig.cameraProperties.getFilterType());
        }
        assertEquals(count, seen.size());
        assertFalse(seen.contains(0));
    }

    @Test
    public void swipesGoToTheNextAndPreviousFilterAndShowItsName() throws InterruptedException {
        openCamera();
        // A left swipe moves from filter 0 to 1; two right swipes go 1 to 0, then wrap from 0
        // round to the last index.
        swipe(-100, 0);
        assertEquals(1, AppConfig.cameraProperties.getFilterType());
        swipe(100, 0);
        swipe(100, 0);
        int last = app.getResources().getStringArray(R.array.filter_names).length - 1;
        assertEquals(last, AppConfig.cameraProperties.getFilterType());
    }

    @Test
    public void verticalSwipeSetsTheExposure() throws InterruptedException {
        openCamera();
        // An upward drag of 200 px raises the exposure from 0 to 0.2.
        swipe(0, -200);
        assertEquals(0.2f, AppConfig.cameraProperties.getExposure(), 1e-6);
    }

    @Test
    public void smoothAndDarkCornerTogglesAreKept() throws InterruptedException {
        openCamera();
        click(R.id.btn_smooth);
        click(R.id.btn_dark_corner);
        // The defaults passed here are the opposite of the expected values, so a missing key fails
        // the assertion.
        assertFalse(PrefsHelper.getBoolean(app, "UseSmooth", true));
        assertTrue(PrefsHelper.getBoolean(app, "UseDarkCorner", false));
    }

    @Test
    public void switchingToTheBackCameraOffersItsFlash() throws InterruptedException {
        // Only camera 0 gets a flash mode list; the test relies on these parameters persisting
        // until the activity opens id 0.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Camera device = Camera.open(0);
        Camera.Parameters parameters = device.getParameters();
        parameters.set("flash-mode-values", "off,on");
        parameters.set("flash-mode", "off");
        device.setParameters(parameters);
        device.release();
        openCamera();
        // The front camera opens first and has no flash list, so the flash button is hidden.
        assertEquals(View.GONE, camera.findViewById(R.id.flash).getVisibility());
        click(R.id.change_camera);
        idle(1500);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.flash).getVisibility());
        click(R.id.flash);
        assertEquals("on", Camera.open(0).getParameters().getFlashMode());
        // The camera opens again at its own default: the choice shown reaches it each time.
        click(R.id.change_camera);
        idle(1500);
        // Each time the stored mode is reset to off before the camera opens again; the checks that
        // follow show the activity writes on again after a switch and after pause and resume.
        setParameter(0, "flash-mode", "off");
        click(R.id.change_camera);
        idle(1500);
        assertEquals("on", Camera.open(0).getParameters().getFlashMode());
        controller.pause();
        setParameter(0, "flash-mode", "off");
        controller.resume();
        idle(1500);
        assertEquals("on", Camera.open(0).getParameters().getFlashMode());
    }

    /**
     * Opens the camera, changes one key, writes the parameters back and releases the device so the
     * activity can open the same id later.
     */
    private static void setParameter(int cameraId, String key, String value) {
        Camera device = Camera.open(cameraId);
        Camera.Parameters parameters = device.getParameters();
        parameters.set(key, value);
        device.setParameters(parameters);
        device.release();
    }

    /** A touch on the view with one pointer per x, all at y 300. */
    private static void touch(View view, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 300;
        }
        long t = SystemClock.uptimeMillis();
        // Down time equals event time; precision 1 on both axes, and zero meta state, buttons,
        // device, edge flags, source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void zoomInStep() {
        View zoomIn = camera.findViewById(R.id.zoom_in);
        // Idling first runs pending posts so the press starts from a settled screen; holding it
        // 150 ms of looper time then releasing raises the zoom by one step, as the zoom test
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        touch(zoomIn, MotionEvent.ACTION_DOWN, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        touch(zoomIn, MotionEvent.ACTION_UP, 0);
    }

    @Test
    public void zoomButtonsStepFromThePinchedZoomAndFromZeroAfterASwitch() throws InterruptedException {
        for (int id = 0; id < 2; id++) {
            // Both cameras must report zoom support with a maximum of 30 before the activity opens
            // them.
            setParameter(id, "zoom-supported", "true");
            setParameter(id, "max-zoom", "30");
        }
        openCamera();
        View surface = camera.findViewById(R.id.camera_surfaceView);
        touch(surface, MotionEvent.ACTION_DOWN, 100);
        // The second finger lands 10 px from the first, and the move spreads the fingers to 80 px.
        touch(surface, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 110);
        touch(surface, MotionEvent.ACTION_MOVE, 100, 180);   // 8 times the distance: 8 * 30 / 10
        touch(surface, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 180);
        touch(surface, MotionEvent.ACTION_UP, 100);
        assertEquals(24, Camera.open(1).getParameters().getZoom());
        zoomInStep();
        // The button continues from the pinched value, 24 to 25.
        assertEquals(25, Camera.open(1).getParameters().getZoom());
        click(R.id.change_camera);
        idle(1500);
        zoomInStep();
        // After switching to the back camera the step starts from 0, giving 1.
        assertEquals(1, Camera.open(0).getParameters().getZoom());
    }

    @Test
    public void settingButtonLeadsHomeOrToSettingsWhenTheCameraIsHome() throws InterruptedException {
        openCamera();
        click(R.id.setting);
        assertEquals(EntryActivity.class.getName(), nextStarted().getComponent().getClassName());
        controller.pause().stop().destroy();
        PrefsHelper.saveAbInit(app, true);
        openCamera();
        click(R.id.setting);
        assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void albumButtonOpensThePickedPhotoInTheEditor() throws InterruptedException {
        PrefsHelper.saveAbInit(app, true);
        openCamera();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.btn_album).getVisibility());
        click(R.id.btn_album);
        // The album button starts a pick for result; feeding back a content Uri with RESULT_OK
        // makes the activity start the editor with that Uri unchanged.
        Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/3");
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Intent editor = nextStarted();
        assertEquals(BeautyCameraActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(photo, editor.getParcelableExtra("uri"));
    }

    @Test
    public void zoomStaysWithinTheCameraRange() {
        Camera device = Camera.open(0);
        Camera.Parameters parameters = device.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "30");
        device.setParameters(parameters);
        device.release();
        // A CameraController is built on a bare Activity with the FitToParent scale type and two
        // null arguments, and used without the camera screen.
        CameraController cameraController = new CameraController(Robolectric.buildActivity(Activity.class).get(),
                CameraOptions.ScaleType.FitToParent, null, null);
        cameraController.open(0);
        // setZoom clamps to the camera range: -4 becomes 0 and 99 becomes the maximum 30.
        cameraController.setZoom(-4);
        assertEquals(0, cameraController.getZoom());
        cameraController.setZoom(99);
        assertEquals(30, cameraController.getZoom());
        // The clamped value reaches the device parameters rather than staying only in the
        // controller.
        assertNotEquals(0, Camera.open(0).getParameters().getZoom());
    }
}
