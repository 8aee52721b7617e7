package com.dralavia.beautyselfiecamera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapUtil {

    /**
     * Null-safe; does nothing on a recycled bitmap.
     */
    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Decodes the image at uri, subsampled so that its shorter side stays at least minSideLength
     * and, unless maxNumOfPixels is -1, its pixels at most maxNumOfPixels. With exact, a larger
     * result is then scaled to minSideLength on its shorter side. Null when it cannot be read.
     */
    public static Bitmap decode(Context context, Uri uri, int minSideLength, int maxNumOfPixels, boolean exact) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeStream(context, uri, options);
        if (options.outWidth <= 0) {
            return null;
        }
        int shorter = Math.min(options.outWidth, options.outHeight);
        int sample = 1;
        while (shorter / (sample * 2) >= minSideLength || (maxNumOfPixels != -1
                && (long) options.outWidth * options.outHeight / ((long) sample * sample) > maxNumOfPixels)) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = decodeStream(context, uri, options);
        if (bitmap == null || !exact || Math.min(bitmap.getWidth(), bitmap.getHeight()) <= minSideLength) {
            return bitmap;
        }
        float scale = (float) minSideLength / Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    private static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A new bitmap: the source under a light wash of color.
     */
    public static Bitmap tintBitmap(Bitmap source, int color) {
        Bitmap out = source.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(out).drawColor(Color.argb(0x33, Color.red(color), Color.green(color), Color.blue(color)));
        return out;
    }
}
