/*
 * A photo editor whose whole editing session lives in one Bundle, state, under string keys; that
 * bundle is what is saved, passed on and read back. onCreate picks the bundle from a restored
 * instance, a return from the result page, a return from the sticker editor, or a fresh "uri"
 * extra. loadImage then decodes off the UI thread, and onImageLoaded installs the preview and the
 * menu. Filter controls write a setting into state and call updateFilter, which rebuilds the GPU
 * chain with buildFilter. Crop, rotate and flip replace image itself and drop "WorkPath". save and
 * openStickers render that chain, write JPEGs, keep the working image and pass state on in the
 * intent.
 */
package com.dralavia.beautyselfiecamera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavia.beautyselfiecamera.adapter.CropSizeAdapter;
import com.dralavia.beautyselfiecamera.adapter.FilterAdapter;
import com.dralavia.beautyselfiecamera.beautify.fragments.BeautifyFragment;
import com.dralavia.beautyselfiecamera.beautify.fragments.ColorAdjustFragment;
import com.dralavia.beautyselfiecamera.beautify.fragments.CropAndRotateFragment;
import com.dralavia.beautyselfiecamera.beautify.fragments.CropFragment;
import com.dralavia.beautyselfiecamera.beautify.fragments.CropPreviewFragment;
import com.dralavia.beautyselfiecamera.beautify.fragments.EffectFiltersFragment;
import com.dralavia.beautyselfiecamera.beautify.fragments.FlareFiltersFragment;
import com.dralavia.beautyselfiecamera.beautify.fragments.GPUPreviewFragment;
import com.dralavia.beautyselfiecamera.beautify.fragments.MenuFragment;
import com.dralavia.beautyselfiecamera.beautify.fragments.NormalPreviewFragment;
import com.dralavia.beautyselfiecamera.effect.FilterGroup;
import com.dralavia.beautyselfiecamera.effect.GpuBitmapInput;
import com.dralavia.beautyselfiecamera.filter.FilterManager;
import com.dralavia.beautyselfiecamera.fragments.FragmentUtil;
import com.dralavia.beautyselfiecamera.listener.CropPanelListener;
import com.dralavia.beautyselfiecamera.ui.SeekBarWithTextView;
import com.dralavia.beautyselfiecamera.util.BitmapUtil;
import com.dralavia.beautyselfiecamera.util.ImageProcessor;
import com.dralavia.beautyselfiecamera.util.MediaUtil;
import com.dralavia.beautyselfiecamera.util.MessengerShareUtil;
import com.dralavia.common.BitmapCache;
import com.dralavia.common.DisplayUtil;
import com.dralavia.common.LastPhotoHelper;
import com.dralavia.common.StorageUtil;
import com.dralavia.common.analytics.Analytics;
import com.dralavia.common.analytics.AnalyticsFlags;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageException;

/**
 * The beautify editor: a photo under smoothing, effect and flare filters, colour settings, crop,
 * rotation and flip, saved to the result page (or to the app that asked for it: a capture caller or
 * a Messenger reply) or handed on to the sticker editor. Its state (the photo's Uri as "FilePath",
 * the working image's file and the tool settings) travels in a bundle that both come back with.
 */
public class BeautyCameraActivity extends BaseActivity implements MenuFragment.MenuListener,
        ColorAdjustFragment.OnColorAdjustListener, CropAndRotateFragment.OnCropRotateListener,
        CropFragment.PanelCallback, CropPanelListener, NormalPreviewFragment.CompareListener {
    /**
     * Intent actions for a return from the result page or the sticker editor. The first brings
     * state back as all of the intent's extras, the second as the "BeautyInstance" extra.
     */
    private static final String ACTION_BACK_FROM_RESULT = "com.dralavia.beautyselfiecamera.backfromresult";
    private static final String ACTION_BACK_FROM_STICKERS = "com.dralavia.beautyselfiecamera.back_from_sticker_edit";
    /** The working image's longer side. */
    private static final int WORK_SIZE = 1280;

    /**
     * Keys used: "FilePath" (photo Uri), "WorkPath" (cached JPEG of image, removed whenever image
     * changes), "tool", "smooth", "effect", "flare" (0 is none), "darkCorner", and "brightness",
     * "contrast" and "saturation" (0..100, read with 50 as default).
     */
    private Bundle state;
    /**
     * The photo as decoded and turned upright; never edited, and shown while the compare button is
     * held.
     */
    private Bitmap original;
    /**
     * The working image with crop, rotation and flip applied but no filters; filters exist only in
     * the GPU preview and in render.
     */
    private Bitmap image;
    /**
     * True only while save runs; the filter, flare and crop panels read it as a lock.
     */
    private boolean busy;
    /**
     * State key that the top seek bar writes into, set by adjust when a colour tool is picked.
     */
    private String adjusting;
    /**
     * SIZES index and orientation of the crop size, reset each time the crop panel opens.
     */
    private int cropPosition;
    private boolean cropToggled;
    /**
     * Thumbnail cache handed to the filter panels together with a key.
     */
    private final BitmapCache cache = new BitmapCache();
    /**
     * Posts work to the main thread so that it runs after the menu's current fragment work.
     */
    private final Handler handler = new Handler();
    private FilterManager filterManager;
    private MenuFragment menu;
    private GPUPreviewFragment gpuPreview;
    private NormalPreviewFragment normalPreview;
    private CropPreviewFragment cropPreview;
    private SeekBarWithTextView adjustSeekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beauty);
        if (contentFailed) {
            return;
        }
        Intent intent = getIntent();
        // A restored instance wins over the intent, so edits survive recreation; only a fresh
        // start builds state from the bare photo Uri.
        if (savedInstanceState != null) {
            state = savedInstanceState.getBundle("state");
        } else if (ACTION_BACK_FROM_RESULT.equals(intent.getAction())) {
            state = intent.getExtras();
        } else if (ACTION_BACK_FROM_STICKERS.equals(intent.getAction())) {
            state = intent.getBundleExtra("BeautyInstance");
        } else {
            state = new Bundle();
            state.putParcelable("FilePath", intent.getParcelableExtra("uri"));
        }
        // Every path needs the photo Uri to decode anything; without it the screen shows a toast
        // and goes home.
        if (state == null || state.getParcelable("FilePath") == null) {
            failed();
            return;
        }
        if (AnalyticsFlags.getFlag(this, BeautyCameraActivity.class.getName(), false)) {
            // Clearing the flag at once means the flow event is logged once each time the flag is
            // set, not again on recreation.
            AnalyticsFlags.setFlag(this, BeautyCameraActivity.class.getName(), false);
            Analytics.logFlowEvent(this, "Flow", "Beautify", "");
        }
        filterManager = new FilterManager(this);
        adjustSeekBar = (SeekBarWithTextView) findViewById(R.id.adjust_seekbar);
        // Colour settings run 0..100 with 50 as neutral; buildFilter maps them to filter values.
        adjustSeekBar.setSeekBarMax(100);
        adjustSeekBar.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user write state, so moving the bar from code only shows a
                // value and does not store it or rebuild the filter.
                if (fromUser) {
                    state.putInt(adjusting, progress);
                    updateFilter();
                }
            }
        });
        findViewById(R.id.beauty_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });
        ((TextView) findViewById(R.id.beauty_save)).setText(MessengerReplyActivity.isSameTask(this) ? R.string.send
                : CaptureImageActivity.isSameTask(this) ? R.string.done : R.string.save);
        findViewById(R.id.beauty_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.beauty_stickers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStickers();
            }
        });
        loadImage();
    }

    /** Decodes the working image, or the photo turned upright, off the main thread. */
    private void loadImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri uri = state.getParcelable("FilePath");
                // Decoding and the file read run on a plain thread; results go back through
                // runOnUiThread because fields and views are touched only on the UI thread.
                Bitmap photo = BitmapUtil.decode(BeautyCameraActivity.this, uri, WORK_SIZE, WORK_SIZE * WORK_SIZE, false);
                String path = LastPhotoHelper.getPath(BeautyCameraActivity.this, uri);
                // The orientation is corrected only when the Uri resolves to a file path.
                if (photo != null && path != null) {
                    photo = ImageProcessor.correctOrientation(photo, path);
                }
                String workPath = state.getString("WorkPath");
                final Bitmap original = photo;
                // A kept working file carries crop, rotation and flip across a trip to the result
                // page or the sticker editor; filters are not baked into it, since their settings
                // travel in state.
                final Bitmap work = workPath != null ? BitmapFactory.decodeFile(workPath) : null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // work is the kept file when it decoded, else a mutable copy of the photo
                        // so that recycling image never touches original. When original is null,
                        // work is passed as it is, and onImageLoaded fails on the null original.
                        onImageLoaded(original, work != null || original == null ? work : copy(original));
                    }
                });
            }
        }).start();
    }

    private void onImageLoaded(Bitmap original, Bitmap work) {
        // Loading can finish after the user has left the screen.
        if (isFinishing()) {
            return;
        }
        // Both bitmaps are needed: original for compare, work for editing.
        if (original == null || work == null) {
            failed();
            return;
        }
        this.original = original;
        image = work;
        showGpuPreview();
        menu = new MenuFragment();
        menu.setMenuListener(this);
        menu.setColorListener(this);
        menu.setCropListener(this);
        // Restores the last tool; getInt gives 0 when none was kept.
        menu.setSelectedId(state.getInt("tool"));
        menu.setSeekBarListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    state.putInt("smooth", progress);
                    updateFilter();
                }
            }
        });
        menu.setEffectListener(new EffectFiltersFragment.FilterSelectListener() {
            @Override
            public void onSelectedAgain() {
                Analytics.logEvent(BeautyCameraActivity.this, "Beautify", "FilterAgain", "");
            }

            @Override
            public void onFilterChanged(int position) {
                state.putInt("effect", position);
                updateFilter();
            }

            @Override
            public boolean isFilterLocked() {
                // Filter taps are refused while a save runs.
                return busy;
            }
        });
        menu.setFlareListener(new FlareFiltersFragment.FilterListener() {
            @Override
            public void onFilterChanged(int index) {
                state.putInt("flare", index);
                updateFilter();
            }

            @Override
            public void onReset() {
                Analytics.logEvent(BeautyCameraActivity.this, "Beautify", "FlareAgain", "");
            }

            @Override
            public boolean isBusy() {
                return busy;
            }
        });
        FragmentUtil.addFragment(getSupportFragmentManager(), menu, MenuFragment.class.getName(), R.id.bottom_layout, false);
    }

    /**
     * Used for a missing Uri and for a failed decode.
     */
    private void failed() {
        Toast.makeText(this, R.string.open_image_failed_hint, Toast.LENGTH_SHORT).show();
        goHome();
    }

    /**
     * A mutable ARGB_8888 copy. Previews get copies so they hold their own bitmap, apart from
     * image, which transform and onSubmit recycle.
     */
    private static Bitmap copy(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /** A small copy of the working image for a filter list, which recycles it when it goes. */
    private Bitmap thumbnailSource() {
        // Scales so the shorter side becomes 69 dp. For example, at 207 px a 1280×960 image gets
        // scale 207/960 = 0.215625, giving 276×207. max(1, …) keeps a very thin side from rounding
        // to 0.
        int size = DisplayUtil.dpToPx(this, 69f);
        float scale = (float) size / Math.min(image.getWidth(), image.getHeight());
        return BitmapUtil.scale(image, Math.max(1, Math.round(image.getWidth() * scale)),
                Math.max(1, Math.round(image.getHeight() * scale)));
    }

    /** The whole filter chain of the current settings. */
    private GPUImageFilter buildFilter() {
        // Unset keys give effect 0, smooth 0 and colour 50. Dark corner is 0.5 when on and 0 when
        // off. Brightness maps 0..100 to -1..1 (50 gives 0), contrast and saturation map to 0..2
        // (50 gives 1, 100 gives 2).
        GPUImageFilter chain = filterManager.createFilter((byte) state.getInt("effect"), image.getWidth(),
                image.getHeight(), state.getBoolean("darkCorner") ? 0.5f : 0f, state.getInt("smooth"),
                (state.getInt("brightness", 50) - 50) / 50f, state.getInt("contrast", 50) / 50f,
                state.getInt("saturation", 50) / 50f);
        int flare = state.getInt("flare");
        // Flare 0 means none, so the chain is used alone.
        if (flare == 0) {
            return chain;
        }
        // Any other flare adds its drawable, found by FilterAdapter.textureOf, as a bitmap input
        // after the chain in one FilterGroup.
        GpuBitmapInput flareInput = new GpuBitmapInput();
        flareInput.setTexture(BitmapFactory.decodeResource(getResources(), FilterAdapter.textureOf(this, flare)));
        return new FilterGroup(Arrays.asList(chain, flareInput));
    }

    private void updateFilter() {
        // With the plain preview showing, gpuPreview is null and the setting waits in state;
        // showGpuPreview builds the chain afresh from state when the GPU preview returns.
        if (gpuPreview != null) {
            gpuPreview.setFilter(buildFilter());
        }
    }

    private void showGpuPreview() {
        // Nulling the other reference marks which preview is current; a GPU preview is added only
        // when none is held.
        normalPreview = null;
        if (gpuPreview == null) {
            gpuPreview = new GPUPreviewFragment();
            gpuPreview.setImage(image);
            gpuPreview.setFilter(buildFilter());
            FragmentUtil.addFragment(getSupportFragmentManager(), gpuPreview, GPUPreviewFragment.class.getName(),
                    R.id.preview_layout, false);
        }
    }

    private void showNormalPreview() {
        gpuPreview = null;
        if (normalPreview == null) {
            normalPreview = new NormalPreviewFragment();
            FragmentUtil.addFragment(getSupportFragmentManager(), normalPreview, NormalPreviewFragment.class.getName(),
                    R.id.preview_layout, false);
            normalPreview.setListener(this);
        }
        // Each call hands over a new copy, so the preview shows edits made since it was last
        // shown.
        normalPreview.setImage(copy(image));
    }

    /** Keeps the tool and shows its preview: the GPU one, or the plain one for crop and rotate. */
    private void selectTool(int toolId, final boolean gpu) {
        // The tool id is kept in state so that menu.setSelectedId can restore it. The top seek bar
        // hides because it belongs only to the colour tools.
        state.putInt("tool", toolId);
        adjustSeekBar.setVisibility(View.GONE);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gpu) {
                    showGpuPreview();
                } else {
                    showNormalPreview();
                }
            }
        });
    }

    // The menu reports a tool as it adds the tool's panel, whose view may come only once the menu's
    // own set-up is done: the panels are filled, and the previews swapped, a moment later.

    @Override
    public void onSmoothSelected(View view) {
        selectTool(view.getId(), true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                BeautifyFragment smooth = menu.getBeautifyFragment();
                if (smooth != null) {
                    smooth.setSeekBarMax(100);
                    smooth.setSeekBarCurrent(state.getInt("smooth"));
                }
            }
        });
    }

    @Override
    public void onFilterSelected(View view) {
        selectTool(view.getId(), true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                EffectFiltersFragment effects = menu.getEffectFiltersFragment();
                if (effects != null) {
                    // The key holds the image's generation id, which differs for each new or
                    // changed bitmap, so thumbnails made before a crop or rotation are not reused.
                    effects.setupFilters(state.getInt("effect"), thumbnailSource(), cache, "effect" + image.getGenerationId());
                }
            }
        });
    }

    @Override
    public void onFlareSelected(View view) {
        // Flares are stored under the filter menu entry as their tool.
        selectTool(R.id.menu_filter, true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                FlareFiltersFragment flares = menu.getFlareFiltersFragment();
                if (flares != null) {
                    flares.initFilters(state.getInt("flare"), thumbnailSource(), cache, "flare");
                }
            }
        });
    }

    @Override
    public void onColorSelected(View view) {
        selectTool(R.id.menu_color, true);
    }

    @Override
    public void onRotateSelected(View view) {
        // Crop, rotate and flip work on the plain preview.
        selectTool(view.getId(), false);
    }

    /** The seek bar above the menu now sets the colour setting key (0..100, 50 as it was). */
    private void adjust(String key) {
        adjusting = key;
        // Shows the stored value, or 50 when the setting was never changed.
        adjustSeekBar.setSeekBarCurrent(state.getInt(key, 50));
        adjustSeekBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBrightnessClick(View view) {
        adjust("brightness");
    }

    @Override
    public void onContrastClick(View view) {
        adjust("contrast");
    }

    @Override
    public void onSaturationClick(View view) {
        adjust("saturation");
    }

    @Override
    public void onDarkCornerClick(View view) {
        adjustSeekBar.setVisibility(View.GONE);
        // getBoolean defaults to false, so the first tap turns dark corners on.
        state.putBoolean("darkCorner", !state.getBoolean("darkCorner"));
        updateFilter();
    }

    /** Replaces the working image with the given change of it. */
    private void transform(Matrix matrix) {
        // createBitmap can return the source itself, for an identity matrix on an immutable
        // bitmap. That bitmap must not be recycled, so only a new one replaces image.
        Bitmap changed = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        if (changed != image) {
            image.recycle();
            image = changed;
        }
        // The kept file no longer matches image; dropping "WorkPath" makes keepWorkingImage write
        // a new one.
        state.remove("WorkPath");
        normalPreview.setImage(copy(image));
    }

    @Override
    public void onRotateClick(View view) {
        Matrix matrix = new Matrix();
        // A quarter turn clockwise, which swaps the sides: 1280×960 becomes 960×1280.
        matrix.postRotate(90);
        transform(matrix);
    }

    @Override
    public void onFlipClick(View view) {
        Matrix matrix = new Matrix();
        // Mirrors left to right.
        matrix.postScale(-1, 1);
        transform(matrix);
    }

    @Override
    public void onCropClick(View view) {
        cropPreview = new CropPreviewFragment();
        cropPreview.setBitmap(copy(image));
        // The crop preview takes the preview slot, so the plain preview reference is cleared.
        normalPreview = null;
        FragmentUtil.addFragment(getSupportFragmentManager(), cropPreview, CropPreviewFragment.class.getName(),
                R.id.preview_layout, false);
        CropFragment panel = new CropFragment();
        panel.setTitle(getString(R.string.crop));
        panel.setPanelListener(this);
        panel.setCallback(this);
        // Each crop session starts at SIZES index 0, untoggled.
        cropPosition = 0;
        cropToggled = false;
        FragmentUtil.addFragment(getSupportFragmentManager(), panel, CropFragment.class.getName(), R.id.bottom_layout, false);
        panel.setupList();
    }

    private void applyCropSize() {
        // For example, index 2 gives 4:3, or 3:4 when toggled; 0:0 at index 0 means free cropping.
        int[] ratio = CropSizeAdapter.ratioAt(cropPosition, cropToggled);
        cropPreview.setCropOffset(ratio[0], ratio[1]);
    }

    @Override
    public void onSizeChanged(int position, boolean toggled) {
        cropPosition = position;
        cropToggled = toggled;
        applyCropSize();
    }

    @Override
    public void onSizeReselected() {
        // Choosing the same size again flips its orientation.
        cropToggled = !cropToggled;
        applyCropSize();
    }

    @Override
    public boolean isSelectionLocked() {
        return busy;
    }

    @Override
    public void onSubmit() {
        Rect rect = cropPreview.getCropProperties().getCropRect();
        // The rect comes from the crop preview's own copy of image, so it is in image pixels.
        Bitmap cropped = Bitmap.createBitmap(image, rect.left, rect.top, rect.width(), rect.height());
        // The same guard as in transform: a crop covering the whole of an immutable image can
        // return the image itself.
        if (cropped != image) {
            image.recycle();
            image = cropped;
        }
        state.remove("WorkPath");
        leaveCrop();
    }

    @Override
    public void onCancel() {
        leaveCrop();
    }

    private void leaveCrop() {
        cropPreview = null;
        // Puts the menu back in the bottom panel, whether the crop was applied or cancelled.
        FragmentUtil.addFragment(getSupportFragmentManager(), menu, MenuFragment.class.getName(), R.id.bottom_layout, false);
    }

    @Override
    public void onCompareDown() {
        // While the button is held the untouched original shows; onCompareUp swaps the working
        // image back.
        normalPreview.setImage(copy(original));
    }

    @Override
    public void onCompareUp() {
        normalPreview.setImage(copy(image));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back while cropping only leaves the crop panel.
            if (cropPreview != null) {
                onCancel();
            } else {
                goHome();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void goHome() {
        // Every exit, Back and failure alike, opens EntryActivity and closes the editor.
        startActivity(new Intent(this, EntryActivity.class));
        finish();
    }

    /**
     * Writes the bitmap as a JPEG; null when it cannot.
     */
    private static File writeJpeg(Bitmap bitmap, File file) {
        // Quality 95; try-with-resources closes the stream, and an IOException from opening,
        // writing or closing gives null.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Keeps the working image in a file, so that the state bundle can bring it back. */
    private boolean keepWorkingImage() {
        // Writes only when no path is set. The path is removed on every change to image, so one
        // still present matches image. The cache file name is fixed, so each write replaces the
        // last.
        if (state.getString("WorkPath") == null) {
            File file = writeJpeg(image, new File(getCacheDir(), "beauty_work.jpg"));
            if (file == null) {
                return false;
            }
            state.putString("WorkPath", file.getAbsolutePath());
        }
        return true;
    }

    /** The working image through the filter chain. */
    private Bitmap render() throws GPUImageException {
        // Renders off screen at the working image's own size with a newly built chain, so the
        // output matches image in size.
        GPUImage gpuImage = new GPUImage(this);
        gpuImage.setFilter(buildFilter());
        gpuImage.setImage(image, false);
        return gpuImage.getBitmapWithFilterApplied(image.getWidth(), image.getHeight());
    }

    private void save() {
        // Ignores a tap before the image has loaded or while a save runs.
        if (image == null || busy) {
            return;
        }
        busy = true;
        // Whether a capture caller waits for the result is read once and used for both the output
        // and the answer.
        boolean capture = CaptureImageActivity.isSameTask(this);
        try {
            // Named "BC" plus local time to the second, in the app's save directory.
            File saved = new File(StorageUtil.getSaveDir(this), "BC"
                    + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg");
            Bitmap rendered = render();
            if (capture) {
                // The stream comes from CaptureImageActivity.instance; saved keeps its planned
                // path and is not set to null here.
                try (OutputStream out = CaptureImageActivity.instance.openOutput(saved.getAbsolutePath(), rendered)) {
                    rendered.compress(Bitmap.CompressFormat.JPEG, 95, out);
                }
            } else {
                // writeJpeg gives null on failure, which the check below turns into an error.
                saved = writeJpeg(rendered, saved);
            }
            // The rendered copy is no longer needed once compressed.
            rendered.recycle();
            // The working image is kept here as well, because state leaves in the intent and
            // "WorkPath" must lead back to the edits.
            if (saved == null || !keepWorkingImage()) {
                throw new IOException("cannot write the image");
            }
            if (capture) {
                // A capture caller is answered with the file path, skipping the media scan and the
                // result page; finally still clears busy.
                CaptureImageActivity.instance.answer(this, saved.getAbsolutePath());
                return;
            }
            // Scans the file so that the media store lists it.
            MediaUtil.scanFile(this, saved.getAbsolutePath());
            if (MessengerReplyActivity.isSameTask(this)) {
                // For MessengerReplyActivity the file goes back as a JPEG reply instead of opening
                // the result page.
                MessengerShareUtil.reply(MessengerReplyActivity.currentActivity, Uri.fromFile(saved), "image/jpeg");
                finish();
                return;
            }
            // Sets the flag for ResultPageActivity, the same kind of flag this class clears in
            // onCreate.
            AnalyticsFlags.setFlag(this, ResultPageActivity.class.getName(), true);
            Intent intent = new Intent("com.dralavia.beautyselfiecamera.action_filter_edit_result");
            intent.setClass(this, ResultPageActivity.class);
            intent.setData(Uri.fromFile(saved));
            // State rides as the intent's extras; a return with ACTION_BACK_FROM_RESULT reads all
            // extras back as state.
            intent.putExtras(state);
            startActivity(intent);
            finish();
        } catch (GPUImageException | IOException e) {
            // Any failure leaves the editor open with a toast; finally clears busy on every path,
            // returns included.
            e.printStackTrace();
            Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
        } finally {
            busy = false;
        }
    }

    /** Hands the filtered image and the state on to the sticker editor. */
    private void openStickers() {
        // Returns at once with no image or while a save runs.
        if (image == null || busy) {
            return;
        }
        try {
            Bitmap rendered = render();
            // A fixed cache file handed to the sticker editor through the intent's data.
            File file = writeJpeg(rendered, new File(getCacheDir(), "beauty_stickers.jpg"));
            rendered.recycle();
            if (file == null || !keepWorkingImage()) {
                throw new IOException("cannot write the image");
            }
            AnalyticsFlags.setFlag(this, ImageEditActivity.class.getName(), true);
            Intent intent = new Intent(this, ImageEditActivity.class);
            intent.setData(Uri.fromFile(file));
            // onCreate reads a return with ACTION_BACK_FROM_STICKERS from the "BeautyInstance"
            // extra.
            intent.putExtras(state);
            startActivity(intent);
            finish();
        } catch (GPUImageException | IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is saved only when the working image could be kept. Otherwise a recreated activity
        // finds no "state", and onCreate goes home.
        if (image != null && keepWorkingImage()) {
            outState.putBundle("state", state);
        }
    }

    /** A seek bar listener that only needs its progress. */
    private abstract static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
