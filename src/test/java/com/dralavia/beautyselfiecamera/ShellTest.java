/*
 * Checks the app's entry screens and settings navigation under Robolectric: the launcher, home,
 * settings, language, thanks and legal screens. setUp gives every test a device reporting OpenGL
 * ES 2.0, mounted external storage and an A/B-init preference of false, so the normal home is
 * used; a test that needs another case overrides one of these before it builds its activity.
 * Navigation is checked by popping the next started intent from the application shadow and
 * comparing its component class through assertStarts. Dialogs and toasts are read from
 * Robolectric's shadows, after idling the main looper wherever the screen posts work.
 */
package com.dralavia.beautyselfiecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.dralavia.beautyselfiecamera.camera.CameraActivity;
import com.dralavia.beautyselfiecamera.config.AppConfig;
import com.dralavia.beautyselfiecamera.config.PrefsHelper;
import com.dralavia.common.CrashReporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // reqGlEsVersion keeps the major version in the high 16 bits and the minor version in the
        // low 16 bits, so 0x20000 means ES 2.0 and 0x10000 means ES 1.0.
        setGlVersion(0x20000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The start-up A/B test chose an arm at random: these tests use the normal home.
        PrefsHelper.saveAbInit(app, false);
    }

    /**
     * Replaces the configuration that the shadow ActivityManager reports, so it only affects
     * activities built after it runs.
     */
    private void setGlVersion(int version) {
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = version;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * A null intent fails with "nothing started" instead of a NullPointerException from
     * getComponent.
     */
    private static void assertStarts(Class<?> expected, Intent intent) {
        assertNotNull("nothing started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /**
     * Nothing is built in this test, so these values must already hold once the test application
     * exists: the first-run flag, both preferences stored as false, and a start count of 1.
     */
    @Test
    public void startWritesFirstRunDefaultsAndCountsStarts() {
        assertTrue(AppConfig.firstRun);
        assertFalse(PrefsHelper.getBoolean(app, "NewUser", true));
        assertFalse(PrefsHelper.getBoolean(app, "ShowBlurBg", true));
        assertEquals(1, PrefsHelper.getStartCount(app));
    }

    @Test
    public void launcherOpensHomeWithOpenGl() {
        // With ES 2.0 reported, the launcher forwards to EntryActivity and finishes itself.
        Activity activity = Robolectric.buildActivity(AdActivity.class).setup().get();
        assertStarts(EntryActivity.class, nextStarted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherWithoutOpenGlExplainsAndClosesOnOk() {
        // ES 1.0 is below what the launcher requires, so it starts nothing and shows the
        // no_opengl20 message instead.
        setGlVersion(0x10000);
        Activity activity = Robolectric.buildActivity(AdActivity.class).setup().get();
        assertNull(nextStarted());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_opengl20), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs anything the button click posted before the check that the activity is
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeSettingOpensSettings() {
        EntryActivity home = Robolectric.buildActivity(EntryActivity.class).setup().get();
        home.findViewById(R.id.set_button).performClick();
        assertStarts(SettingActivity.class, nextStarted());
        assertTrue(home.isFinishing());
    }

    @Test
    public void homeLibraryOpensTheEditorWithThePickedPhoto() {
        EntryActivity home = Robolectric.buildActivity(EntryActivity.class).setup().get();
        home.findViewById(R.id.load_button).performClick();
        // The library button starts a pick for a result; receiveResult returns a content Uri as if
        // one were chosen, and the home is expected to pass it to the editor under the "uri"
        // extra.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Intent editor = nextStarted();
        assertStarts(BeautyCameraActivity.class, editor);
        assertEquals(photo, editor.getParcelableExtra("uri"));
    }

    @Test
    public void homeCameraWithoutCameraUsesTheSystemCamera() {
        EntryActivity home = Robolectric.buildActivity(EntryActivity.class).setup().get();
        home.findViewById(R.id.camera_button).performClick();
        // No camera is registered with ShadowCamera here, so the camera button uses the system
        // capture intent; a RESULT_OK with null data still leads to the editor.
        Intent capture = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        assertStarts(BeautyCameraActivity.class, nextStarted());
    }

    @Test
    public void homeWithoutStorageOnlyToasts() {
        EntryActivity home = Robolectric.buildActivity(EntryActivity.class).setup().get();
        // Storage is unmounted after the home has started, so the storage check that matters is
        // the one made at click time.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        home.findViewById(R.id.load_button).performClick();
        assertEquals(app.getString(R.string.sd_card_not_mounted_hint), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void cameraAsHomeGoesStraightToTheCamera() {
        // One registered camera plus an A/B-init preference of true is the case in which the home
        // forwards straight to CameraActivity and finishes.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        PrefsHelper.saveAbInit(app, true);
        EntryActivity home = Robolectric.buildActivity(EntryActivity.class).setup().get();
        assertStarts(CameraActivity.class, nextStarted());
        assertTrue(home.isFinishing());
    }

    @Test
    public void backShowsTheExitPromotionOnceThenExitsOnTheSecondPress() {
        EntryActivity home = Robolectric.buildActivity(EntryActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back adds a fragment tagged "ExitDialog", visible only after the looper idles;
        // the second back only toasts; the third finishes the home.
        home.dispatchKeyEvent(back);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("ExitDialog"));
        home.dispatchKeyEvent(back);
        assertEquals(app.getString(R.string.exit_toast_text), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.dispatchKeyEvent(back);
        assertTrue(home.isFinishing());
    }

    @Test
    public void settingsRowsOpenLanguageAndLegalAndBackGoesHome() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.setting_list);
        // Row 0 opens language settings and row 1 opens the legal screen; each check builds a
        // fresh settings screen.
        shadowOf(list).performItemClick(0);
        assertStarts(LanguageSettingActivity.class, nextStarted());
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf((ListView) settings.findViewById(R.id.setting_list)).performItemClick(1);
        assertStarts(LegalActivity.class, nextStarted());
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Back on settings is expected to start the home, not just to finish.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertStarts(EntryActivity.class, nextStarted());
    }

    @Test
    public void languageChoiceIsStoredAndAppliedToTheRebuiltScreen() {
        LanguageSettingActivity screen = Robolectric.buildActivity(LanguageSettingActivity.class).setup().get();
        // Row 0 opens the language dialog; its list is the first child of the content view, and
        // position 0 starts out checked.
        shadowOf((ListView) screen.findViewById(R.id.setting_list)).performItemClick(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView languages = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0, languages.getCheckedItemPosition());
        // Picking entry 3 stores language index 3 and restarts the language screen; a newly built
        // screen's configuration then uses the French locale.
        shadowOf(languages).performItemClick(3);
        assertEquals(3, CrashReporter.getLanguage(app));
        assertStarts(LanguageSettingActivity.class, nextStarted());
        Activity rebuilt = Robolectric.buildActivity(LanguageSettingActivity.class).setup().get();
        assertEquals(Locale.FRENCH.getLanguage(),
                rebuilt.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void languageScreenOpensTranslationPageAndThanksWhoseBackReturns() {
        LanguageSettingActivity screen = Robolectric.buildActivity(LanguageSettingActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.setting_list);
        // Row 1 starts a view intent and row 2 starts the thanks screen, whose back button returns
        // to language settings.
        shadowOf(list).performItemClick(1);
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        shadowOf(list).performItemClick(2);
        assertStarts(ThanksActivity.class, nextStarted());
        ThanksActivity thanks = Robolectric.buildActivity(ThanksActivity.class).setup().get();
        thanks.findViewById(R.id.back).performClick();
        assertStarts(LanguageSettingActivity.class, nextStarted());
    }

    @Test
    public void legalShowsThePageAndBackReturnsToSettings() {
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class).setup().get();
        WebView web = legal.findViewById(R.id.More_webView);
        // The loaded address is compared exactly, so any change to it in the app must be made here
        // as well.
        assertEquals("http://legal.example/legal.html", shadowOf(web).getLastLoadedUrl());
        // Back from the legal screen starts settings and also finishes the legal screen.
        legal.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertStarts(SettingActivity.class, nextStarted());
        assertTrue(legal.isFinishing());
    }
}
