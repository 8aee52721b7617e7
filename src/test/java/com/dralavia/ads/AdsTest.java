/*
 * Robolectric tests of the photo app's ads: the edit screen's banner and its hiding while a panel
 * is open, the interstitial's rhythm over result pages, a native card loaded on one result page
 * appearing on the next, a card removed mid-load, and a queued check that must not keep its
 * manager alive. setUp fakes OpenGL ES 2.0 support and writes a small JPEG that the screens open.
 * settle pumps the main looper in virtual time, with short real sleeps so work on other threads
 * can post back.
 */
package com.dralavia.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralavia.beautyselfiecamera.AdActivity;
import com.dralavia.beautyselfiecamera.ImageEditActivity;
import com.dralavia.beautyselfiecamera.R;
import com.dralavia.beautyselfiecamera.ResultPageActivity;
import com.dralavia.beautyselfiecamera.config.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {
    private Application app;
    /**
     * File Uri of the JPEG written in setUp; every screen here opens it.
     */
    private Uri picture;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gl = new ConfigurationInfo();
        // 0x20000 encodes OpenGL ES 2.0, with the major version in the upper 16 bits and the minor
        // version in the lower 16.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        // A 40x30 bitmap is enough; it only has to decode as a picture the screens can load.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        File file = new File(app.getFilesDir(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        picture = Uri.fromFile(file);
    }

    private static void settle() throws InterruptedException {
        // 20 rounds of 100 ms give 2 s of main-looper time, plus about 400 ms of real time for
        // background threads.
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private ActivityController<ResultPageActivity> resultPage() throws InterruptedException {
        // The action, the data Uri and an empty extras bundle open the result page; setup drives
        // it to resumed.
        ActivityController<ResultPageActivity> page = Robolectric.buildActivity(ResultPageActivity.class,
                new Intent("com.dralavia.beautyselfiecamera.action_filter_edit_result")
                        .setClass(app, ResultPageActivity.class).setData(picture).putExtras(new Bundle())).setup();
        settle();
        return page;
    }

    @Test
    public void theBannerFillsTheEditScreenAndHidesWhileAPanelIsOpen() throws InterruptedException {
        Bundle state = new Bundle();
        // The editor gets the picture both as data and under "FilePath".
        state.putParcelable("FilePath", picture);
        ImageEditActivity editor = Robolectric.buildActivity(ImageEditActivity.class,
                new Intent(app, ImageEditActivity.class).setData(picture).putExtras(state)).setup().get();
        settle();
        ViewGroup banner = editor.findViewById(R.id.ad);
        // Once loaded, the banner's first child is a TextView reading "Ad".
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
        // Opening the emoji panel hides the banner; confirming the panel shows it again.
        editor.findViewById(R.id.button_emoji).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        editor.findViewById(R.id.confirm_apply).performClick();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void theInterstitialIsPreloadedAtStartAndShownOnThe2nd5thAnd8thResultPage() throws InterruptedException {
        // Starting AdActivity once preloads the interstitial before any result page opens.
        Robolectric.buildActivity(AdActivity.class).setup();
        List<Integer> shown = new ArrayList<>();
        // Eight result pages in a row; the interstitial is expected every third page from the
        // second: 2, 5, 8.
        for (int page = 1; page <= 8; page++) {
            // Cleared so that getLatestAlertDialog only sees a dialog this page showed.
            ShadowAlertDialog.reset();
            resultPage();
            AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
            if (ad != null && ad.isShowing()) {
                assertEquals("Ad", shadowOf(ad).getMessage().toString());
                shown.add(page);
                // The positive button closes the interstitial; settle lets the close finish before
                // the manager is asked again.
                ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                settle();
                // Closed, it is gone: the next one is loaded as the app starts again.
                assertFalse(InterstitialAdManager.getInstance().showInterstitial(false));
                InterstitialAdManager.getInstance().preload();
            }
        }
        assertEquals(Arrays.asList(2, 5, 8), shown);
        // Three pages showed the ad, so the stored "InterstitialCount" must be 3.
        assertEquals(3, PrefsHelper.getInt(app, "InterstitialCount", 0));
    }

    @Test
    public void theNativeCardLoadedAfterOneResultPageSlidesIntoTheNext() throws InterruptedException {
        ActivityController<ResultPageActivity> first = resultPage();
        // Pausing and stopping the first page, then settling, lets the card it started loading
        // finish before the second page asks for it.
        first.pause().stop();
        settle();
        ViewGroup container = resultPage().get().findViewById(R.id.native_ad_layout);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(1, container.getChildCount());
        // The card's view is a wrapper whose first child is the MoPub banner.
        assertTrue(((ViewGroup) container.getChildAt(0)).getChildAt(0) instanceof com.mopub.mobileads.MoPubView);
    }

    @Test
    public void aCardRemovedWhileItsBannerLoadsIsDroppedAndTheNextLoadsAgain() throws InterruptedException {
        NativeCardAdManager cards = NativeCardAdManager.getInstance();
        // reset clears the card state that earlier tests left in the singleton.
        cards.reset();
        cards.loadCard(app);
        // Removed right after the load starts; settle lets that load end and be dropped, and the
        // second load must still give a card that attaches.
        cards.removeCard();
        settle();
        cards.loadCard(app);
        settle();
        ViewGroup container = new android.widget.FrameLayout(app);
        assertTrue(cards.attachToContainer(app, container));
    }

    /**
     * A separate method, so once it returns only the weak reference points at the manager and the
     * collector may reclaim it.
     */
    private static java.lang.ref.WeakReference<AdManager> queueCheck(ImageEditActivity editor) {
        AdManager manager = new AdManager(editor);
        manager.scheduleCheck();
        return new java.lang.ref.WeakReference<>(manager);
    }

    @Test
    public void aCheckQueuedForACollectedManagerIsDropped() throws InterruptedException {
        ImageEditActivity editor = Robolectric.buildActivity(ImageEditActivity.class,
                new Intent(app, ImageEditActivity.class).setData(picture)).setup().get();
        java.lang.ref.WeakReference<AdManager> manager = queueCheck(editor);
        // Up to 100 collections 10 ms apart; then settle runs the queued check, which must cope
        // with its manager being gone.
        for (int i = 0; i < 100 && manager.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertEquals(null, manager.get());
        settle();
    }
}
