/*
 * Edits one photo: the image item is drawn on a canvas view, and the user sets its background
 * (original, blur or a solid color) and position, zooms, and adds text and emoji items. On save,
 * the canvas is rendered into a JPEG, retrying at smaller sizes on OutOfMemoryError, and the file
 * is handed to the result page, a messenger reply or a capturing activity. Loading and saving run
 * on worker threads that post codes 4101 and 4098 to EditMessageHandler, which calls back on the
 * main thread. The image item lives in the EditManager singleton, so it outlives this activity.
 * editMode decides what the back key, cancelEdit and applyEdit do, and each edit calls
 * backupEditState first so a cancel can roll it back.
 */
package com.dralavia.beautyselfiecamera;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Layout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.dralavia.beautyselfiecamera.config.AppConfig;
import com.dralavia.beautyselfiecamera.config.PrefsHelper;
import com.dralavia.beautyselfiecamera.dialog.LoadingDialog;
import com.dralavia.beautyselfiecamera.dialog.SaveResultNotifier;
import com.dralavia.beautyselfiecamera.edit.BaseItem;
import com.dralavia.beautyselfiecamera.edit.EditCanvasView;
import com.dralavia.beautyselfiecamera.edit.EditManager;
import com.dralavia.beautyselfiecamera.edit.EmojiItem;
import com.dralavia.beautyselfiecamera.edit.ImageItem;
import com.dralavia.beautyselfiecamera.edit.TextItem;
import com.dralavia.beautyselfiecamera.fragments.BackgroundColorFragment;
import com.dralavia.beautyselfiecamera.fragments.ButtonFragment;
import com.dralavia.beautyselfiecamera.fragments.EmojiFragment;
import com.dralavia.beautyselfiecamera.fragments.FragmentUtil;
import com.dralavia.beautyselfiecamera.fragments.PositionFragment;
import com.dralavia.beautyselfiecamera.fragments.TextFragment;
import com.dralavia.beautyselfiecamera.fragments.ToolbarFragment;
import com.dralavia.beautyselfiecamera.ui.ColorSelectorBar;
import com.dralavia.beautyselfiecamera.util.BitmapUtil;
import com.dralavia.beautyselfiecamera.util.DensityUtil;
import com.dralavia.beautyselfiecamera.util.MediaUtil;
import com.dralavia.beautyselfiecamera.util.MessengerShareUtil;
import com.dralavia.common.ClickTracker;
import com.dralavia.common.DebugLogger;
import com.dralavia.common.LastPhotoHelper;
import com.dralavia.common.StorageUtil;
import com.dralavia.common.ToastUtil;
import com.dralavia.common.analytics.Analytics;
import com.dralavia.common.analytics.AnalyticsFlags;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Gets callbacks from the canvas view, the button, emoji, position, text and toolbar panels and
 * the color bar. Fields such as editCanvasView, handler, imageLayout, editMode, textInput and
 * textStyle are not declared here, so they come from AbstractEditActivity.
 */
public class ImageEditActivity
  extends AbstractEditActivity
  implements EditCanvasView.ItemActionListener, ButtonFragment.ButtonClickListener, ButtonFragment.ButtonPanelListener, EmojiFragment.EmojiSelectListener, PositionFragment.PositionListener, TextFragment.TextPanelListener, ToolbarFragment.ToolbarListener, ColorSelectorBar.ColorChangeListener
{
  // Output sizes tried one after another when saving runs out of memory
  public static final int[] presetSizes = { 1920, 1660, 1024, 960, 720, 640, 480, 320 };
  /**
   * Source image; read from the intent data, or from the "orgFilePath" extra when returning from
   * the result page. If it is null, onCreate finishes the activity.
   */
  private Uri imageUri;
  /**
   * Output JPEG path. createSavePath sets it before every real write, and it travels in state as
   * "savedImagePath"; an unchanged image reports this path without writing again.
   */
  private String imagePath;
  /**
   * Bundle used to restore editing state. It is null on a fresh start, and in that case
   * isFirstLoad is set and EditManager is cleared; reloadImage also checks it for a "matrix"
   * entry.
   */
  private Bundle outState;
  private LoadingDialog progressDialog;
  /**
   * Only passed through saveState and restoreState; nothing else in this class reads it.
   */
  private String filteredImagePath;
  /**
   * Extras from the launching screen. Its "FilePath" URI names the photo whose EXIF data
   * writeImage copies to the output.
   */
  private Bundle beautyInstance;
  private SaveResultNotifier mSaveResultNotifier;
  private ImageItem imageItem;
  /**
   * Extra rotation in degrees, added to the item's own rotation when choosing flip axes, position
   * modes and output aspect. It is only set here by restoreState.
   */
  private int degree = 0;
  private boolean isVFlip = false;
  private boolean isHFlip = false;
  private boolean isChanged = false;
  /**
   * True while a save has removed the canvas view, so onMiddleLayoutChanged does not rebuild it;
   * cleared when a failed save puts the view back.
   */
  private boolean dontLoadImage = false;
  /**
   * Set by any zoom; used only to log a "Zoom" feature at save time.
   */
  private boolean isZoomed = false;
  /**
   * True when no state bundle was found in onCreate; it picks which first-load analytics event
   * onImageLoaded logs.
   */
  private boolean isFirstLoad = false;
  /**
   * Snapshot of the image matrix taken by backupEditState, and put back by restoreEditState.
   */
  private float[] matrixValues = new float[9];
  /**
   * True only while the selected text item was created by addTextItem in the current edit, so a
   * cancel deletes it instead of restoring it.
   */
  private boolean isNewText = false;
  private DebugLogger logger = new DebugLogger(this);

  @Override
  protected void onStart()
  {
    super.onStart();
    // Reports this screen to analytics each time the activity becomes visible.
    Analytics.startScreen(this, "ImageEdit");
  }

  @Override
  public void onResume()
  {
    super.onResume();
    Log.d("ImageEditActivity", "on resume");
    // editCanvasView stays null until the first layout pass builds it, so an early resume does
    // nothing. If the item's backing file is no longer valid, the bitmap is reloaded in the
    // background from the cached item; otherwise a redraw is enough.
    if (this.editCanvasView != null)
    {
      if (BitmapUtil.isValidFile(this.imageItem.getFilePath()))
      {
        this.editCanvasView.invalidate();
      }
      else
      {
        reloadImage(true);
      }
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    Log.d("ImageEditActivity", "on pause");
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    Log.d("ImageEditActivity", "on Destroy");
    if (this.imageItem != null)
    {
      // Frees the item's bitmaps. The view reference is dropped only here, inside the null check.
      this.imageItem.release();
      this.editCanvasView = null;
    }
    // Emoji bitmaps are cached statically, so they are dropped here along with the activity.
    EmojiItem.clearCache();
    System.gc();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Log.d("ImageEditActivity", "on create");
    setContentView(R.layout.activity_edit);
    // contentFailed is an inherited flag checked right after setContentView. When it is set, none
    // of the setup below runs.
    if (this.contentFailed)
    {
      return;
    }
    // The handler holds the activity only weakly; worker threads post their results to it.
    this.handler = new EditMessageHandler(this);
    this.imageLayout = ((FrameLayout) findViewById(R.id.preview_layout));
    this.mSaveResultNotifier = new SaveResultNotifier(this);
    // Returning from the result page: showResultPage stored the source URI under "orgFilePath"
    // next to the saveState keys, so both come back from the extras.
    if ("com.dralavia.beautyselfiecamera.backfromresult".equals(getIntent().getAction()))
    {
      this.outState = getIntent().getExtras();
      if (this.outState != null)
      {
        this.imageUri = ((Uri) this.outState.getParcelable("orgFilePath"));
        restoreState(this.outState);
      }
    }
    else
    {
      this.imageUri = getIntent().getData();
      this.outState = getIntent().getExtras();
      // Extras holding "BeautyInstance" have the layout that saveState writes, so they are
      // restored as editing state. Otherwise the extras are kept whole as beautyInstance, and the
      // saved instance state, if any, becomes outState.
      if (this.outState != null && this.outState.containsKey("BeautyInstance"))
      {
        restoreState(this.outState);
      }
      else
      {
        this.outState = savedInstanceState;
        this.beautyInstance = getIntent().getExtras();
      }
    }
    this.isFirstLoad = (this.outState == null);
    // A fresh session clears the shared EditManager, so items from an earlier edit do not
    // reappear. A restored session keeps them.
    if (this.isFirstLoad)
    {
      EditManager.getInstance().clear();
    }
    if (this.imageUri == null)
    {
      // Without a URI there is nothing to edit: the user sees a hint and the activity closes
      // before any fragment or view setup.
      this.logger.log("Image uri is null, return");
      Toast.makeText(getApplicationContext(), getString(R.string.open_image_failed_hint), Toast.LENGTH_SHORT).show();
      finish();
    }
    else
    {
      this.logger.log("Enter image edit");
      // Any selection left in the shared manager is dropped, and fragment state is reset before
      // the toolbar and button panels are added again.
      EditManager.getInstance().clearSelection();
      FragmentUtil.reset(getSupportFragmentManager());
      setupFragments();
      this.middleLayout = ((FrameLayout) findViewById(R.id.middle_layout));
      this.topBar = ((ImageView) findViewById(R.id.img_alignline_v));
      this.bottomBar = ((ImageView) findViewById(R.id.img_alignline_h));
      setupTextInput();
      // The canvas view is not built here. onMiddleLayoutChanged builds it from the measured
      // middleLayoutWidth and middleLayoutHeight.
      observeRootLayout();
      observeMiddleLayout();
      if (this.outState == null)
      {
        showBlurBackgroundOnce();
      }
    }
  }

  private void showBlurBackgroundOnce()
  {
    // The "ShowBlurBg" preference defaults to true and is cleared before use, so blur is applied
    // automatically only on the first entry ever.
    if (PrefsHelper.getBoolean(this, "ShowBlurBg", true))
    {
      PrefsHelper.putBoolean(this, "ShowBlurBg", false);
      // Delayed 100 ms and skipped if the activity is finishing. onBackgroundSelected also does
      // nothing until editCanvasView exists.
      this.handler.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          if (!ImageEditActivity.this.isFinishing())
          {
            ImageEditActivity.this.onBackgroundSelected(1);
          }
        }
      }, 100L);
      this.logger.log("Enter image edit");
    }
  }

  private void setupFragments()
  {
    // Called again by cancelEdit and applyEdit to bring back the panels and the ad that an edit
    // mode removed.
    addToolbarFragment();
    addButtonFragment();
    this.adManager.showAd();
  }

  private void addButtonFragment()
  {
    // The lookup by class-name tag keeps repeated calls from stacking a second button panel.
    if (FragmentUtil.findFragment(getSupportFragmentManager(), ButtonFragment.class.getName()) == null)
    {
      ButtonFragment fragment = new ButtonFragment();
      FragmentUtil.addFragment(getSupportFragmentManager(), fragment, ButtonFragment.class.getName(), R.id.bottom_layout, false);
    }
  }

  private void addToolbarFragment()
  {
    ToolbarFragment fragment = (ToolbarFragment) FragmentUtil.findFragment(getSupportFragmentManager(), ToolbarFragment.class.getName());
    if (fragment == null)
    {
      fragment = new ToolbarFragment();
      FragmentUtil.addFragment(getSupportFragmentManager(), fragment, ToolbarFragment.class.getName(), R.id.top_layout, false);
    }
    // The title is set even when the fragment already existed.
    fragment.setTitle(getString(R.string.edit));
  }

  private void removeButtonFragment()
  {
    FragmentUtil.removeFragment(getSupportFragmentManager(), ButtonFragment.class.getName());
  }

  private void removeToolbarFragment()
  {
    FragmentUtil.removeFragment(getSupportFragmentManager(), ToolbarFragment.class.getName());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Returning false means no options menu is shown.
    return false;
  }

  @Override
  public void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
    Log.d("ImageEditActivity", "Restore state");
    // Only flags and paths are restored here; the matrix is applied later by reloadImage from
    // outState.
    restoreState(bundle);
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    Log.d("ImageEditActivity", "Save state");
    saveState(bundle);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean handled = true;
    // 4 is KeyEvent.KEYCODE_BACK. Back is consumed but ignored while the loading dialog is
    // showing, so a save or load cannot be interrupted.
    if (keyCode == 4)
    {
      if ((this.progressDialog == null) || (!this.progressDialog.isShowing()))
      {
        ClickTracker.track("KeyBack");
        // Modes 2, 3 and 6 (background color panel, emoji, text) treat back as cancel. In any
        // other mode the first back press clears a selection, and the next one leaves the editor.
        if ((this.editMode != 3) && (this.editMode != 6) && (this.editMode != 2))
        {
          if (EditManager.getInstance().getSelectedItem() != null)
          {
            EditManager.getInstance().clearSelection();
            this.editCanvasView.invalidate();
          }
          else
          {
            Analytics.logEvent(this, "ImageEdit", "Return", "KeyBack");
            backToBeautify();
          }
        }
        else
        {
          cancelEdit();
          Analytics.logEvent(this, "ImageEdit", "Key_back", "CancelEdit");
        }
      }
    }
    else
    {
      handled = super.onKeyDown(keyCode, event);
    }
    return handled;
  }

  /**
   * Current editing state goes to BeautyCameraActivity in the extras, under the
   * back_from_sticker_edit action, and this activity finishes.
   */
  private void backToBeautify()
  {
    this.logger.log("Back to beautify");
    ClickTracker.track("BackBeautify");
    Intent intent = new Intent(this, BeautyCameraActivity.class);
    intent.setAction("com.dralavia.beautyselfiecamera.back_from_sticker_edit");
    Bundle bundle = new Bundle();
    saveState(bundle);
    intent.putExtras(bundle);
    startActivity(intent);
    finish();
  }

  private void createSavePath(boolean unused)
  {
    // Builds names like "BC" + the yyyyMMdd_HHmmss timestamp + ".jpg" in the app's save directory.
    // Two saves within the same second would get the same name.
    String time = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    this.imagePath = new File(StorageUtil.getSaveDir(this), "BC" + time + ".jpg").getAbsolutePath();
  }

  private void save()
  {
    if (this.imageItem != null && this.editCanvasView != null)
    {
      boolean needSave;
      // If nothing changed since the last save, no file is written, and onSaveFinished reports
      // success with the existing imagePath.
      if (this.imageItem != null && !this.imageItem.isChanged())
      {
        needSave = false;
      }
      else
      {
        createSavePath(false);
        needSave = true;
      }
      this.logger.log("Image edit start save image");
      showLoading(getString(R.string.save_text));
      if (needSave)
      {
        // The panels, the ad and the canvas view are removed, and dontLoadImage is set, so the
        // layout change this causes does not rebuild the canvas. The item's bitmaps are released
        // before rendering the output.
        removeButtonFragment();
        removeToolbarFragment();
        this.adManager.hideAd();
        this.dontLoadImage = true;
        this.imageLayout.removeView(this.editCanvasView);
        this.imageItem.release();
        // -1 means "none" for both the background color and the blur mode, so exactly one of these
        // three feature events is logged.
        if (this.imageItem.getBackgroundColor() != -1)
        {
          Analytics.logEvent(this, "ImageEditActivity", "SaveFeature", "Background");
        }
        else if (this.imageItem.getBlurMode() != -1)
        {
          Analytics.logEvent(this, "ImageEditActivity", "SaveFeature", "BlurBg/" + this.imageItem.getBlurMode());
        }
        else
        {
          Analytics.logEvent(this, "ImageEditActivity", "SaveFeature", "Position/" + this.imageItem.getPositionMode());
        }
        if (this.isZoomed)
        {
          Analytics.logEvent(this, "ImageEditActivity", "SaveFeature", "Zoom");
        }
        if (EditManager.getInstance().textItems.size() != 0)
        {
          Analytics.logEvent(this, "ImageEditActivity", "SaveFeature", "Text");
        }
        if (EditManager.getInstance().emojiItems.size() != 0)
        {
          Analytics.logEvent(this, "ImageEditActivity", "SaveFeature", "Emoji");
        }
        // The render and file write run off the main thread. The result code goes to the handler
        // as message 4098, which calls onSaveFinished(result, true) on the main thread.
        new Thread()
        {
          @Override
          public void run()
          {
            int result = ImageEditActivity.this.saveImage();
            if (result != 0)
            {
              // On failure the released bitmaps are loaded again so the restored preview can draw.
              ImageEditActivity.this.imageItem.reload();
              Analytics.logEvent(ImageEditActivity.this, "ImageEdit", "Save", "Result/Failed");
              ImageEditActivity.this.logger.log("Image edit save image failed.");
            }
            else
            {
              Analytics.logEvent(ImageEditActivity.this, "ImageEdit", "Save", "Result/Success");
              ImageEditActivity.this.logger.log("Image edit save image success.");
            }
            Message message = Message.obtain();
            message.what = 4098;
            message.arg1 = result;
            ImageEditActivity.this.handler.sendMessage(message);
          }
        }.start();
      }
      else
      {
        // No views were removed, so restoreView is false.
        onSaveFinished(0, false);
      }
    }
  }

  /**
   * result is a saveImage code: 0 success, 100 no SD card, 101 not enough space, 200 file not
   * found, 201 write error, 205 every size ran out of memory, 206 any other exception.
   */
  private void onSaveFinished(int result, boolean restoreView)
  {
    dismissLoading();
    switch (result)
    {
      case 0:
        // The first successful save of the process marks the "saved before" preference once; after
        // that only the save count grows.
        if (AppConfig.isFirstSave)
        {
          if (!PrefsHelper.hasSavedBefore(this))
          {
            PrefsHelper.markSavedBefore(this);
          }
          AppConfig.isFirstSave = false;
        }
        PrefsHelper.increaseSaveCount(this);
        // In capture mode the capturing activity gets RESULT_OK and both activities finish.
        if (CaptureImageActivity.isSameTask(this))
        {
          CaptureImageActivity.instance.answer(this, this.imagePath);
          return;
        }
        MediaUtil.scanFile(this, this.imagePath);
        if (isMessengerMode())
        {
          this.logger.log("Image edit share to messenger.");
          Analytics.logEvent(this, "SavePurpose", "Messenger", "");
          shareToMessenger(Uri.fromFile(new File(this.imagePath)));
        }
        else
        {
          this.logger.log("Image edit go to result page");
          Analytics.logEvent(this, "SavePurpose", "SaveAndShare", "");
          showResultPage(Uri.fromFile(new File(this.imagePath)));
        }
        // Marking the item unchanged lets a later save in the same editing session skip the write.
        if (this.imageItem != null)
        {
          this.imageItem.setChanged(false);
        }
        break;
      // Save error codes are reported with an offset of 5000
      case 100:
        this.logger.log("SD card is not mounted");
        this.mSaveResultNotifier.showResult(result + 5000, null);
        Analytics.logEvent(this, "ImageEditActivity", "SaveResult", "SDCardNotMounted");
        break;
      case 101:
        this.logger.log("SD card doesn't have sufficient available space");
        this.mSaveResultNotifier.showResult(result + 5000, null);
        Analytics.logEvent(this, "ImageEditActivity", "SaveResult", "NoEnoughSpace");
        break;
      case 205:
        this.logger.log("Out of memory.");
        this.mSaveResultNotifier.showResult(result + 5000, null);
        Analytics.logEvent(this, "ImageEditActivity", "SaveImage", "OOM");
        break;
      default:
        this.logger.log("Image save failed with other unknown reason");
        this.mSaveResultNotifier.showResult(result + 5000, null);
        Analytics.logEvent(this, "ImageEditActivity", "SaveResult", "FailedForOtherReason");
        // Only unknown failures force the changed flag, so the next save attempt writes again.
        this.imageItem.setChanged(true);
        break;
    }
    // Views come back only after a real write that failed. On success the activity is finishing,
    // and with restoreView false they were never removed.
    if (restoreView && result != 0)
    {
      this.dontLoadImage = false;
      this.imageLayout.addView(this.editCanvasView);
      addButtonFragment();
      addToolbarFragment();
    }
  }

  private int saveImage()
  {
    try
    {
      if (!StorageUtil.isSdCardMounted())
      {
        return 100;
      }
      // The unit of the space check is defined by StorageUtil; failing it returns 101 before any
      // rendering.
      if (!StorageUtil.hasEnoughSpace(10))
      {
        return 101;
      }
      int maxSize;
      // In mode 7 the output keeps the image aspect and this value becomes the short side. Other
      // modes render a square of the long side.
      if (this.imageItem.getPositionMode() == 7)
      {
        maxSize = Math.min(this.imageItem.getImageWidth(), this.imageItem.getImageHeight());
      }
      else
      {
        maxSize = Math.max(this.imageItem.getImageWidth(), this.imageItem.getImageHeight());
      }
      // Candidates are the full size first, then every preset strictly smaller. Example: a
      // 1500x1000 image outside mode 7 gives [1500, 1024, 960, 720, 640, 480, 320]; in mode 7 it
      // gives [1000, 960, 720, 640, 480, 320].
      List<Integer> sizes = new ArrayList<>();
      sizes.add(maxSize);
      for (int size : presetSizes)
      {
        if (size < maxSize)
        {
          sizes.add(size);
        }
      }
      int index = 0;
      while (index < sizes.size())
      {
        try
        {
          // Each OutOfMemoryError moves on to the next smaller candidate. File errors stop at once
          // with 200 or 201, so only memory failures trigger a retry.
          writeImage(sizes.get(index));
          return 0;
        }
        catch (OutOfMemoryError error)
        {
          index++;
        }
        catch (FileNotFoundException exception)
        {
          this.logger.logException(exception, false);
          return 200;
        }
        catch (IOException exception)
        {
          this.logger.logException(exception, false);
          return 201;
        }
      }
      // The loop exits without returning only after every candidate ran out of memory, so this
      // check always gives 205 there.
      if (index == sizes.size())
      {
        return 205;
      }
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      this.logger.logException(exception, false);
    }
    return 206;
  }

  private void writeImage(int size) throws IOException
  {
    // Allocation failure in createOutputBitmap surfaces as OutOfMemoryError, which saveImage turns
    // into a retry at a smaller size.
    Bitmap bitmap = createOutputBitmap(size);
    try
    {
      this.editCanvasView.drawTo(bitmap);
    }
    catch (OutOfMemoryError error)
    {
      bitmap.recycle();
      throw error;
    }
    OutputStream stream = null;
    try
    {
      // In capture mode the capturing activity supplies the output stream; otherwise the file at
      // imagePath is created or overwritten.
      if (CaptureImageActivity.isSameTask(this))
      {
        stream = CaptureImageActivity.instance.openOutput(this.imagePath, bitmap);
      }
      else
      {
        File file = new File(this.imagePath);
        stream = new FileOutputStream(file);
      }
      // JPEG at quality 100; the stream is flushed and closed before the size is logged.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
      stream.flush();
      stream.close();
    }
    catch (FileNotFoundException exception)
    {
      exception.printStackTrace();
      bitmap.recycle();
      throw exception;
    }
    catch (IOException exception)
    {
      exception.printStackTrace();
      // The stream is closed best-effort, the bitmap is recycled, and the IOException goes on to
      // saveImage, which returns 201.
      try
      {
        stream.close();
      }
      catch (IOException ignored)
      {
      }
      bitmap.recycle();
      throw exception;
    }
    Log.d("ImageEditActivity", "Image Edit Save image size:" + bitmap.getWidth() + "*" + bitmap.getHeight());
    this.logger.log("Image Edit Save image size:" + bitmap.getWidth() + "*" + bitmap.getHeight());
    bitmap.recycle();
    // After a successful write, EXIF data is copied from the original photo whenever the launching
    // extras name one that resolves to a file path.
    if (this.beautyInstance != null)
    {
      Uri sourceUri = (Uri) this.beautyInstance.getParcelable("FilePath");
      if (sourceUri != null)
      {
        String sourcePath = LastPhotoHelper.getPath(this, sourceUri);
        if (sourcePath != null)
        {
          BitmapUtil.copyExif(sourcePath, this.imagePath);
        }
      }
    }
  }

  /**
   * Returns null without an image item. Otherwise size is the output height for squares, or the
   * short side in mode 7.
   */
  private Bitmap createOutputBitmap(int size)
  {
    Bitmap bitmap;
    if (this.imageItem == null)
    {
      bitmap = null;
    }
    else
    {
      int width;
      if (this.imageItem.getPositionMode() == 7)
      {
        float imageWidth = this.imageItem.getImageWidth();
        float imageHeight = this.imageItem.getImageHeight();
        // A total rotation that is not a multiple of 180 swaps width and height. Example: a
        // 1000x1500 image rotated 90 counts as 1500x1000, so for size 1000 the bitmap is
        // 1500x1000.
        if ((this.imageItem.getRotation() + this.degree) % 180 != 0)
        {
          imageWidth = this.imageItem.getImageHeight();
          imageHeight = this.imageItem.getImageWidth();
        }
        if (imageWidth < imageHeight)
        {
          width = size;
          size = (int) (imageHeight / imageWidth * size);
        }
        else
        {
          width = (int) (imageWidth / imageHeight * size);
        }
      }
      else
      {
        width = size;
      }
      bitmap = Bitmap.createBitmap(width, size, Bitmap.Config.ARGB_8888);
      // A null result is turned into OutOfMemoryError, so saveImage tries the next size as it does
      // for a real allocation failure.
      if (bitmap == null)
      {
        throw new OutOfMemoryError("createbitmap == null");
      }
    }
    return bitmap;
  }

  private void showBackgroundColorPanel()
  {
    boolean changed = false;
    boolean needInvalidate = true;
    // The color panel covers the bottom area. backupEditState runs before any change below, so
    // cancelling brings back a blur that this clears.
    FragmentUtil.addFragment(getSupportFragmentManager(), new BackgroundColorFragment(), BackgroundColorFragment.class.getName(), R.id.bottom_layout, false);
    backupEditState();
    this.editMode = 2;
    // Turning blur off also resets the color to -1 and marks the item changed.
    if (this.imageItem.getBlurMode() != -1)
    {
      this.imageItem.setBlurMode(-1);
      this.imageItem.setChanged(true);
      this.imageItem.setBackgroundColor(-1);
      changed = true;
    }
    if (!this.imageItem.isBackgroundReady())
    {
      this.imageItem.prepareBackground();
      changed = true;
    }
    // Mode 7 is left for position 1 through setRotateImage, which redraws by itself. Otherwise a
    // redraw is needed only if the blur or background changed.
    if (this.imageItem.getPositionMode() == 7)
    {
      setRotateImage(1);
    }
    else
    {
      needInvalidate = changed;
    }
    if (needInvalidate)
    {
      this.editCanvasView.invalidate();
    }
  }

  private void applyFlip()
  {
    // Flips are mirror scales about the center of the current display rect, posted after the
    // rotation transform.
    RectF rect = this.imageItem.getDisplayRect();
    boolean flipH = this.isHFlip;
    boolean flipV = this.isVFlip;
    // A quarter turn swaps the horizontal and vertical flip axes
    if ((this.degree + this.imageItem.getRotation()) / 90 % 2 != 0)
    {
      flipH = this.isVFlip;
      flipV = this.isHFlip;
    }
    if (flipH)
    {
      this.imageItem.getMatrix().postScale(-1.0F, 1.0F, rect.left + rect.width() / 2.0F, rect.top + rect.height() / 2.0F);
    }
    if (flipV)
    {
      Matrix matrix = this.imageItem.getMatrix();
      float centerX = rect.left + rect.width() / 2.0F;
      float top = rect.top;
      matrix.postScale(1.0F, -1.0F, centerX, rect.height() / 2.0F + top);
    }
  }

  private void applyRotation(ImageItem item)
  {
    // The rotation is set first and the transform rebuilt, and only then are the flips added, so
    // they mirror the rotated rect.
    this.imageItem.rotate((float) this.degree);
    this.imageItem.applyTransform();
    applyFlip();
  }

  // Maps a position mode (3..6) to the one that matches the current rotation
  private int getRotatedPosition(int position)
  {
    // Each quarter turn moves the position down by one, wrapping from 3 back to 6. Example: total
    // 90 maps 3 to 6 and 5 to 4; total 270 maps 4 to 5.
    int steps = (this.imageItem.getRotation() + this.degree) / 90 % 4;
    while (steps > 0)
    {
      steps--;
      if (--position < 3)
      {
        position = 6;
      }
    }
    return position;
  }

  @Override
  public void onColorChanged(int color)
  {
    if (this.imageItem != null && this.editCanvasView != null)
    {
      // A color background cannot stay in mode 7, so the image moves to position 1, the canvas is
      // unfrozen and the transform is applied again.
      if (this.imageItem.getPositionMode() == 7)
      {
        this.imageItem.setPositionMode(1);
        this.editCanvasView.setFreezed(false);
        applyRotation(this.imageItem);
      }
      // Color and blur exclude each other, so picking a color turns blur off.
      if (this.imageItem.getBlurMode() != -1)
      {
        this.imageItem.setBlurMode(-1);
      }
      this.imageItem.setChanged(true);
      this.imageItem.setBackgroundColor(color);
      this.editCanvasView.invalidate();
    }
  }

  /**
   * Undoes everything since the last backupEditState() call: restores the items, puts the matrix
   * snapshot back and sets the freeze state again, which is on only in mode 7.
   */
  public void restoreEditState()
  {
    if (this.imageItem != null && this.editCanvasView != null)
    {
      this.imageItem.restore();
      if (this.imageItem.getPositionMode() == 7)
      {
        this.editCanvasView.setFreezed(true);
      }
      else
      {
        this.editCanvasView.setFreezed(false);
      }
      // The matrix is rebuilt from the array snapshot, so edits made after the backup do not
      // change what is restored.
      Matrix matrix = new Matrix();
      matrix.setValues(this.matrixValues);
      this.imageItem.setMatrix(matrix);
      TextItem textItem = EditManager.getInstance().getSelectedText();
      if (textItem != null)
      {
        textItem.restore();
      }
    }
  }

  /**
   * Takes a snapshot of the image matrix and backs up the image item and the selected text. Each
   * edit mode calls this before it starts, so restoreEditState can roll back to this point when
   * the edit is cancelled.
   */
  public void backupEditState()
  {
    if (this.imageItem != null)
    {
      // Overwrites any earlier snapshot, so only the latest backup can be restored.
      this.imageItem.getMatrix().getValues(this.matrixValues);
      this.imageItem.backup();
      TextItem textItem = EditManager.getInstance().getSelectedText();
      if (textItem != null)
      {
        textItem.backup();
      }
    }
  }

  /**
   * Used when the selection changes, so a later cancel rolls back only to the moment of that
   * change.
   */
  public void saveEditState()
  {
    backupEditState();
  }

  @Override
  public void onMiddleLayoutChanged()
  {
    Log.e("ImageEditActivity", "initItemView: " + this.middleLayoutWidth + ", " + this.middleLayoutHeight);
    // DensityUtil turns the smaller side of the middle layout into the item's canvas size, which
    // is also used below to cap zoom.
    int size = DensityUtil.computeImageSize(Math.min(this.middleLayoutWidth, this.middleLayoutHeight));
    // Runs its body only once per view: the canvas must not exist yet, and no save may be in
    // progress.
    if (this.imageUri != null && this.editCanvasView == null && !this.dontLoadImage)
    {
      if (this.editCanvasView == null)
      {
        this.editCanvasView = new EditCanvasView(this);
        this.editCanvasView.setItemViewActionChangedListener(this);
        this.editCanvasView.setAttachStatusChangedLisener(new AbstractEditActivity.ToolbarVisibilityListener()
        {
          @Override
          public void setBarsVisible(boolean visible, boolean animated)
          {
            ImageEditActivity.this.setBarsVisibility(visible, animated);
          }
        });
        this.editCanvasView.init();
        this.editCanvasView.setId(R.id.image_edit_preview);
      }
      // An image item left in EditManager, for example after recreation, is reused and reloaded
      // from its cache. Otherwise a new item is sized size x size and registered in the manager
      // before loading.
      if (this.imageItem == null)
      {
        Log.e("ImageEditActivity", "initItemView mImageItem");
        this.imageItem = EditManager.getInstance().getImageItem();
        boolean useCache;
        if (this.imageItem != null)
        {
          useCache = true;
        }
        else
        {
          this.imageItem = new ImageItem();
          this.imageItem.setContext(getApplicationContext());
          this.imageItem.setUri(this.imageUri);
          this.imageItem.setCanvasWidth(size);
          this.imageItem.setCanvasHeight(size);
          EditManager.getInstance().setImageItem(this.imageItem);
          useCache = false;
        }
        reloadImage(useCache);
      }
      // Mode 7 freezes the canvas; every other mode lets it move.
      if (this.imageItem.getPositionMode() == 7)
      {
        this.editCanvasView.setFreezed(true);
      }
      else
      {
        this.editCanvasView.setFreezed(false);
      }
      // The view is looked up by id, so it is never added to imageLayout twice.
      if (this.imageLayout.findViewById(R.id.image_edit_preview) == null)
      {
        this.imageLayout.addView(this.editCanvasView);
      }
      float minSide = Math.min(this.imageItem.getImageWidth(), this.imageItem.getImageHeight());
      // Caps zoom so the short side can reach the canvas size. Example: size 1080 and a 540x720
      // image give a max scale of 2.0. A zero side, before loading, skips the cap.
      if (minSide > 0.0F)
      {
        this.editCanvasView.setMaxScale(size / minSide);
      }
      this.editCanvasView.invalidate();
    }
    else
    {
      Log.e("ImageEditActivity", "initItemView return mDontLoadImage=" + this.dontLoadImage);
    }
  }

  private void reloadImage(final boolean useCache)
  {
    showLoading(null);
    new Thread()
    {
      @Override
      public void run()
      {
        boolean fromCache = useCache;
        // A cached reload is used only if no state bundle exists or the bundle has a saved matrix;
        // otherwise the item is prepared from scratch.
        if (fromCache && ImageEditActivity.this.outState != null && !ImageEditActivity.this.outState.containsKey("matrix"))
        {
          fromCache = false;
        }
        boolean loaded;
        try
        {
          if (fromCache)
          {
            loaded = ImageEditActivity.this.imageItem.reload();
          }
          else
          {
            loaded = ImageEditActivity.this.imageItem.prepare();
          }
        }
        catch (OutOfMemoryError error)
        {
          System.gc();
          System.gc();
          error.printStackTrace();
          if (fromCache)
          {
            loaded = ImageEditActivity.this.imageItem.reload();
          }
          else
          {
            loaded = ImageEditActivity.this.imageItem.prepare();
          }
        }
        // Only a successful load gets the saved matrix; the state bundle keeps its place and zoom.
        if (loaded && ImageEditActivity.this.outState != null)
        {
          float[] values = ImageEditActivity.this.outState.getFloatArray("matrix");
          if (values != null)
          {
            ImageEditActivity.this.imageItem.getMatrix().setValues(values);
          }
        }
        // Message 4101 carries success in arg1 and AppConfig.lastErrorCode in arg2 to
        // onImageLoaded.
        Message message = ImageEditActivity.this.handler.obtainMessage(4101);
        message.arg1 = loaded ? 1 : 0;
        message.arg2 = AppConfig.lastErrorCode;
        ImageEditActivity.this.handler.sendMessage(message);
      }
    }.start();
  }

  private void onImageLoaded(boolean success, int errorCode)
  {
    Log.e("ImageEditActivity", "onFinshedLoadingImage=" + success);
    if (!success)
    {
      // A failed load shows the error code and returns to the beauty screen, which finishes this
      // activity.
      ToastUtil.show(this, getString(R.string.open_image_failed_hint), errorCode);
      backToBeautify();
      if (this.isFirstLoad)
      {
        Analytics.logEvent(this, "ImageEditActivity", "FirstLoadImageFailed", Build.MODEL);
      }
    }
    else
    {
      if (this.isFirstLoad)
      {
        Analytics.logEvent(this, "ImageEditActivity", "FirstLoadImageSuccess", Build.MODEL);
      }
      Analytics.countEvent(this, "ImageEdit");
      // The flags form a chain: each "Flow" event is logged only if the step before set its flag,
      // so one pass through ImageEdit, ImageEditSave, ImageEditSaveFinish and the result page is
      // counted once.
      if (AnalyticsFlags.getFlag(this, ImageEditActivity.class.getName(), false))
      {
        AnalyticsFlags.setFlag(this, ImageEditActivity.class.getName(), false);
        Analytics.logEvent(this, "Flow", "ImageEdit", "");
        AnalyticsFlags.setFlag(this, "ImageEditSave", true);
      }
      dismissLoading();
      // With the image ready, the preview is laid out for the current position mode before
      // redrawing.
      if (this.editCanvasView != null)
      {
        onLayoutReady();
        this.editCanvasView.invalidate();
      }
    }
  }

  private void saveState(Bundle bundle)
  {
    // Nothing is written without an image item, so restoreState then reads false, 0 and null
    // defaults.
    if (this.imageItem != null)
    {
      float[] values = new float[9];
      this.imageItem.getMatrix().getValues(values);
      // The matrix is read back by reloadImage, not restoreState. positionMode and borderMode are
      // written but not read in this class.
      bundle.putFloatArray("matrix", values);
      bundle.putInt("positionMode", this.imageItem.getPositionMode());
      bundle.putInt("borderMode", this.imageItem.getBorderMode());
      bundle.putBoolean("mIsHFlip", this.isHFlip);
      bundle.putBoolean("mIsVFlip", this.isVFlip);
      bundle.putInt("degree", this.degree);
      bundle.putString("savedImagePath", this.imagePath);
      bundle.putBoolean("isChanged", this.imageItem.isChanged());
      bundle.putString("filteredImagePath", this.filteredImagePath);
      bundle.putBundle("BeautyInstance", this.beautyInstance);
    }
  }

  private void restoreState(Bundle bundle)
  {
    this.isHFlip = bundle.getBoolean("mIsHFlip");
    this.isVFlip = bundle.getBoolean("mIsVFlip");
    this.degree = bundle.getInt("degree");
    this.imagePath = bundle.getString("savedImagePath");
    this.filteredImagePath = bundle.getString("filteredImagePath");
    boolean changed = bundle.getBoolean("isChanged");
    // The changed flag reaches the item only if it already exists.
    if (this.imageItem != null)
    {
      this.imageItem.setChanged(changed);
    }
    this.beautyInstance = bundle.getBundle("BeautyInstance");
  }

  private void dismissLoading()
  {
    if (this.progressDialog != null && this.progressDialog.isShowing())
    {
      // Errors while dismissing, for example after the window is gone, are ignored.
      try
      {
        this.progressDialog.dismiss();
      }
      catch (Throwable ignored)
      {
      }
    }
  }

  private void showLoading(String message)
  {
    // The dialog is created lazily. A null message is used while loading and the save text while
    // saving; it is never shown on a finishing activity.
    if (this.progressDialog == null)
    {
      createLoadingDialog();
    }
    this.progressDialog.setLoadingText(message);
    if (!this.progressDialog.isShowing() && !isFinishing())
    {
      try
      {
        this.progressDialog.show();
      }
      catch (Throwable throwable)
      {
        throwable.printStackTrace();
      }
    }
  }

  private void createLoadingDialog()
  {
    this.progressDialog = new LoadingDialog(this);
    // Not cancelable, so it stays up until dismissLoading, and onKeyDown also ignores back while
    // it shows.
    this.progressDialog.setCancelable(false);
  }

  public void setRotateImage(int mode)
  {
    // Only the four positions 3 to 6 depend on rotation; every other mode is used as given.
    if (mode == 3 || mode == 5 || mode == 4 || mode == 6)
    {
      mode = getRotatedPosition(mode);
    }
    this.imageItem.setPositionMode(mode);
    // The preview size is recomputed for the new mode before the rotation and flips are applied to
    // the matrix.
    onLayoutReady();
    applyRotation(this.imageItem);
    this.imageItem.setChanged(true);
    // Mode 7 freezes the canvas; every other mode unfreezes it.
    this.editCanvasView.setFreezed(7 == mode);
    this.editCanvasView.invalidate();
  }

  @Override
  public void onLayoutReady()
  {
    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.imageLayout.getLayoutParams();
    // Outside mode 7 the preview is a centered square (gravity 17 is Gravity.CENTER) with the
    // smaller middle side. Text and emoji items are relaid only when their view size differs.
    if (7 != this.imageItem.getPositionMode())
    {
      int size = Math.min(this.middleLayoutWidth, this.middleLayoutHeight);
      Log.d("ImageEditActivity", "Fit Preview size:" + size);
      this.logger.log("Fit mode preview size:" + size);
      layoutParams.width = size;
      layoutParams.height = size;
      layoutParams.gravity = 17;
      this.imageLayout.setLayoutParams(layoutParams);
      this.imageItem.setViewWidth(size);
      this.imageItem.setViewHeight(size);
      for (BaseItem item : EditManager.getInstance().textItems)
      {
        TextItem textItem = (TextItem) item;
        if (size == textItem.getViewWidth() && size == textItem.getViewHeight())
        {
          continue;
        }
        textItem.setViewWidth(size);
        textItem.setViewHeight(size);
        textItem.updateLayout();
      }
      for (BaseItem item : EditManager.getInstance().emojiItems)
      {
        EmojiItem emojiItem = (EmojiItem) item;
        if (size == emojiItem.getViewWidth() && size == emojiItem.getViewHeight())
        {
          continue;
        }
        emojiItem.setViewWidth(size);
        emojiItem.setViewHeight(size);
        emojiItem.updateLayout();
      }
    }
    else
    {
      Log.d("ImageEditActivity", "Origin Preview size:" + this.middleLayoutWidth + "," + this.middleLayoutHeight);
      int layoutWidth = this.middleLayoutWidth;
      int layoutHeight = this.middleLayoutHeight;
      RectF rect = this.imageItem.getDisplayRect();
      // In mode 7 the preview scales the display rect to fit. A nearly square rect, with sides
      // within 4 px of each other, scales by the canvas size instead.
      float scaleX = this.middleLayoutWidth / rect.width();
      float scaleY = this.middleLayoutHeight / rect.height();
      if (Math.abs(rect.width() - rect.height()) < 4.0F)
      {
        scaleX = this.middleLayoutWidth * 1.0F / this.imageItem.getCanvasWidth();
        scaleY = this.middleLayoutHeight * 1.0F / this.imageItem.getCanvasHeight();
      }
      float canvasWidth = this.imageItem.getCanvasWidth();
      // Both sides are clamped to the same size. Example: middle 1080x1500, rect 800x600 and
      // canvas width 800 give scales 1.35 and 2.5, so size 1080 and a 1080x1080 preview.
      int size = (int) (Math.min(scaleX, scaleY) * canvasWidth);
      int previewWidth = Math.min(layoutWidth, size);
      int previewHeight = Math.min(layoutHeight, size);
      layoutParams.width = previewWidth;
      layoutParams.height = previewHeight;
      layoutParams.gravity = 17;
      this.imageLayout.setLayoutParams(layoutParams);
      this.imageItem.setViewWidth(previewWidth);
      this.imageItem.setViewHeight(previewHeight);
      this.logger.log("Origin mode preview size:(" + previewWidth + "," + previewHeight + ")");
      for (BaseItem item : EditManager.getInstance().textItems)
      {
        TextItem textItem = (TextItem) item;
        if (previewWidth == textItem.getViewWidth() && previewHeight == textItem.getViewHeight())
        {
          continue;
        }
        textItem.setViewWidth(previewWidth);
        textItem.setViewHeight(previewHeight);
        textItem.updateLayout();
      }
      for (BaseItem item : EditManager.getInstance().emojiItems)
      {
        EmojiItem emojiItem = (EmojiItem) item;
        if (previewWidth == emojiItem.getViewWidth() && previewHeight == emojiItem.getViewHeight())
        {
          continue;
        }
        emojiItem.setViewWidth(previewWidth);
        emojiItem.setViewHeight(previewHeight);
        emojiItem.updateLayout();
      }
    }
    this.imageItem.updateLayout();
    this.editCanvasView.invalidate();
  }

  @Override
  public void onScaleChanged(float scale)
  {
    // Zooming leaves mode 7 for position 1, so the image can be scaled freely.
    if (7 == this.imageItem.getPositionMode())
    {
      this.imageItem.setPositionMode(1);
    }
    applyRotation(this.imageItem);
    // In position mode 2 the scale is divided by the item's scale factor before it is stored.
    if (this.imageItem.getPositionMode() == 2)
    {
      this.imageItem.setScale(scale / this.imageItem.getScaleFactor());
    }
    else
    {
      this.imageItem.setScale(scale);
    }
    this.editCanvasView.invalidate();
    this.isZoomed = true;
  }

  @Override
  public RectF getPreviewBounds()
  {
    // Only mode 7 limits the preview to the crop rect; null means no limit.
    return this.imageItem.getPositionMode() == 7 ? this.imageItem.getCropRect() : null;
  }

  @Override
  public void onBackClicked()
  {
    ClickTracker.track("SoftBack");
    this.logger.log("User clicked back button");
    // The soft back button always leaves the editor, even during an edit, unlike the back key.
    backToBeautify();
  }

  @Override
  public void onSaveClicked()
  {
    this.logger.log("User click save button");
    ClickTracker.track("Save");
    Analytics.countEvent(this, "ImageEditSave");
    // Continues the analytics flag chain started in onImageLoaded, then starts the save.
    if (AnalyticsFlags.getFlag(this, "ImageEditSave", false))
    {
      AnalyticsFlags.setFlag(this, "ImageEditSave", false);
      Analytics.logEvent(this, "Flow", "ImageEditSave", "");
      AnalyticsFlags.setFlag(this, "ImageEditSaveFinish", true);
    }
    save();
  }

  @Override
  public boolean isMessengerMode()
  {
    // True while this activity runs in the same task as a messenger reply; onSaveFinished then
    // shares instead of opening the result page.
    return MessengerReplyActivity.isSameTask(this);
  }

  @Override
  public boolean isCaptureMode()
  {
    return CaptureImageActivity.isSameTask(this);
  }

  @Override
  public void onMessengerClicked()
  {
    ClickTracker.track("Messenger");
    this.logger.log("Use click share with messenger button");
    Analytics.countEvent(this, "ImageEditSave");
    if (AnalyticsFlags.getFlag(this, "ImageEditSave", false))
    {
      AnalyticsFlags.setFlag(this, "ImageEditSave", false);
      Analytics.logEvent(this, "Flow", "ImageEditSave", "");
      AnalyticsFlags.setFlag(this, "ImageEditSaveFinish", true);
    }
    // Same as onSaveClicked; onSaveFinished picks the messenger path through isMessengerMode.
    save();
  }

  private void shareToMessenger(Uri uri)
  {
    // The reply is sent only while the reply activity still shares the task, but this activity
    // finishes either way.
    if (MessengerReplyActivity.isSameTask(this))
    {
      MessengerShareUtil.reply(MessengerReplyActivity.currentActivity, uri, "image/jpeg");
    }
    finish();
    Analytics.countEvent(this, "ShareToMessenger");
    if (AnalyticsFlags.getFlag(this, "ImageEditSaveFinish", false))
    {
      AnalyticsFlags.setFlag(this, "ImageEditSaveFinish", false);
      Analytics.logEvent(this, "Flow", "ShareToMessenger", "");
    }
  }

  private void showResultPage(Uri uri)
  {
    ClickTracker.track("ResultPage");
    this.logger.log("Go to result page.");
    Analytics.countEvent(this, "ImageEditSaveFinish");
    if (AnalyticsFlags.getFlag(this, "ImageEditSaveFinish", false))
    {
      AnalyticsFlags.setFlag(this, "ImageEditSaveFinish", false);
      Analytics.logEvent(this, "Flow", "ImageEditSaveFinish", "");
      AnalyticsFlags.setFlag(this, ResultPageActivity.class.getName(), true);
    }
    // The result page gets the output as its data, plus the editing state and "orgFilePath": the
    // same keys onCreate reads for the backfromresult action.
    Intent intent = new Intent("com.dralavia.beautyselfiecamera.action_sticker_edit_result");
    intent.setClass(this, ResultPageActivity.class);
    intent.setData(uri);
    Bundle bundle = new Bundle();
    saveState(bundle);
    bundle.putParcelable("orgFilePath", this.imageUri);
    intent.putExtras(bundle);
    startActivity(intent);
    finish();
  }

  /**
   * Does nothing without an image item. Cancelling a new text item removes it. Existing items go
   * back to their state from the last backupEditState() call. editMode -1 means no edit is in
   * progress.
   */
  @Override
  public void cancelEdit()
  {
    if (this.imageItem != null)
    {
      // Brings back the toolbar and button panels that the edit mode replaced.
      setupFragments();
      switch (this.editMode)
      {
        case 2:
          Analytics.logEvent(this, "ImageEdit", "Edit", "BackgroundColor/Cancel");
          ClickTracker.track("BgColor/Cancel");
          this.logger.log("Cancel background color edit");
          break;
        case 3:
          Analytics.logEvent(this, "ImageEdit", "Edit", "Emoji/Cancel");
          ClickTracker.track("Emoji/Cancel");
          this.logger.log("Cancel emoji edit");
          break;
        case 6:
        {
          this.hasPendingInput = false;
          TextItem textItem = EditManager.getInstance().getSelectedText();
          // A text item created in this edit is deleted. An existing one keeps its place and gets
          // its backup back through restoreEditState below.
          if (this.isNewText)
          {
            EditManager.getInstance().remove(textItem);
          }
          this.isNewText = false;
          this.editCanvasView.setIsDragCanvasEnabled(false);
          if (textItem != null)
          {
            EditManager.getInstance().clearSelection();
          }
          Analytics.logEvent(this, "ImageEdit", "Edit", "Text/Cancel");
          ClickTracker.track("Text/Cancel");
          this.logger.log("Cancel text edit");
          // The keyboard and the text input row are hidden, so the text panel closes.
          toggleSoftInput(false);
          showTextInputLayout(false);
          break;
        }
        default:
          break;
      }
      // Rolls the image and its matrix back to the last backupEditState. -1 then marks that no
      // edit is in progress.
      restoreEditState();
      this.editCanvasView.invalidate();
      this.editMode = -1;
    }
  }

  @Override
  public void applyEdit()
  {
    if (this.imageItem != null)
    {
      // The ad and panels come back after any edit mode; modes other than 2, 3 and 6 only redraw
      // and reset editMode.
      this.adManager.showAd();
      setupFragments();
      switch (this.editMode)
      {
        case 2:
          this.imageItem.setChanged(true);
          Analytics.logEvent(this, "ImageEdit", "Edit", "Apply/BackgroundColor");
          ClickTracker.track("Apply/Background");
          this.logger.log("Apply background color");
          break;
        case 3:
          this.hasPendingInput = false;
          // Emoji placed during the panel are kept; the image and manager are marked changed, so
          // the next save writes a file.
          this.imageItem.setChanged(true);
          EditManager.getInstance().clearSelection();
          EditManager.getInstance().setModified(true);
          Analytics.logEvent(this, "ImageEdit", "Emoji", "Apply/Emoji");
          ClickTracker.track("Apply/Emoji");
          this.logger.log("Apply emoji");
          break;
        case 6:
        {
          this.hasPendingInput = false;
          this.editCanvasView.setIsDragCanvasEnabled(false);
          showTextInputLayout(false);
          String text = this.textStyle.getText().trim();
          TextItem textItem = EditManager.getInstance().getSelectedText();
          // Empty text, the untouched placeholder, or no selection removes the item. Otherwise
          // every style choice gathered in textStyle is copied to the item before the text is set
          // and the style applied.
          if (!text.equals("") && !this.placeholderShowing && textItem != null)
          {
            toggleSoftInput(false);
            textItem.setBlendMode(this.textStyle.getBlendMode());
            textItem.setAlignment(this.textStyle.getAlignment());
            // The typeface is loaded from the app assets by the chosen font name.
            textItem.setTypeface(Typeface.createFromAsset(getAssets(), this.textStyle.getFontName()));
            textItem.setFontName(this.textStyle.getFontName());
            textItem.setTextColor(this.textStyle.getColor());
            textItem.setText(text);
            textItem.applyStyle();
            Analytics.logEvent(this, "ImageEdit", "Text", "Apply/" + textItem.getFontName());
            ClickTracker.track("Apply/Text");
            this.logger.log("Apply text");
          }
          else
          {
            EditManager.getInstance().remove(textItem);
          }
          toggleSoftInput(false);
          // The image is marked changed even when the text item was removed.
          saveTextStyle();
          this.imageItem.setChanged(true);
          EditManager.getInstance().clearSelection();
          break;
        }
        default:
          break;
      }
      this.editCanvasView.invalidate();
      this.editMode = -1;
    }
  }

  @Override
  public void onBackgroundSelected(int type)
  {
    if (this.editCanvasView != null)
    {
      switch (type)
      {
        // Original background: blur is turned off and mode 7 is set, which freezes the canvas at
        // the image's own aspect. The choice is stored as background mode 0.
        case 0:
          ClickTracker.track("Bg/Origin");
          this.logger.log("Use original background");
          this.editMode = 0;
          if (this.imageItem.getBlurMode() != -1)
          {
            this.imageItem.setBlurMode(-1);
          }
          setRotateImage(7);
          PrefsHelper.setBackgroundMode(this, 0);
          break;
        case 1:
          ClickTracker.track("Bg/Blur");
          this.logger.log("Use blur background");
          // Blur mode 2 needs a square layout, so mode 7 is left for position 1, and the blurred
          // background is prepared if it is missing.
          this.imageItem.setBlurMode(2);
          this.imageItem.setChanged(true);
          this.editMode = 5;
          if (7 == this.imageItem.getPositionMode())
          {
            setRotateImage(1);
          }
          if (!this.imageItem.isBackgroundReady())
          {
            this.imageItem.prepareBackground();
          }
          this.editCanvasView.invalidate();
          PrefsHelper.setBackgroundMode(this, 1);
          break;
        case 2:
          this.logger.log("Choose background color");
          ClickTracker.track("Bg/Color");
          // editMode 2 makes the back key cancel the color panel. Modes 0 and 5 above are not
          // cancelable edits.
          this.editMode = 2;
          showBackgroundColorPanel();
          break;
        default:
          break;
      }
    }
  }

  @Override
  public void showEmojiPanel()
  {
    ClickTracker.track("Emoji");
    // The backup comes before the panel, so a cancel removes every emoji added while it is open.
    this.editMode = 3;
    backupEditState();
    removeToolbarFragment();
    this.adManager.hideAd();
    // hasPendingInput stays true until applyEdit or cancelEdit ends the emoji edit.
    this.hasPendingInput = true;
    EmojiFragment fragment = new EmojiFragment();
    FragmentUtil.addFragment(getSupportFragmentManager(), fragment, EmojiFragment.class.getName(), R.id.bottom_layout, false);
  }

  /**
   * The new item starts as placeholder text with the image item's sizes. isNewText makes a cancel
   * delete it, and placeholderShowing makes an apply delete it.
   */
  @Override
  public void addTextItem()
  {
    ClickTracker.track("Text");
    this.editMode = 6;
    backupEditState();
    showTextPanel(true);
    TextItem textItem = new TextItem();
    textItem.setText(getResources().getString(R.string.type_something));
    textItem.setPlaceholder(true);
    textItem.setContext(getApplicationContext());
    // The text item copies the image item's canvas and view sizes, so it lays out in the same
    // coordinate space.
    textItem.setCanvasWidth(this.imageItem.getCanvasWidth());
    textItem.setCanvasHeight(this.imageItem.getCanvasHeight());
    textItem.setViewWidth(this.imageItem.getViewWidth());
    textItem.setViewHeight(this.imageItem.getViewHeight());
    textItem.prepareLayout();
    textItem.setTextColor(getResources().getColor(R.color.text_input_default_color));
    EditManager.getInstance().add(textItem);
    // The new item is selected and the drawing order updated, so it appears above existing items.
    EditManager.getInstance().select(textItem);
    EditManager.getInstance().updateOrder();
    // The input field starts with the same placeholder text; placeholderShowing stays true until
    // the user replaces it.
    this.textInput.setText(getResources().getString(R.string.type_something));
    updateTextPanel();
    this.isNewText = true;
    this.placeholderShowing = true;
  }

  @Override
  public void onEmojiSelected(String name)
  {
    EmojiItem emojiItem = new EmojiItem();
    // Emoji use the image item's canvas and view sizes, the same as text items.
    emojiItem.setCanvasWidth(this.imageItem.getCanvasWidth());
    emojiItem.setCanvasHeight(this.imageItem.getCanvasHeight());
    emojiItem.setViewWidth(this.imageItem.getViewWidth());
    emojiItem.setViewHeight(this.imageItem.getViewHeight());
    emojiItem.prepare();
    // If the emoji cannot be loaded by name, the item is dropped and nothing changes.
    if (emojiItem != null && this.editCanvasView != null && emojiItem.loadEmoji(name))
    {
      // Its own backup lets a later restore return it to its placement state.
      emojiItem.backup();
      EditManager.getInstance().add(emojiItem);
      EditManager.getInstance().clearSelection();
      EditManager.getInstance().select(emojiItem);
      this.editCanvasView.invalidate();
      Analytics.logEvent(this, "ImageEdit", "SelectedEmoji", name);
      this.logger.log("Select emoji " + name);
    }
  }

  public void editSelectedText()
  {
    // Another open edit, such as the emoji panel, is applied first, so its changes are kept when
    // text editing takes over.
    if (this.editMode != -1 && this.editMode != 6)
    {
      applyEdit();
    }
    backupEditState();
    showTextPanel(false);
    updateTextPanel();
    this.editMode = 6;
    this.isNewText = false;
    // Existing text is neither new nor placeholder, so cancel restores it and apply keeps it.
    this.placeholderShowing = false;
  }

  public void focusTextKeyboard()
  {
    // Reached from a double tap through message 12289. Outside text mode it opens the text panel
    // with the keyboard; inside text mode it only switches the open panel to its keyboard button.
    if (this.editMode != 6)
    {
      backupEditState();
      showTextPanel(true);
      updateTextPanel();
      this.editMode = 6;
      this.isNewText = false;
      this.placeholderShowing = false;
    }
    else
    {
      TextFragment fragment = (TextFragment) FragmentUtil.findFragment(getSupportFragmentManager(), TextFragment.class.getName());
      if (fragment != null)
      {
        fragment.selectButton(R.id.text_keyboard_btn);
      }
    }
  }

  public void showTextPanel(boolean showKeyboard)
  {
    if (showKeyboard)
    {
      // The ad is hidden only when the keyboard opens with the panel.
      this.adManager.hideAd();
    }
    TextFragment fragment = new TextFragment();
    fragment.setKeyboardVisible(showKeyboard);
    // Each style change goes both to textStyle, which applyEdit copies to the item, and to the
    // canvas for a live preview. Blend mode changes reach only textStyle.
    fragment.setTextStyleListener(new TextFragment.TextStyleListener()
    {
      @Override
      public void onColorChanged(int color)
      {
        ImageEditActivity.this.textStyle.setColor(color);
        ImageEditActivity.this.editCanvasView.setTextColor(color);
      }

      @Override
      public void onBlendModeChanged(PorterDuff.Mode mode)
      {
        ImageEditActivity.this.textStyle.setBlendMode(mode);
      }

      @Override
      public void onAlignmentChanged(Layout.Alignment alignment)
      {
        ImageEditActivity.this.textStyle.setAlignment(alignment);
        ImageEditActivity.this.editCanvasView.setTextLayoutAlignment(alignment);
      }

      @Override
      public void onFontChanged(String fontPath)
      {
        if (ImageEditActivity.this.textInput != null)
        {
          ImageEditActivity.this.textInput.setTypeface(Typeface.createFromAsset(ImageEditActivity.this.getAssets(), fontPath));
        }
        ImageEditActivity.this.textStyle.setFontName(fontPath);
        ImageEditActivity.this.editCanvasView.setTextFont(fontPath);
      }
    });
    FragmentUtil.addFragment(getSupportFragmentManager(), fragment, TextFragment.class.getName(), R.id.bottom_layout, false);
    fragment.setTextPanelListener(this);
    // While the text panel is open, the canvas edit button is off and dragging the canvas is on;
    // apply and cancel turn dragging off again.
    this.editCanvasView.setIsShowEditBtnEnalbed(false);
    this.editCanvasView.setIsDragCanvasEnabled(true);
  }

  protected void deleteSelectedEmoji()
  {
    EditManager.getInstance().remove(EditManager.getInstance().getSelectedItem());
    // selectedIndex -1 leaves no item selected after the removal.
    EditManager.getInstance().selectedIndex = -1;
    this.editCanvasView.invalidate();
  }

  @Override
  public void onDeleteClicked(View view, BaseItem item)
  {
    // Text deletion asks first; emoji are removed at once.
    if (!(item instanceof EmojiItem))
    {
      ClickTracker.track("Delete/text");
      this.logger.log("Delete text");
      confirmDeleteText();
    }
    else
    {
      ClickTracker.track("Delete/emoji");
      this.logger.log("Delete emoji");
      deleteSelectedEmoji();
    }
  }

  @Override
  public void onItemChanged(View view, BaseItem item)
  {
  }

  @Override
  public void onItemDoubleTapped(View view, BaseItem previous, BaseItem current)
  {
    // The double tap is posted as message 12289, so focusTextKeyboard runs later from the handler.
    if (this.handler != null && current instanceof TextItem)
    {
      this.handler.sendEmptyMessage(12289);
    }
  }

  @Override
  public void onItemSingleTapped(View view, BaseItem previous, BaseItem current)
  {
    // Tapping text after a non-text item, or after nothing, enters text editing for it.
    if ((previous == null || !(previous instanceof TextItem)) && current instanceof TextItem)
    {
      ClickTracker.track("SingleTap/Text");
      editSelectedText();
    }
    // When the selection moves from text to an emoji, the text edit is cancelled. Any change of
    // selection takes a new snapshot.
    if (previous != current)
    {
      if (previous instanceof TextItem && current instanceof EmojiItem)
      {
        cancelEdit();
      }
      saveEditState();
    }
    // Touching an emoji marks the image changed, so the next save renders again.
    if (current instanceof EmojiItem)
    {
      ClickTracker.track("SingleTap/Emoji");
      BaseItem imageSelected = EditManager.getInstance().getImageItem();
      if (imageSelected != null)
      {
        imageSelected.setChanged(true);
      }
    }
    updateTextPanel();
  }

  @Override
  public void onOutsideTapped(View view, BaseItem item)
  {
    if (item != null)
    {
      // Tapping outside commits a text edit, then clears the selection for any item.
      if (item instanceof TextItem)
      {
        applyEdit();
      }
      EditManager.getInstance().clearSelection();
    }
  }

  @Override
  public void onItemEditCancelled(View view, BaseItem item)
  {
    if (item != null && item instanceof TextItem)
    {
      cancelEdit();
    }
  }

  private boolean confirmDeleteText()
  {
    // The canvas is locked while the dialog is up; yes, no and cancel all unlock it.
    this.editCanvasView.setLock(true);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getResources().getString(R.string.delete_confirm_dialog_content));
    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        ImageEditActivity.this.editCanvasView.setLock(false);
        // After removing the text, message 12288 runs cancelEdit, so text mode ends and the panels
        // come back.
        EditManager.getInstance().remove(EditManager.getInstance().getSelectedItem());
        EditManager.getInstance().selectedIndex = -1;
        ImageEditActivity.this.editCanvasView.invalidate();
        if (ImageEditActivity.this.handler != null)
        {
          ImageEditActivity.this.handler.sendEmptyMessage(12288);
        }
      }
    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        ImageEditActivity.this.editCanvasView.setLock(false);
      }
    });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        ImageEditActivity.this.editCanvasView.setLock(false);
      }
    });
    showDialog(builder.create());
    // Always returns true.
    return true;
  }

  @Override
  public void onTextPanelButtonClicked(int buttonId)
  {
    switch (buttonId)
    {
      case R.id.text_keyboard_btn:
      {
        ClickTracker.track("TextFragment/Keyboard");
        this.logger.log("choose text panel keyboard");
        // The keyboard button makes the input focusable and opens the soft keyboard. The style and
        // font buttons make it non-focusable and close the keyboard, so their panels are not
        // covered.
        this.textInput.setFocusable(true);
        this.textInput.setFocusableInTouchMode(true);
        this.textInput.requestFocus();
        toggleSoftInput(true);
        break;
      }
      case R.id.text_fontstyle_btn:
        ClickTracker.track("TextFragment/Style");
        this.logger.log("choose text panel style");
        this.textInput.setFocusableInTouchMode(false);
        this.textInput.setFocusable(false);
        toggleSoftInput(false);
        break;
      case R.id.text_font_btn:
        ClickTracker.track("TextFragment/Font");
        this.logger.log("choose text panel font");
        this.textInput.setFocusableInTouchMode(false);
        this.textInput.setFocusable(false);
        toggleSoftInput(false);
        break;
      default:
        break;
    }
    // Id 0 clears the pending input. Any other id shows the text input row and keeps input
    // pending.
    if (buttonId == 0)
    {
      this.hasPendingInput = false;
      this.editCanvasView.invalidate();
    }
    else
    {
      showTextInputLayout(true);
      this.hasPendingInput = true;
      this.editCanvasView.invalidate();
    }
    this.focusedViewId = buttonId;
  }

  // Delivers background work results to the activity on the main thread
  private static class EditMessageHandler
    extends Handler
  {
    private final WeakReference<ImageEditActivity> activityRef;

    public EditMessageHandler(ImageEditActivity activity)
    {
      // The weak reference lets a destroyed activity be collected while worker threads still hold
      // this handler.
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message message)
    {
      ImageEditActivity activity = this.activityRef.get();
      // Messages arriving after the activity is gone are dropped.
      if (activity != null)
      {
        // 4098 ends a save, 4101 ends an image load, 12288 follows a confirmed text delete with
        // cancelEdit, and 12289 opens the keyboard after a double tap.
        switch (message.what)
        {
          case 4098:
            activity.onSaveFinished(message.arg1, true);
            break;
          case 4101:
            activity.onImageLoaded(message.arg1 != 0, message.arg2);
            break;
          case 12288:
            activity.cancelEdit();
            break;
          case 12289:
            activity.focusTextKeyboard();
            break;
          default:
            break;
        }
      }
    }
  }
}
