package com.dralavia.beautyselfiecamera.edit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;

import com.dralavia.beautyselfiecamera.config.AppConfig;
import com.dralavia.beautyselfiecamera.util.BitmapUtil;
import com.dralavia.beautyselfiecamera.util.ImageProcessor;
import com.dralavia.common.LastPhotoHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The photo on the edit canvas. Its position mode places it in the square preview: 1 inside it,
 * 2 filling it, 3 to 6 at its left, top, right or bottom, 7 in its own shape (the preview then
 * takes that shape). Behind it: a blurred copy (blur mode 2) or a colour, -1 for none.
 */
public class ImageItem extends BaseItem {
    /** Load failures, in AppConfig.lastErrorCode. */
    public static final int ERROR_DECODE = 1;
    public static final int ERROR_CACHE = 2;
    private static final float SIDE_SCALE = 0.75f;
    private Uri uri;
    private Bitmap bitmap;
    private Bitmap background;
    private String filePath;
    private int imageWidth;
    private int imageHeight;
    private int positionMode = 1;
    private int blurMode = -1;
    private int backgroundColor = -1;
    private int borderMode;
    private int rotation;
    private float scale = 1f;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int[] backupModes;
    private boolean placed;
    /** False from release() until the preview is on screen again: a save's layouts leave the photo as it is. */
    private boolean shown = true;

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Decodes the photo, upright, to fit the canvas, and keeps it in a cache file. Off the main
     * thread.
     */
    public boolean prepare() {
        Bitmap decoded = BitmapUtil.decode(context, uri, Math.min(canvasWidth, canvasHeight), canvasWidth * canvasHeight, false);
        if (decoded == null) {
            AppConfig.lastErrorCode = ERROR_DECODE;
            return false;
        }
        String path = LastPhotoHelper.getPath(context, uri);
        bitmap = path != null ? ImageProcessor.correctOrientation(decoded, path) : decoded;
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        File file = new File(context.getCacheDir(), "edit_image.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            AppConfig.lastErrorCode = ERROR_CACHE;
            return false;
        }
        filePath = file.getAbsolutePath();
        // Placed at the next layout, on the main thread, which sizes the preview.
        placed = false;
        // Nothing is saved of a new photo yet.
        changed = true;
        return true;
    }

    /** Decodes the cached image again, with its background. */
    public boolean reload() {
        bitmap = filePath == null ? null : BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            AppConfig.lastErrorCode = ERROR_CACHE;
            return false;
        }
        if (blurMode != -1) {
            prepareBackground();
        }
        return true;
    }

    public void release() {
        BitmapUtil.recycle(bitmap);
        BitmapUtil.recycle(background);
        bitmap = null;
        background = null;
        shown = false;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getPositionMode() {
        return positionMode;
    }

    public void setPositionMode(int positionMode) {
        this.positionMode = positionMode;
    }

    public int getBlurMode() {
        return blurMode;
    }

    public void setBlurMode(int blurMode) {
        this.blurMode = blurMode;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getBorderMode() {
        return borderMode;
    }

    public int getRotation() {
        return rotation;
    }

    /** Turns the photo to the given angle, a multiple of 90; applyTransform places it. */
    public void rotate(float degrees) {
        rotation = ((int) degrees % 360 + 360) % 360;
    }

    public boolean isBackgroundReady() {
        return background != null;
    }

    /** The blurred copy behind the photo: a tiny copy drawn large. */
    public void prepareBackground() {
        if (bitmap != null) {
            background = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 24),
                    Math.max(1, bitmap.getHeight() / 24), true);
        }
    }

    public void setMatrix(Matrix matrix) {
        this.matrix.set(matrix);
    }

    public RectF getDisplayRect() {
        return getBounds();
    }

    /** Mode 7's outline: the photo's own. */
    public RectF getCropRect() {
        return getBounds();
    }

    public void setScale(float scale) {
        this.scale = scale;
        applyTransform();
    }

    /** How much larger the photo is in mode 2 than in mode 1. */
    public float getScaleFactor() {
        float[] size = turnedSize();
        return Math.max(viewWidth / size[0], viewHeight / size[1]) / Math.min(viewWidth / size[0], viewHeight / size[1]);
    }

    private float[] turnedSize() {
        return rotation % 180 == 0 ? new float[]{imageWidth, imageHeight} : new float[]{imageHeight, imageWidth};
    }

    /**
     * Places the photo by its mode, rotation and zoom.
     */
    public void applyTransform() {
        if (imageWidth == 0 || viewWidth == 0) {
            return;
        }
        placed = true;
        float[] size = turnedSize();
        float fit = Math.min(viewWidth / size[0], viewHeight / size[1]);
        float base = positionMode == 2 ? fit * getScaleFactor() : positionMode >= 3 && positionMode <= 6 ? fit * SIDE_SCALE : fit;
        float s = base * scale;
        float width = size[0] * s;
        float height = size[1] * s;
        float left = (viewWidth - width) / 2;
        float top = (viewHeight - height) / 2;
        if (positionMode == 3) {
            left = 0;
        } else if (positionMode == 4) {
            top = 0;
        } else if (positionMode == 5) {
            left = viewWidth - width;
        } else if (positionMode == 6) {
            top = viewHeight - height;
        }
        matrix.reset();
        matrix.postTranslate(-imageWidth / 2f, -imageHeight / 2f);
        matrix.postRotate(rotation);
        matrix.postScale(s, s);
        matrix.postTranslate(left + width / 2, top + height / 2);
    }

    /**
     * Placed by its mode once; then, a drag included, kept where it is on a preview of a new size.
     * In mode 7 the preview takes the photo's shape, so the photo is fitted to it again.
     */
    @Override
    public void updateLayout() {
        super.updateLayout();
        if (!placed || positionMode == 7 && shown) {
            applyTransform();
        }
    }

    @Override
    public void backup() {
        super.backup();
        backupModes = new int[]{positionMode, blurMode, backgroundColor, rotation, Float.floatToIntBits(scale)};
    }

    @Override
    public void restore() {
        super.restore();
        if (backupModes != null) {
            positionMode = backupModes[0];
            blurMode = backupModes[1];
            backgroundColor = backupModes[2];
            rotation = backupModes[3];
            scale = Float.intBitsToFloat(backupModes[4]);
        }
    }

    @Override
    protected float getContentWidth() {
        return imageWidth;
    }

    @Override
    protected float getContentHeight() {
        return imageHeight;
    }

    /** The background over the whole preview, then the photo. */
    public void drawBackground(Canvas canvas) {
        if (backgroundColor != -1) {
            canvas.drawColor(backgroundColor);
        } else if (blurMode != -1 && background != null) {
            canvas.drawBitmap(background, null, new RectF(0, 0, viewWidth, viewHeight), paint);
        }
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
    }
}
