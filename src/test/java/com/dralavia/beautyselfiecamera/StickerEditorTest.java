/*
 * Exercises ImageEditActivity on the red-and-blue test photo under Robolectric with native
 * graphics. Each test opens the editor with a photo Uri as its data and a bundle whose "FilePath"
 * holds the test photo, then drives it with clicks, synthetic touch sequences on the preview view
 * and key events, settling the main looper after each step so loading and rendering can finish.
 * Editing state is read from the EditManager singleton (its image item, emoji and text lists, and
 * its selection). save returns the next started intent, whose data is decoded to check the written
 * picture's size and pixel colours. Several tests rebuild the editor from a result's extras with
 * the "backfromresult" action to check that state survives the round trip.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dralavia.beautyselfiecamera.config.PrefsHelper;
import com.dralavia.beautyselfiecamera.edit.EditManager;
import com.dralavia.beautyselfiecamera.edit.ImageItem;
import com.dralavia.beautyselfiecamera.edit.TextItem;
import com.dralavia.beautyselfiecamera.fragments.BackgroundColorFragment;
import com.dralavia.beautyselfiecamera.fragments.TextFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerEditorTest {
    private Application app;
    private Uri photo;
    private ActivityController<ImageEditActivity> controller;
    private ImageEditActivity editor;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Photos.mountStorage();
        photo = Photos.landscape(app);
        // "ShowBlurBg" is turned off so the default background has no new-user blur;
        // newUsersGetTheBlurOnce turns it back on.
        PrefsHelper.putBoolean(app, "ShowBlurBg", false);
    }

    /** Opens the editor as the beautify editor does: the photo, and its state with "FilePath". */
    private void open(Uri image) throws InterruptedException {
        // "FilePath" always holds the test photo, even when the image opened is the missing file,
        // because the back and save intents are expected to hand on this value.
        Bundle state = new Bundle();
        state.putParcelable("FilePath", photo);
        // setup runs the activity through create, start and resume; the controller is kept so
        // tests can later recreate or destroy the same activity.
        controller = Robolectric.buildActivity(ImageEditActivity.class,
                new Intent(app, ImageEditActivity.class).setData(image).putExtras(state)).setup();
        editor = controller.get();
        Photos.settle();
    }

    private void click(int id) throws InterruptedException {
        editor.findViewById(id).performClick();
        Photos.settle();
    }

    private ImageItem image() {
        return EditManager.getInstance().getImageItem();
    }

    /**
     * DOWN and UP at the same point 50 ms apart make a tap, and both share downTime t as one
     * gesture; the tests pass bounds and display-rect coordinates here, which they treat as the
     * preview view's own coordinates.
     */
    private void tap(float x, float y) throws InterruptedException {
        View canvas = editor.findViewById(R.id.image_edit_preview);
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Photos.settle();
    }

    /**
     * One MOVE goes straight to the end point, so drag(x, y, 60, 0) moves whatever it grabbed 60
     * px to the right.
     */
    private void drag(float x, float y, float dx, float dy) throws InterruptedException {
        View canvas = editor.findViewById(R.id.image_edit_preview);
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        Photos.settle();
    }

    /**
     * click has already settled once; the extra settle gives the save more time before the started
     * intent is read.
     */
    private Intent save() throws InterruptedException {
        click(R.id.toolbar_save);
        Photos.settle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void thePhotoLoadsOntoASquareCanvasAndSavesToTheResultPage() throws Exception {
        open(photo);
        assertNotNull(editor.findViewById(R.id.image_edit_preview));
        View preview = editor.findViewById(R.id.preview_layout);
        View middle = editor.findViewById(R.id.middle_layout);
        // The preview is a square whose side is the smaller of the middle area's width and height.
        assertEquals(Math.min(middle.getWidth(), middle.getHeight()), preview.getLayoutParams().width);
        assertEquals(preview.getLayoutParams().width, preview.getLayoutParams().height);
        Intent result = save();
        assertEquals("com.dralavia.beautyselfiecamera.action_sticker_edit_result", result.getAction());
        Bitmap saved = Photos.decode(result.getData());
        // The default save is square: 400x400 for the 400x300 photo, a side equal to the photo's
        // longer edge.
        assertEquals(400, saved.getWidth());
        assertEquals(400, saved.getHeight());
        // The result hands the opening bundle back under "BeautyInstance", with the original
        // "FilePath" inside it.
        assertEquals(photo, result.getBundleExtra("BeautyInstance").getParcelable("FilePath"));
    }

    @Test
    public void aPhotoThatDoesNotLoadGoesBackToTheBeautifyEditor() throws InterruptedException {
        // missing.jpg is never written, so loading fails; the editor is expected to toast the
        // failure hint and send the back_from_sticker_edit action.
        open(Uri.fromFile(new File(app.getFilesDir(), "missing.jpg")));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.open_image_failed_hint)));
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals("com.dralavia.beautyselfiecamera.back_from_sticker_edit", back.getAction());
    }

    @Test
    public void backgroundsOriginalBlurAndColour() throws InterruptedException {
        open(photo);
        click(R.id.button_original);
        // Mode numbers as the test sees them: the original background sets position mode 7; blur
        // then sets blur mode 2 and position mode 1, the mode a fresh editor has, as
        // positionIsUndone shows.
        assertEquals(7, image().getPositionMode());
        click(R.id.button_blur);
        assertEquals(2, image().getBlurMode());
        assertEquals(1, image().getPositionMode());
        assertTrue(image().isBackgroundReady());
        click(R.id.button_color);
        BackgroundColorFragment panel = (BackgroundColorFragment) editor.getSupportFragmentManager()
                .findFragmentByTag(BackgroundColorFragment.class.getName());
        View colors = panel.getView().findViewById(R.id.color_selector);
        long t = SystemClock.uptimeMillis();
        // A single ACTION_UP at (1,1) of the colour selector is expected to pick the first palette
        // entry, and applying a colour sets the blur mode to -1.
        colors.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        click(R.id.confirm_apply);
        assertEquals(app.getResources().getIntArray(R.array.palette)[0], image().getBackgroundColor());
        assertEquals(-1, image().getBlurMode());
    }

    @Test
    public void theOriginalBackgroundSavesThePhotoInItsOwnShape() throws InterruptedException {
        open(photo);
        click(R.id.button_original);
        // In original mode the save keeps the photo's own 400x300 shape instead of the square
        // canvas.
        Bitmap saved = Photos.decode(save().getData());
        assertEquals(400, saved.getWidth());
        assertEquals(300, saved.getHeight());
        // The photo fills the picture: red on the left and blue on the right, top to bottom.
        assertTrue(Color.red(saved.getPixel(100, 2)) > 200 && Color.blue(saved.getPixel(300, 297)) > 200);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theOriginalPhotoIsFittedToEachPreviewAfterThePanelsAndTheResultPage() throws Exception {
        photo = Photos.photo(app, 450, 800);
        open(photo);
        click(R.id.button_original);
        // Opening and cancelling each panel can resize the preview, so the fit is checked both
        // while the panel is open and after it closes.
        for (int panel : new int[]{R.id.button_emoji, R.id.button_text}) {
            click(panel);
            assertFitted();
            click(R.id.confirm_cancel);
            assertFitted();
        }
        // The rect is taken before saving, so the equality after the save shows that the save's
        // layouts leave the photo where it was.
        RectF drawn = image().getDisplayRect();
        Intent result = save();
        // The save's layouts, with the bars gone, leave the photo as the save draws it.
        assertEquals(drawn, image().getDisplayRect());
        // The first editor is destroyed before a new one is built from the result's extras, and
        // the new one must fit the photo again.
        controller.pause().stop().destroy();
        editor = Robolectric.buildActivity(ImageEditActivity.class, new Intent(
                "com.dralavia.beautyselfiecamera.backfromresult").setClass(app, ImageEditActivity.class)
                .putExtras(result.getExtras())).setup().get();
        Photos.settle();
        assertFitted();
    }

    /** Whole, centred, and touching two opposite sides of the preview. */
    private void assertFitted() {
        // The display rect and the view size are read from the singleton's image item, so they
        // describe whichever editor ran last.
        RectF shown = image().getDisplayRect();
        int width = image().getViewWidth();
        int height = image().getViewHeight();
        // The centre must lie within 0.5 px of the preview's centre on both axes.
        assertEquals(width / 2f, shown.centerX(), 0.5f);
        assertEquals(height / 2f, shown.centerY(), 0.5f);
        assertTrue(shown.width() <= width + 0.5f && shown.height() <= height + 0.5f);
        // At least one side must reach the preview's full extent: a 400x300 photo in a 600x600
        // preview fits as 600x450, with the width reaching it.
        assertTrue(shown.width() >= width - 0.5f || shown.height() >= height - 0.5f);
    }

    @Test
    public void aMovedPhotoStaysAfterApplyAndSave() throws InterruptedException {
        open(photo);
        click(R.id.button_position);
        ((ViewGroup) editor.findViewById(R.id.position_modes)).getChildAt(5).performClick();
        // The rect is read after position-mode child 5 has been applied, so the drag starts from
        // that placement.
        RectF placed = image().getDisplayRect();
        int width = image().getViewWidth();
        // The drag starts at the photo's centre so the touch lands on the photo itself.
        drag(placed.centerX(), placed.centerY(), 60, 0);
        click(R.id.confirm_apply);
        // The preview may change size with the panel: the photo keeps its share of it.
        float moved = (placed.left + 60) / width;
        // Left is compared as a fraction of the preview width because the preview may change size
        // after apply: left 100 in a 600 px preview, moved 60, gives 160/600 ≈ 0.267, kept within
        // 0.005.
        assertEquals(moved, image().getDisplayRect().left / image().getViewWidth(), 0.005f);
        // The pixel x below turns preview pixels into saved pixels with 400/width: for width 600
        // it gives 200 + 30*400/600 = 220, half of the 40-pixel shift past the centre.
        Intent result = save();
        // The red half reaches past the middle of the saved picture.
        assertTrue(Color.red(Photos.decode(result.getData()).getPixel((int) (200 + 30 * 400f / width), 350)) > 200);
        editor = Robolectric.buildActivity(ImageEditActivity.class, new Intent(
                "com.dralavia.beautyselfiecamera.backfromresult").setClass(app, ImageEditActivity.class)
                .putExtras(result.getExtras())).setup().get();
        Photos.settle();
        // The editor rebuilt from the result's extras is expected to restore the same fraction.
        assertEquals(moved, image().getDisplayRect().left / image().getViewWidth(), 0.005f);
    }

    @Test
    public void newUsersGetTheBlurOnce() throws InterruptedException {
        // With the preference on, opening applies blur mode 2 and turns the preference off, so
        // later opens get no default blur.
        PrefsHelper.putBoolean(app, "ShowBlurBg", true);
        open(photo);
        assertEquals(2, image().getBlurMode());
        assertFalse(PrefsHelper.getBoolean(app, "ShowBlurBg", true));
    }

    @Test
    public void positionIsUndoneOnCancelAndKeptOnApplyAndZoomScalesThePhoto() throws InterruptedException {
        open(photo);
        // The fitted rect of position mode 1, used below to check that cancel restores it exactly.
        RectF fitted = image().getDisplayRect();
        click(R.id.button_position);
        ViewGroup modes = editor.findViewById(R.id.position_modes);
        // Child 2 sets mode 3, which places the photo at the preview's left edge; cancel then
        // returns mode 1 and the fitted rect.
        modes.getChildAt(2).performClick();
        assertEquals(3, image().getPositionMode());
        assertEquals(0f, image().getDisplayRect().left, 0.5f);
        click(R.id.confirm_cancel);
        assertEquals(1, image().getPositionMode());
        assertEquals(fitted, image().getDisplayRect());
        click(R.id.button_position);
        ((ViewGroup) editor.findViewById(R.id.position_modes)).getChildAt(1).performClick();
        // Child 1, then apply, keeps mode 2; in a square preview of side s the 400x300 photo is
        // fitted as s by 0.75s, and mode 2 makes its height s, equal to the fitted width within 1
        // px.
        click(R.id.confirm_apply);
        assertEquals(2, image().getPositionMode());
        float filled = image().getDisplayRect().height();
        assertEquals(fitted.width(), filled, 1f);
        // Doubling the current scale factor through onScaleChanged is expected to double the
        // displayed height.
        editor.onScaleChanged(image().getScaleFactor() * 2);
        assertEquals(filled * 2, image().getDisplayRect().height(), 1f);
    }

    @Test
    public void anUnchangedPhotoIsNotWrittenAgain() throws InterruptedException {
        open(photo);
        Intent first = save();
        // The file's modification time is recorded so the second save can show that the file was
        // not written again.
        long written = new File(first.getData().getPath()).lastModified();
        // The rebuilt editor gets the first result's extras and no edits before it saves.
        controller = Robolectric.buildActivity(ImageEditActivity.class, new Intent(
                "com.dralavia.beautyselfiecamera.backfromresult").setClass(app, ImageEditActivity.class)
                .putExtras(first.getExtras()));
        editor = controller.setup().get();
        Photos.settle();
        Intent second = save();
        // An unchanged photo is expected to give the same Uri and the same modification time.
        assertEquals(first.getData(), second.getData());
        assertEquals(written, new File(second.getData().getPath()).lastModified());
    }

    @Test
    public void captureModeReturnsThePictureToTheCallersUri() throws InterruptedException {
        File output = new File(app.getCacheDir(), "capture.jpg");
        // The capture caller is built first, with an output Uri; saving is then expected to write
        // the picture there, return RESULT_OK to the caller and finish both activities.
        Activity capture = Photos.captureCaller(app, Uri.fromFile(output));
        open(photo);
        click(R.id.toolbar_save);
        Photos.settle();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals(400, Photos.decode(Uri.fromFile(output)).getWidth());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void messengerModeRepliesWithTheSavedPicture() throws InterruptedException {
        // A live reply activity is built before the editor; saving is expected to give it
        // RESULT_OK and an intent whose data decodes to a picture.
        Activity messenger = Robolectric.buildActivity(MessengerReplyActivity.class).setup().get();
        open(photo);
        click(R.id.toolbar_save);
        Photos.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(messenger).getResultCode());
        assertNotNull(Photos.decode(shadowOf(messenger).getResultIntent().getData()));
        // The static field is cleared so later tests do not find this reply activity.
        MessengerReplyActivity.currentActivity = null;
    }

    @Test
    public void backClearsTheSelectionThenReturnsWithTheStateWhichARotationKeeps() throws InterruptedException {
        open(photo);
        // One emoji is added from grid child 0 and applied, then selected through the singleton
        // before the recreate.
        click(R.id.button_emoji);
        ((ViewGroup) editor.findViewById(R.id.emoji_grid)).getChildAt(0).performClick();
        click(R.id.confirm_apply);
        EditManager.getInstance().select(EditManager.getInstance().emojiItems.get(0));
        // recreate stands in for a rotation; the emoji list must still hold exactly one item
        // afterwards.
        controller.recreate();
        editor = controller.get();
        Photos.settle();
        assertEquals(1, EditManager.getInstance().emojiItems.size());
        EditManager.getInstance().select(EditManager.getInstance().emojiItems.get(0));
        // The first back only clears the selection and starts nothing; the second returns to the
        // beautify editor with "FilePath" inside "BeautyInstance" and a float-array "matrix"
        // extra.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(EditManager.getInstance().getSelectedItem());
        assertNull(shadowOf(app).getNextStartedActivity());
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(BeautyCameraActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(photo, back.getBundleExtra("BeautyInstance").getParcelable("FilePath"));
        assertNotNull(back.getFloatArrayExtra("matrix"));
    }

    @Test
    public void typedTextReplacesThePlaceholderAndIsSavedWithItsStyle() throws InterruptedException {
        open(photo);
        click(R.id.button_text);
        // Opening the text panel creates a selected TextItem holding the type_something
        // placeholder, and its panel fragment is tagged with the class name.
        TextItem text = EditManager.getInstance().getSelectedText();
        assertEquals(app.getString(R.string.type_something), text.getText());
        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag(TextFragment.class.getName()));
        EditText input = editor.findViewById(R.id.edittext_input);
        input.append("Hi");
        // The field holds only "Hi" after the append, so the placeholder is not in the input field
        // itself.
        assertEquals("Hi", input.getText().toString());
        click(R.id.text_fontstyle_btn);
        long t = SystemClock.uptimeMillis();
        View colors = editor.findViewById(R.id.text_colors);
        // An ACTION_UP at the strip's last pixel column (width - 1) picks the last palette colour,
        // which the apply also stores under "KEY_TEXT_COLOR".
        colors.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, colors.getWidth() - 1, 1, 0));
        click(R.id.confirm_apply);
        assertEquals("Hi", text.getText());
        int last = app.getResources().getIntArray(R.array.palette).length - 1;
        assertEquals(app.getResources().getIntArray(R.array.palette)[last], text.getColor());
        assertEquals(text.getColor(), PrefsHelper.getPrefs(app).getInt("KEY_TEXT_COLOR", 0));
        assertEquals(1, EditManager.getInstance().textItems.size());
    }

    @Test
    public void aNewTextIsRemovedOnCancelOrWhenLeftEmpty() throws InterruptedException {
        open(photo);
        click(R.id.button_text);
        // Cancelling a new text removes it, and applying one with nothing typed removes it too:
        // the list is empty both times.
        click(R.id.confirm_cancel);
        assertEquals(0, EditManager.getInstance().textItems.size());
        click(R.id.button_text);
        click(R.id.confirm_apply);
        assertEquals(0, EditManager.getInstance().textItems.size());
    }

    @Test
    public void tappingATextEditsItAndItsDeleteAsksFirst() throws InterruptedException {
        open(photo);
        click(R.id.button_text);
        ((EditText) editor.findViewById(R.id.edittext_input)).append("Hello");
        click(R.id.confirm_apply);
        TextItem text = (TextItem) EditManager.getInstance().textItems.get(0);
        RectF bounds = text.getBounds();
        // A tap at the centre selects the text and opens its panel; a tap at its top-left corner
        // asks through a support AlertDialog, and the positive button removes the text.
        tap(bounds.centerX(), bounds.centerY());
        assertEquals(text, EditManager.getInstance().getSelectedText());
        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag(TextFragment.class.getName()));
        tap(bounds.left, bounds.top);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Photos.settle();
        assertEquals(0, EditManager.getInstance().textItems.size());
    }

    @Test
    public void textAndEmojiGoOnThePhotoAndIntoTheSavedPicture() throws InterruptedException {
        open(photo);
        click(R.id.button_text);
        ((EditText) editor.findViewById(R.id.edittext_input)).append("WWW");
        click(R.id.confirm_apply);
        // The text's bounds are read in preview coordinates before the emoji is added.
        RectF text = EditManager.getInstance().textItems.get(0).getBounds();
        click(R.id.button_emoji);
        ((ViewGroup) editor.findViewById(R.id.emoji_grid)).getChildAt(0).performClick();
        click(R.id.confirm_apply);
        assertEquals(1, EditManager.getInstance().emojiItems.size());
        Bitmap saved = Photos.decode(save().getData());
        // The centre of the 400x400 save is where the emoji is expected to be drawn.
        int centre = saved.getPixel(200, 200);
        // The first emoji's placeholder is yellow; the photo there is red or blue.
        assertTrue(Color.red(centre) > 200 && Color.green(centre) > 150 && Color.blue(centre) < 150);
        // The text is white, which the photo has nowhere: some of its strokes, left of the emoji.
        float scale = 400f / image().getViewWidth();
        boolean white = false;
        // Scans a 40-pixel band from the text's left edge, converting preview coordinates with
        // scale = 400 / view width: a width of 800 gives 0.5, so preview x 100 becomes saved x 50.
        for (int x = (int) (text.left * scale); x < (int) (text.left * scale) + 40; x++) {
            for (int y = (int) (text.top * scale); y < (int) (text.bottom * scale); y++) {
                int pixel = saved.getPixel(x, y);
                // A pixel counts as white when all three channels are above 230; the photo is only
                // red and blue, so any hit comes from the text.
                white |= Color.red(pixel) > 230 && Color.green(pixel) > 230 && Color.blue(pixel) > 230;
            }
        }
        assertTrue(white);
    }

    @Test
    public void anEmojiGoesAtOnceFromItsDeleteHandle() throws InterruptedException {
        open(photo);
        click(R.id.button_emoji);
        ((ViewGroup) editor.findViewById(R.id.emoji_grid)).getChildAt(1).performClick();
        click(R.id.confirm_apply);
        // Grid child 1 this time; a tap at the centre selects the emoji, and a tap at its top-left
        // removes it at once, with no dialog.
        RectF bounds = EditManager.getInstance().emojiItems.get(0).getBounds();
        tap(bounds.centerX(), bounds.centerY());
        tap(bounds.left, bounds.top);
        assertEquals(0, EditManager.getInstance().emojiItems.size());
    }
}
