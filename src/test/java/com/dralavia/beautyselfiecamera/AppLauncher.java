/*
 * Walks the app one activity at a time from its launcher intent. Each hop stops the previous
 * activity and destroys it if it was finishing, builds and resumes the next one, and lets it
 * settle. It then logs the activity's texts and dialogs and saves a screenshot. After that it may
 * tap one queued id and answer a photo pick, then waits for the next started activity. The walk
 * ends when nothing is started within MAX_WAIT or after MAX_HOPS screens. setUpDevice runs before
 * the first activity so that its permission, camera and storage checks pass.
 */
package com.dralavia.beautyselfiecamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import com.dralavia.beautyselfiecamera.config.PrefsHelper;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a user would: the manifest's MAIN/LAUNCHER activity, driven to resumed, then follows
 * the activities it starts. Prints which activity shows and its visible texts, and writes a PNG of each
 * screen to target/screens (or -Dscreens.dir=...). -Dtaps=id1,id2 taps the view with the next of
 * these ids on each screen that has it, as a user would; -Dpick=photo.jpg is the photo a gallery
 * gives back when the app asks for one; -Dcamera.home=true|false puts the user in that arm of the
 * app's "camera as home" test (else the app's own random choice stands). Not a test: surefire skips
 * it unless asked with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    /**
     * Caps the walk at 10 screens, so activities that keep starting one another still end the run.
     */
    private static final int MAX_HOPS = 10;
    /**
     * With 100 ms steps, waiting for the next activity takes at most 100 rounds.
     */
    private static final Duration MAX_WAIT = Duration.ofSeconds(10);
    private static final Duration STEP = Duration.ofMillis(100);

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The result of mkdirs is not checked; if the folder cannot be made, writing the first PNG
        // throws an IOException.
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        setUpDevice(app);
        // Boolean.getBoolean is true only when "camera.home" reads "true" in any case, so any
        // other value saves false.
        if (System.getProperty("camera.home") != null) {
            PrefsHelper.saveAbInit(app, Boolean.getBoolean("camera.home"));
        }

        // The package manager resolves the manifest's MAIN/LAUNCHER activity and returns null when
        // there is none.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        }
        ArrayDeque<String> taps = new ArrayDeque<>();
        // An unset property splits to one empty string, which is skipped, so the queue stays
        // empty.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.trim().isEmpty()) {
                taps.add(tap.trim());
            }
        }
        ActivityController<? extends Activity> controller = null;
        for (int hop = 1; intent != null && hop <= MAX_HOPS; hop++) {
            // From the second hop on, the previous activity is paused and stopped as when a new
            // screen covers it; it is destroyed only if it called finish, so back-stack activities
            // stay alive.
            if (controller != null) {
                Activity previous = controller.get();
                controller.pause().stop();
                if (previous.isFinishing()) {
                    controller.destroy();
                }
            }
            // The component's class is loaded by name; asSubclass throws ClassCastException if it
            // is not an Activity.
            Class<? extends Activity> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            controller = Robolectric.buildActivity(cls, intent).setup();
            Activity activity = controller.get();
            settle();
            System.out.println("[launcher] " + hop + ". showing " + cls.getName());
            for (String t : visibleTexts(activity.getWindow().getDecorView())) {
                System.out.println("[launcher]    text: " + t);
            }
            List<Dialog> dialogs = showingDialogs();
            for (Dialog d : dialogs) {
                System.out.println("[launcher]    dialog " + d.getClass().getName());
                for (String t : visibleTexts(d.getWindow().getDecorView())) {
                    System.out.println("[launcher]       text: " + t);
                }
            }
            // For example, hop 3 showing EntryActivity writes "03-EntryActivity.png"; two digits
            // keep the files in order up to 99.
            File png = new File(dir, String.format("%02d-%s.png", hop, cls.getSimpleName()));
            render(activity, dialogs, png);
            System.out.println("[launcher]    screen: " + png.getAbsolutePath());

            // Only the head of the queue is tried; if this screen lacks that id, it waits for a
            // later screen, so taps happen in the order given.
            if (!taps.isEmpty()) {
                int id = app.getResources().getIdentifier(taps.peek(), "id", app.getPackageName());
                // getIdentifier returns 0 for an unknown name, and the lookup is skipped.
                View target = id == 0 ? null : activity.findViewById(id);
                if (target != null) {
                    System.out.println("[launcher]    taps " + taps.poll());
                    target.performClick();
                }
            }
            // Runs before the wait, so a pick request that the tap just started is answered in the
            // same hop.
            answerPick(activity);
            // Null after MAX_WAIT, which ends the loop.
            intent = waitForStartedActivity(app);
            // Only the latest toast is printed; reset keeps it from being printed again on the
            // next hop.
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("[launcher]    toast: " + ShadowToast.getTextOfLatestToast());
                ShadowToast.reset();
            }
            if (intent != null) {
                System.out.println("[launcher]    -> starts " + intent.getComponent().getClassName());
            }
        }
    }

    /** A phone as users have it: permissions granted, a back and a front camera, storage, OpenGL ES 2.0. */
    private static void setUpDevice(Application app) throws PackageManager.NameNotFoundException {
        PackageInfo info = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // requestedPermissions is null when the manifest asks for none.
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        // Camera id 0 faces back and id 1 faces front.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo camera = new Camera.CameraInfo();
            camera.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, camera);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1<<20 blocks in all with 1<<18 free and available: a quarter of the storage is free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 18, 1 << 18);
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
    }

    /** Gives the screen's background work a moment to finish, as a user waits for it. */
    private static void settle() throws InterruptedException {
        // 20 steps of 100 ms give 2 s of virtual time, plus about 500 ms of real sleep.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(STEP);
            Thread.sleep(25);
        }
    }

    /** A gallery's answer, with the -Dpick photo, to the app's request for a photo. */
    private static void answerPick(Activity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String pick = System.getProperty("pick");
        // A chooser carries the real request in EXTRA_INTENT, which is unwrapped to check its
        // action; the result is still delivered against the intent the activity started.
        Intent asked = request == null ? null : Intent.ACTION_CHOOSER.equals(request.intent.getAction())
                ? (Intent) request.intent.getParcelableExtra(Intent.EXTRA_INTENT) : request.intent;
        // Only pick and get-content requests are answered, and only when -Dpick is set; any other
        // request goes unanswered.
        if (asked != null && pick != null && (Intent.ACTION_PICK.equals(asked.getAction())
                || Intent.ACTION_GET_CONTENT.equals(asked.getAction()))) {
            System.out.println("[launcher]    picks " + pick);
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(pick).getAbsoluteFile())));
        }
    }

    /** Lets the main looper run (virtual time, and background work real time) until an activity start is recorded, or MAX_WAIT. */
    private static Intent waitForStartedActivity(Application app) throws InterruptedException {
        // Each round advances the main looper 100 ms of virtual time and sleeps 20 ms of real
        // time.
        for (Duration waited = Duration.ZERO; waited.compareTo(MAX_WAIT) < 0; waited = waited.plus(STEP)) {
            Intent next = shadowOf(app).getNextStartedActivity();
            // An implicit start, such as a share, has no component and cannot be built; it is
            // taken off the queue and the wait goes on.
            if (next != null && next.getComponent() != null) {
                return next;
            }
            shadowOf(Looper.getMainLooper()).idleFor(STEP);
            Thread.sleep(20);
        }
        return null;
    }

    private static List<Dialog> showingDialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The shown list can hold dialogs that were shown and since dismissed; only those
            // still showing are kept.
            if (d.isShowing()) {
                showing.add(d);
            }
        }
        return showing;
    }

    private static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // isShown is false when this view or any ancestor is not visible, so the whole subtree is
        // skipped.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Only getText is read, so empty views and hints add nothing.
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's decor view, then each showing dialog centred over a dim layer. */
    private static void render(Activity activity, List<Dialog> dialogs, File png) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The bitmap has the decor's laid-out size, so the PNG matches the screen as laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog d : dialogs) {
            View dv = d.getWindow().getDecorView();
            // 0x99 is 153 of 255, about 60% black over what is drawn so far; with several dialogs
            // the layers stack and darken the earlier ones.
            canvas.drawARGB(0x99, 0, 0, 0);
            int save = canvas.save();
            // Centring offset: for example, a 720 px wide bitmap and a 600 px wide dialog give 60
            // px on each side.
            canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f, (bitmap.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            // Restoring undoes the translation, so the next dialog is centred from the origin
            // again.
            canvas.restoreToCount(save);
        }
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
