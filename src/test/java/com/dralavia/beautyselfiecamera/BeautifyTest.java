/*
 * Robolectric tests of BeautyCameraActivity, the photo editor. Each test opens a landscape photo
 * that the assertions expect to be 400x300. It drives the menus, crop list, seek bars and filter
 * lists as a user would, then saves. It checks the intent that opens the result page: its extras
 * for each tool's level and the saved image, decoded for its size and pixel colours. Other tests
 * check the ways out of the editor: answering a capture caller or Messenger, going back, and
 * reopening from the result page or the sticker editor.
 */
package com.dralavia.beautyselfiecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dralavia.beautyselfiecamera.beautify.fragments.BeautifyFragment;
import com.dralavia.beautyselfiecamera.beautify.fragments.ColorAdjustFragment;
import com.dralavia.beautyselfiecamera.beautify.fragments.CropAndRotateFragment;
import com.dralavia.beautyselfiecamera.beautify.fragments.CropFragment;
import com.dralavia.beautyselfiecamera.beautify.fragments.EffectFiltersFragment;
import com.dralavia.beautyselfiecamera.beautify.fragments.FlareFiltersFragment;
import com.dralavia.beautyselfiecamera.beautify.fragments.GPUPreviewFragment;
import com.dralavia.beautyselfiecamera.beautify.fragments.MenuFragment;
import com.dralavia.beautyselfiecamera.config.PrefsHelper;
import com.dralavia.beautyselfiecamera.hlist.widget.HListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSeekBar;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeautifyTest {
    private Application app;
    private Uri photo;
    /**
     * Set by open; each open replaces it with a new editor.
     */
    private BeautyCameraActivity editor;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Photos.mountStorage();
        photo = Photos.landscape(app);
    }

    private void open(Intent intent) throws InterruptedException {
        // setup drives the editor to resumed; settle lets the photo load and the preview draw.
        editor = Robolectric.buildActivity(BeautyCameraActivity.class, intent).setup().get();
        Photos.settle();
    }

    private void openPhoto() throws InterruptedException {
        open(new Intent(app, BeautyCameraActivity.class).putExtra("uri", photo));
    }

    private void click(int id) throws InterruptedException {
        editor.findViewById(id).performClick();
        Photos.settle();
    }

    private Fragment menuChild(Class<?> type) {
        // The menu is found by its class name as a tag, and its panels are found by their class
        // names too.
        MenuFragment menu = (MenuFragment) editor.getSupportFragmentManager().findFragmentByTag(MenuFragment.class.getName());
        return menu.findChildFragment(type.getName());
    }

    /** Taps a button of the crop and rotate panel. */
    private void tapRotateTool(int id) {
        menuChild(CropAndRotateFragment.class).getView().findViewById(id).performClick();
    }

    private Fragment fragment(Class<?> type) {
        return editor.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    /** Saves; returns the result page's intent. */
    private Intent save() throws InterruptedException {
        click(R.id.beauty_save);
        // getNextStartedActivity takes the recorded start off the queue, so each save sees its
        // own.
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(ResultPageActivity.class.getName(), result.getComponent().getClassName());
        return result;
    }

    private static void userSets(SeekBar seekBar, int progress) {
        ShadowSeekBar shadow = shadowOf(seekBar);
        // Calls the listener with fromUser true, as a drag would; setProgress would report false.
        shadow.getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
    }

    @Test
    public void opensThePhotoInThePreviewAndSavesItToTheResultPage() throws Exception {
        openPhoto();
        assertTrue(((GPUPreviewFragment) fragment(GPUPreviewFragment.class)).isDrawReady());
        assertNotNull(menuChild(EffectFiltersFragment.class));
        Intent result = save();
        assertEquals("com.dralavia.beautyselfiecamera.action_filter_edit_result", result.getAction());
        Bitmap saved = Photos.decode(result.getData());
        // With no edits, the saved image keeps the photo's 400x300.
        assertEquals(400, saved.getWidth());
        assertEquals(300, saved.getHeight());
        // The original Uri travels on as "FilePath" next to the edited image in data.
        assertEquals(photo, result.getParcelableExtra("FilePath"));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void anUnreadablePhotoIsReportedAndLeadsHome() throws InterruptedException {
        // A file that does not exist cannot open; the editor shows the failure toast and starts
        // the home screen.
        open(new Intent(app, BeautyCameraActivity.class).putExtra("uri", Uri.parse("file:///nowhere.jpg")));
        assertEquals(app.getString(R.string.open_image_failed_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(EntryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void smoothAndColourToolsSetTheirLevelsInTheChain() throws Exception {
        openPhoto();
        click(R.id.menu_smooth);
        BeautifyFragment smooth = (BeautifyFragment) menuChild(BeautifyFragment.class);
        ViewGroup smoothBar = smooth.getView().findViewById(R.id.smooth_seekbar);
        // The seek bar is the wrapper's first child; 70 comes back as the "smooth" extra.
        userSets((SeekBar) smoothBar.getChildAt(0), 70);
        click(R.id.menu_color);
        assertNotNull(menuChild(ColorAdjustFragment.class));
        // The brightness button shows the shared adjust_seekbar, whose value comes back as
        // "brightness".
        menuChild(ColorAdjustFragment.class).getView().findViewById(R.id.btn_brightness).performClick();
        ViewGroup adjust = editor.findViewById(R.id.adjust_seekbar);
        assertEquals(View.VISIBLE, adjust.getVisibility());
        userSets((SeekBar) adjust.getChildAt(0), 80);
        // Dark corner is a toggle; one tap makes "darkCorner" true.
        menuChild(ColorAdjustFragment.class).getView().findViewById(R.id.btn_dark_corner).performClick();
        Intent result = save();
        assertEquals(70, result.getIntExtra("smooth", 0));
        assertEquals(80, result.getIntExtra("brightness", 0));
        assertTrue(result.getBooleanExtra("darkCorner", false));
    }

    @Test
    public void theNewBadgeOnColourShowsUntilColourIsOpened() throws InterruptedException {
        // The flag is set first so that the badge starts visible.
        PrefsHelper.putBoolean(app, "NewDarkCorner", true);
        openPhoto();
        View badge = editor.findViewById(R.id.color_new_feature);
        assertEquals(View.VISIBLE, badge.getVisibility());
        click(R.id.menu_color);
        assertEquals(View.GONE, badge.getVisibility());
        // The default passed is true, so reading false shows that opening the colour tool wrote
        // false.
        assertFalse(PrefsHelper.getBoolean(app, "NewDarkCorner", true));
    }

    @Test
    public void rotateFlipAndCompareChangeTheSavedImage() throws Exception {
        openPhoto();
        click(R.id.menu_rotate);
        tapRotateTool(R.id.btn_flip);
        tapRotateTool(R.id.btn_rotate);
        ImageView preview = editor.findViewById(R.id.normal_image_view);
        View compare = editor.findViewById(R.id.compare);
        // Down and up share one timestamp and the point (1,1) inside the compare view.
        long t = SystemClock.uptimeMillis();
        compare.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // While pressed, the preview shows the original 400-wide photo; when released, it shows
        // the turned 300-wide edit.
        assertEquals(400, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        compare.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(300, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        Bitmap saved = Photos.decode(save().getData());
        // A quarter turn swaps 400x300 to 300x400.
        assertEquals(300, saved.getWidth());
        assertEquals(400, saved.getHeight());
        // Flipped, then turned clockwise: the blue half is at the top.
        assertTrue(Color.blue(saved.getPixel(150, 20)) > 200);
        assertTrue(Color.red(saved.getPixel(150, 380)) > 200);
    }

    @Test
    public void aSquareCropKeepsTheMiddleAndCancelKeepsTheImage() throws Exception {
        openPhoto();
        click(R.id.menu_rotate);
        tapRotateTool(R.id.btn_crop);
        Photos.settle();
        CropFragment panel = (CropFragment) fragment(CropFragment.class);
        RecyclerView sizes = panel.getView().findViewById(R.id.crop_size_list);
        // Item 1 of the size list is the square ratio; cancel must throw this choice away.
        sizes.getChildAt(1).performClick();
        click(R.id.panel_cancel);
        tapRotateTool(R.id.btn_crop);
        Photos.settle();
        // The list is looked up afresh rather than reusing the reference from before the cancel.
        sizes = fragment(CropFragment.class).getView().findViewById(R.id.crop_size_list);
        sizes.getChildAt(1).performClick();
        click(R.id.panel_submit);
        Bitmap saved = Photos.decode(save().getData());
        assertEquals(300, saved.getWidth());
        // A square kept inside 400x300 is 300x300; a cancelled crop would have left the image as
        // it was.
        assertEquals(300, saved.getHeight());
    }

    @Test
    public void aSecondTapOnARatioTurnsIt() throws Exception {
        openPhoto();
        click(R.id.menu_rotate);
        tapRotateTool(R.id.btn_crop);
        Photos.settle();
        RecyclerView sizes = fragment(CropFragment.class).getView().findViewById(R.id.crop_size_list);
        // Item 2 is 4:3; settling between the taps lets the first tap apply, and the second tap
        // turns it.
        sizes.getChildAt(2).performClick();
        Photos.settle();
        sizes.getChildAt(2).performClick();
        click(R.id.panel_submit);
        Bitmap saved = Photos.decode(save().getData());
        // 4:3 turned to 3:4 inside 400x300: 225x300.
        assertEquals(225, saved.getWidth());
        assertEquals(300, saved.getHeight());
    }

    @Test
    public void effectAndFlareListsApplyTheirFilterAndSwitchToEachOther() throws Exception {
        openPhoto();
        EffectFiltersFragment effects = (EffectFiltersFragment) menuChild(EffectFiltersFragment.class);
        HListView list = effects.getView().findViewById(R.id.filter_list_view);
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        // The row has one child per name in filter_names.
        assertEquals(app.getResources().getStringArray(R.array.filter_names).length, row.getChildCount());
        assertNotNull(((ImageView) row.getChildAt(3).findViewById(R.id.filter_thumbnail)).getDrawable());
        // The filter at index 3 is picked and comes back as "effect" 3.
        row.getChildAt(3).performClick();
        assertTrue(row.getChildAt(3).isSelected());
        // The switcher replaces the effect panel with the flare panel in the menu.
        effects.getView().findViewById(R.id.switcher_layout).performClick();
        Photos.settle();
        FlareFiltersFragment flares = (FlareFiltersFragment) menuChild(FlareFiltersFragment.class);
        assertNotNull(((ImageView) flares.getView().findViewById(R.id.switcher_icon)).getDrawable());
        RecyclerView flareList = flares.getView().findViewById(R.id.filter_list_view);
        // Flare index 2 comes back as "flare" 2 while the effect picked before the switch is kept.
        flareList.getChildAt(2).performClick();
        Intent result = save();
        assertEquals(3, result.getIntExtra("effect", 0));
        assertEquals(2, result.getIntExtra("flare", 0));
    }

    @Test
    public void theResultPageAndTheStickerEditorComeBackToTheEditorAsItWas() throws Exception {
        openPhoto();
        click(R.id.menu_rotate);
        tapRotateTool(R.id.btn_rotate);
        Intent result = save();
        // The saved result's extras, under the backfromresult action, reopen the editor; a second
        // save at width 300 shows that the turn was restored.
        open(new Intent("com.dralavia.beautyselfiecamera.backfromresult").setClass(app, BeautyCameraActivity.class)
                .putExtras(result.getExtras()));
        assertEquals(300, Photos.decode(save().getData()).getWidth());

        open(new Intent("com.dralavia.beautyselfiecamera.backfromresult").setClass(app, BeautyCameraActivity.class)
                .putExtras(result.getExtras()));
        // The sticker button starts ImageEditActivity with the original Uri under "FilePath" and
        // the turned image as data.
        click(R.id.beauty_stickers);
        Intent stickers = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageEditActivity.class.getName(), stickers.getComponent().getClassName());
        assertEquals(photo, stickers.getParcelableExtra("FilePath"));
        assertEquals(300, Photos.decode(stickers.getData()).getWidth());
        // Coming back, the sticker editor's extras are wrapped under "BeautyInstance".
        Intent back = new Intent("com.dralavia.beautyselfiecamera.back_from_sticker_edit").setClass(app, BeautyCameraActivity.class)
                .putExtra("BeautyInstance", stickers.getExtras());
        open(back);
        assertEquals(300, Photos.decode(save().getData()).getWidth());
    }

    @Test
    public void effectThumbnailsShowTheTurnedPhoto() throws Exception {
        openPhoto();
        click(R.id.menu_rotate);
        tapRotateTool(R.id.btn_rotate);
        click(R.id.menu_filter);
        HListView list = menuChild(EffectFiltersFragment.class).getView().findViewById(R.id.filter_list_view);
        ImageView thumbnail = ((ViewGroup) list.getChildAt(0)).getChildAt(3).findViewById(R.id.filter_thumbnail);
        Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        // The width is used for both axes; a quarter and three quarters down the middle column
        // sample the top and bottom halves.
        int size = shown.getWidth();
        // Turned clockwise: the red half is at the top, the blue one at the bottom.
        assertTrue(Color.red(shown.getPixel(size / 2, size / 4)) > 200);
        assertTrue(Color.blue(shown.getPixel(size / 2, size * 3 / 4)) > 200);
    }

    /** Rotates the photo and answers the caller with Done or Send; the editor closes. */
    private void rotateAndAnswer(String label) throws InterruptedException {
        openPhoto();
        click(R.id.menu_rotate);
        tapRotateTool(R.id.btn_rotate);
        // The save button's label shows who gets the result: "Done" for a capture caller, "Send"
        // for Messenger.
        assertEquals(label, ((TextView) editor.findViewById(R.id.beauty_save)).getText().toString());
        click(R.id.beauty_save);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void doneAnswersAnAppThatAskedForAPhoto() throws InterruptedException {
        File output = new File(app.getCacheDir(), "capture.jpg");
        // With an output Uri, the turned image is written to that file.
        Activity capture = Photos.captureCaller(app, Uri.fromFile(output));
        rotateAndAnswer(app.getString(R.string.done));
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertTrue(capture.isFinishing());
        assertEquals(300, Photos.decode(Uri.fromFile(output)).getWidth());
        // Without an output Uri the picture's thumbnail comes back as "data".
        capture = Photos.captureCaller(app, null);
        rotateAndAnswer(app.getString(R.string.done));
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Bitmap data = shadowOf(capture).getResultIntent().getParcelableExtra("data");
        // The thumbnail is 150x200, half of the turned 300x400 image on each side.
        assertEquals(150, data.getWidth());
        assertEquals(200, data.getHeight());
    }

    @Test
    public void sendRepliesToMessenger() throws InterruptedException {
        Activity messenger = Robolectric.buildActivity(MessengerReplyActivity.class).setup().get();
        rotateAndAnswer(app.getString(R.string.send));
        assertEquals(Activity.RESULT_OK, shadowOf(messenger).getResultCode());
        assertEquals(300, Photos.decode(shadowOf(messenger).getResultIntent().getData()).getWidth());
        // Clears the static Messenger activity so that later tests do not answer it.
        MessengerReplyActivity.currentActivity = null;
    }

    @Test
    public void backLeadsHome() throws InterruptedException {
        openPhoto();
        // Back goes straight to onKeyDown with a null event, not through key dispatch.
        editor.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertEquals(EntryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
