package com.dralavia.beautyselfiecamera.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public final class MediaUtil {

    /** Has the media store take in the file, so that gallery apps show it. */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    public static void scanFile(Context context, Uri uri) {
        scanFile(context, uri.getPath());
    }
}
