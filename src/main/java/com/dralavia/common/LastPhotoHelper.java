package com.dralavia.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.dralavia.beautyselfiecamera.camera.db.PhotoDatabase;

public final class LastPhotoHelper {

    /**
     * The file of the last photo taken with the app's camera, or null.
     */
    public static String getLastPhotoPath(Context context) {
        return PhotoDatabase.getInstance().getLastPhotoPath(context);
    }

    /**
     * The file path behind a file or media Uri, or null when it has none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null || "file".equals(uri.getScheme())) {
            return uri == null ? null : uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }
}
