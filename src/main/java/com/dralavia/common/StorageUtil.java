package com.dralavia.common;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Folders on external storage: the app's own folder and the folder saved photos go to.
 */
public final class StorageUtil {
    private static File storageDir;

    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static synchronized void setStorageDir(File dir) {
        storageDir = dir;
    }

    public static synchronized File getStorageDir(Context context) {
        File dir = storageDir != null ? storageDir : new File(Environment.getExternalStorageDirectory(), "BeautyCamera");
        dir.mkdirs();
        return dir;
    }

    public static File getSaveDir(Context context) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "BeautyCamera");
        dir.mkdirs();
        return dir;
    }

    /**
     * True when external storage has at least the given number of megabytes free.
     */
    public static boolean hasEnoughSpace(int megabytes) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes() >= megabytes * 1024L * 1024L;
    }
}
