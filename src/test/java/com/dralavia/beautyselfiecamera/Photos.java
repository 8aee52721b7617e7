package com.dralavia.beautyselfiecamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** Test photos and waiting for the app's background work. */
final class Photos {

    /** A phone's storage, mounted and with room. */
    static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 18, 1 << 18);
    }

    /** A 400x300 JPEG: red left half, blue right half. */
    static Uri landscape(Context context) throws IOException {
        return photo(context, 400, 300);
    }

    /** A JPEG of that size: red left half, blue right half. */
    static Uri photo(Context context, int width, int height) throws IOException {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(photo).drawRect(width / 2, 0, width, height, blue);
        File file = new File(context.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return Uri.fromFile(file);
    }

    /** An app asking for a photo (IMAGE_CAPTURE, to output unless null) on a phone with OpenGL ES 2.0. */
    static Activity captureCaller(Context context, Uri output) {
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (output != null) {
            capture.putExtra(MediaStore.EXTRA_OUTPUT, output);
        }
        return Robolectric.buildActivity(CaptureImageActivity.class, capture).setup().get();
    }

    static Bitmap decode(Uri uri) {
        return BitmapFactory.decodeFile(uri.getPath());
    }

    /** Runs the main looper while background threads work. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
    }

    private Photos() {
    }
}
