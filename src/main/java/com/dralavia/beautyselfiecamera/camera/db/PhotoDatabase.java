/*
 * Stores the photos taken with the app's camera. insert writes the JPEG bytes to
 * photos/IMG_<id>.jpg under the app's storage folder, then upserts a row mapping the id to the
 * file's absolute path in the SQLite table "photos". Lookups read that path back, by id as a file
 * Uri, or as the newest photo through the highest id. The singleton creates the open helper on its
 * first use and reuses it for every later call.
 */
package com.dralavia.beautyselfiecamera.camera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.dralavia.beautyselfiecamera.camera.model.PhotoRecord;
import com.dralavia.common.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The photos taken with the app's camera: each JPEG is a file in the app's folder, and the database
 * maps its id to that file.
 */
public final class PhotoDatabase {
    private static final PhotoDatabase INSTANCE = new PhotoDatabase();
    private Helper helper;

    public static PhotoDatabase getInstance() {
        return INSTANCE;
    }

    private synchronized SQLiteDatabase db(Context context) {
        // The application context is used so the helper does not hold on to an activity.
        if (helper == null) {
            helper = new Helper(context.getApplicationContext());
        }
        return helper.getWritableDatabase();
    }

    /**
     * Writes the photo's file and its row; both are complete when this returns.
     */
    public void insert(Context context, PhotoRecord record) {
        File dir = new File(StorageUtil.getStorageDir(context), "photos");
        // The result of mkdirs is not checked; if the folder is missing, opening the stream throws
        // an IOException and insert returns early.
        dir.mkdirs();
        File file = new File(dir, "IMG_" + record.getId() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(record.getData());
        } catch (IOException e) {
            e.printStackTrace();
            // After a write failure no row is added.
            return;
        }
        ContentValues values = new ContentValues();
        values.put("id", record.getId());
        values.put("path", file.getAbsolutePath());
        // A repeated id replaces its row, and its file name is the same, so that file is
        // overwritten too.
        db(context).insertWithOnConflict("photos", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Uri getPhotoUri(Context context, long id) {
        String path = queryPath(context, "id = ?", new String[]{String.valueOf(id)});
        // An unknown id gives null.
        return path == null ? null : Uri.fromFile(new File(path));
    }

    public String getLastPhotoPath(Context context) {
        // No filter: with "id DESC" and a limit of 1, the row with the highest id is returned.
        return queryPath(context, null, null);
    }

    private String queryPath(Context context, String selection, String[] args) {
        try (Cursor cursor = db(context).query("photos", new String[]{"path"}, selection, args,
                null, null, "id DESC", "1")) {
            // An empty result gives null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // Schema version 1; onUpgrade is empty, so raising this number migrates nothing.
            super(context, "photos.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE photos (id INTEGER PRIMARY KEY, path TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
