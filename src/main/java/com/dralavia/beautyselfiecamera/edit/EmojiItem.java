/*
 * Shows one emoji image from the assets. Each name is decoded once into a cache that all
 * EmojiItems share under the class lock. loadEmoji picks the bitmap and sets the matrix so the
 * emoji fills a square a quarter of the preview wide, centred, so viewWidth and viewHeight must be
 * set first. The content size is the bitmap's pixel size, which is zero before any load.
 */
package com.dralavia.beautyselfiecamera.edit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.dralavia.beautyselfiecamera.util.AppHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * An emoji on the photo: an image from the assets' emoji folder, shared by all its items.
 */
public class EmojiItem extends BaseItem {
    /**
     * Keyed by emoji name; a loaded bitmap stays here until clearCache is called.
     */
    private static final Map<String, Bitmap> CACHE = new HashMap<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap;

    public static synchronized void clearCache() {
        CACHE.clear();
    }

    /** Its size: a quarter of the preview's width. */
    public void prepare() {
        matrix.reset();
        // Records the current preview width as the one the item is laid out for.
        updateLayout();
    }

    /** Loads the emoji of that name; false when there is none. */
    public boolean loadEmoji(String name) {
        synchronized (EmojiItem.class) {
            bitmap = CACHE.get(name);
            if (bitmap == null) {
                // A name such as x opens emoji/x.png.
                try (InputStream in = AppHolder.getInstance().getContext().getAssets().open("emoji/" + name + ".png")) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    return false;
                }
                // decodeStream returns null for data it cannot decode, and then nothing is cached.
                if (bitmap == null) {
                    return false;
                }
                CACHE.put(name, bitmap);
            }
        }
        float size = viewWidth / 4f;
        // For example, viewWidth 1080 gives a 270 px square. A 135×90 bitmap is then scaled by 2
        // and 3, stretched to that square, and moved to (405,405) when viewHeight is also 1080.
        matrix.setScale(size / bitmap.getWidth(), size / bitmap.getHeight());
        matrix.postTranslate((viewWidth - size) / 2, (viewHeight - size) / 2);
        return true;
    }

    @Override
    protected float getContentWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    @Override
    protected float getContentHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
    }
}
