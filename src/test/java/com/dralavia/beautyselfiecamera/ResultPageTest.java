/*
 * Drives ResultPageActivity under Robolectric with native graphics, always on the same 400x300
 * test photo, and checks what each button or key starts. Every test first calls open with an
 * intent action, which builds and sets up the activity and then settles the main looper, so the
 * thumbnail and any dialog exist before the assertions run. click performs a view click and pops
 * one intent from the application shadow, so the order of clicks and reads must match. The
 * EditManager singleton, shared preferences and the dialog shadow keep state between steps of one
 * test, and the tests either depend on that state or reset it themselves.
 */
package com.dralavia.beautyselfiecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.dralavia.beautyselfiecamera.config.PrefsHelper;
import com.dralavia.beautyselfiecamera.edit.EditManager;
import com.dralavia.beautyselfiecamera.edit.ImageItem;
import com.dralavia.common.analytics.AnalyticsFlags;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultPageTest {
    /**
     * Action that most tests open the page with; one test uses the sticker-result action instead,
     * to show that the back key's destination follows the action.
     */
    private static final String FILTER_RESULT = "com.dralavia.beautyselfiecamera.action_filter_edit_result";
    private Application app;
    /**
     * Written in setUp and used both as the intent data and as the "FilePath" extra, so it can be
     * compared with the Uri carried by the viewer, share and back intents.
     */
    private Uri saved;
    private ResultPageActivity page;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Photos.mountStorage();
        saved = Photos.landscape(app);
    }

    /**
     * Each call replaces page, so later clicks always act on the most recently opened activity.
     */
    private void open(String action) throws InterruptedException {
        Intent intent = new Intent(action).setClass(app, ResultPageActivity.class).setData(saved)
                .putExtra("FilePath", saved);
        page = Robolectric.buildActivity(ResultPageActivity.class, intent).setup().get();
        // settle gives 40 steps of 100 ms of looper time (4 s simulated) with a 25 ms real sleep
        // each, so background threads can post their results before assertions.
        Photos.settle();
    }

    private Intent click(int id) {
        page.findViewById(id).performClick();
        // Returns null if the click started nothing; callers that dereference the result are
        // asserting that something was started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void theThumbnailShowsThePictureAndOpensAViewer() throws InterruptedException {
        open(FILTER_RESULT);
        assertNotNull(((ImageView) page.findViewById(R.id.results_page_thumbnail)).getDrawable());
        // The thumbnail starts a chooser, so the actual view intent is the one wrapped in its
        // EXTRA_INTENT.
        Intent chooser = click(R.id.results_page_thumbnail);
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(saved, view.getData());
    }

    @Test
    public void sharesHandThePictureToEachAppAndShowHome() throws InterruptedException {
        open(FILTER_RESULT);
        View home = page.findViewById(R.id.results_page_btn_home);
        // Home starts hidden and is checked again right after the first share, which is expected
        // to make it visible.
        assertEquals(View.GONE, home.getVisibility());
        Intent other = ((Intent) click(R.id.share_with_other).getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals(Intent.ACTION_SEND, other.getAction());
        assertEquals(saved, other.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(View.VISIBLE, home.getVisibility());
        // Each click pops exactly one intent, so these direct shares are matched in sequence, by
        // target package or, for the two component-based shares, by class name.
        assertEquals("com.whatsapp", click(R.id.share_with_whatsapp).getPackage());
        assertEquals("com.facebook.orca", click(R.id.share_with_messenger).getPackage());
        assertEquals("com.facebook.katana", click(R.id.share_with_facebook).getPackage());
        assertEquals("com.twitter.android", click(R.id.share_witdh_twitter).getPackage());
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", click(R.id.share_with_wechat).getComponent().getClassName());
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI",
                click(R.id.share_with_wechat_moments).getComponent().getClassName());
        // The email share is matched through its selector, whose data is a bare mailto Uri.
        assertEquals(Uri.parse("mailto:"), click(R.id.share_with_email).getSelector().getData());
        page.findViewById(R.id.share_with_instagram).performClick();
        // This share is started for a result, so it is read from the activity shadow rather than
        // the application; request code 4 is the one
        // aCancelledInstagramShareOffersItsPermissionSettings answers.
        ShadowActivity.IntentForResult instagram = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("com.instagram.android", instagram.intent.getPackage());
        assertEquals(4, instagram.requestCode);
    }

    @Test
    public void aMissingAppOnlyToasts() throws InterruptedException {
        open(FILTER_RESULT);
        // With checkActivities on, starting an intent that no installed activity resolves throws
        // ActivityNotFoundException, so the share fails and the page is expected to toast and stay
        // open.
        shadowOf(app).checkActivities(true);
        page.findViewById(R.id.share_with_whatsapp).performClick();
        assertEquals(app.getString(R.string.app_not_installed), ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
    }

    @Test
    public void savedToastsHomeClearsTheEditAndBackReturnsToTheEditorThatSaved() throws InterruptedException {
        open(FILTER_RESULT);
        page.findViewById(R.id.saved_btn).performClick();
        assertEquals(app.getString(R.string.saved_text), ShadowToast.getTextOfLatestToast());
        // A non-null item is placed in the singleton first, so the null check after home proves
        // that home cleared it.
        EditManager.getInstance().setImageItem(new ImageItem());
        assertEquals(EntryActivity.class.getName(), click(R.id.results_page_btn_home).getComponent().getClassName());
        assertNull(EditManager.getInstance().getImageItem());
        // A fresh page is opened for the back-button check, which expects the beautify editor with
        // the "backfromresult" action and the original photo Uri.
        open(FILTER_RESULT);
        Intent back = click(R.id.results_page_btn_back);
        assertEquals(BeautyCameraActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("com.dralavia.beautyselfiecamera.backfromresult", back.getAction());
        assertEquals(saved, back.getParcelableExtra("FilePath"));
        // Opened with the sticker-result action, the same back key leads to ImageEditActivity
        // instead.
        open("com.dralavia.beautyselfiecamera.action_sticker_edit_result");
        page.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(ImageEditActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFlowEventIsCountedOnce() throws InterruptedException {
        // The flag keyed by the activity's class name is preset to true; reading false after
        // opening shows that opening consumes it, which keeps the event from being counted twice.
        AnalyticsFlags.setFlag(app, ResultPageActivity.class.getName(), true);
        open(FILTER_RESULT);
        assertFalse(AnalyticsFlags.getFlag(app, ResultPageActivity.class.getName(), false));
    }

    @Test
    public void theRatePromptShowsOnTheFourthStartUntilRated() throws InterruptedException {
        // A stored "StartCount" of 4 is the case that brings up the rating dialog on opening.
        PrefsHelper.saveInt(app, "StartCount", 4);
        open(FILTER_RESULT);
        android.app.AlertDialog rate = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Work posted by the positive button runs before the rated preference and the store link
        // are checked.
        Photos.settle();
        assertTrue(PrefsHelper.hasRated(app));
        assertTrue(shadowOf(app).getNextStartedActivity().getData().toString().startsWith("market://"));
        // Clearing the latest-dialog record lets the second open prove that no new rating dialog
        // appears once the app has been rated.
        ShadowDialog.reset();
        open(FILTER_RESULT);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aCancelledInstagramShareOffersItsPermissionSettings() throws InterruptedException {
        open(FILTER_RESULT);
        // onActivityResult is called directly with request code 4 and RESULT_CANCELED; this dialog
        // is the support-library AlertDialog, unlike the framework one in the rating test.
        page.onActivityResult(4, Activity.RESULT_CANCELED, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Photos.settle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent's data is a package Uri whose scheme-specific part is the package
        // name.
        assertEquals("com.instagram.android", settings.getData().getSchemeSpecificPart());
    }
}
