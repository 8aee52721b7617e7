package com.dralavia.beautyselfiecamera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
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
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize(options, minSideLength, maxNumOfPixels);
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

    /**
     * The largest power of two that keeps the shorter side at least minSideLength and, unless
     * maxNumOfPixels is -1, the pixels at most maxNumOfPixels.
     */
    private static int sampleSize(BitmapFactory.Options bounds, int minSideLength, int maxNumOfPixels) {
        int shorter = Math.min(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        while (shorter / (sample * 2) >= minSideLength || (maxNumOfPixels != -1
                && (long) bounds.outWidth * bounds.outHeight / ((long) sample * sample) > maxNumOfPixels)) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Decodes a bitmap resource subsampled as decode() does; null when it cannot be read.
     */
    public static Bitmap decodeResource(Context context, int resId, int minSideLength, int maxNumOfPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize(options, minSideLength, maxNumOfPixels);
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /** True for a bitmap that can still be drawn. */
    public static boolean isUsable(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    /** A new bitmap of the given size; the source is left alone. */
    public static Bitmap scale(Bitmap source, int width, int height) {
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        return scaled != source ? scaled : source.copy(Bitmap.Config.ARGB_8888, true);
    }

    /** A new bitmap whose longer side is maxSide. */
    public static Bitmap scale(Bitmap source, int maxSide) {
        float ratio = (float) maxSide / Math.max(source.getWidth(), source.getHeight());
        return scale(source, Math.max(1, Math.round(source.getWidth() * ratio)),
                Math.max(1, Math.round(source.getHeight() * ratio)));
    }

    /** True for an existing, non-empty file. */
    public static boolean isValidFile(String path) {
        return path != null && new File(path).length() > 0;
    }

    /**
     * Copies the photo's EXIF data to the saved file. Its pixels are already upright, so its
     * orientation is normal.
     */
    public static void copyExif(String sourcePath, String targetPath) {
        try {
            ExifInterface source = new ExifInterface(sourcePath);
            ExifInterface target = new ExifInterface(targetPath);
            for (String tag : new String[]{ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE,
                    ExifInterface.TAG_MODEL, ExifInterface.TAG_FLASH, ExifInterface.TAG_WHITE_BALANCE,
                    ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
                    ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF}) {
                if (source.getAttribute(tag) != null) {
                    target.setAttribute(tag, source.getAttribute(tag));
                }
            }
            target.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            target.saveAttributes();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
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

    /**
     * A width x height thumbnail: the source centre-cropped into an oval, ringed with a line of
     * strokeWidth in strokeColor.
     */
    public static Bitmap createFramedBitmap(Bitmap source, int width, int height, int strokeWidth, int strokeColor) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF oval = new RectF(strokeWidth / 2f, strokeWidth / 2f, width - strokeWidth / 2f, height - strokeWidth / 2f);
        canvas.drawOval(oval, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        int cropWidth = Math.round(width / scale);
        int cropHeight = Math.round(height / scale);
        int left = (source.getWidth() - cropWidth) / 2;
        int top = (source.getHeight() - cropHeight) / 2;
        canvas.drawBitmap(source, new Rect(left, top, left + cropWidth, top + cropHeight),
                new Rect(0, 0, width, height), paint);
        paint.setXfermode(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(strokeColor);
        canvas.drawOval(oval, paint);
        return out;
    }
}
