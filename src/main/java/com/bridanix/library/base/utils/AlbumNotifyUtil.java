/*
 * Registers an existing video file in the device's media store. Before Android Q the entry points
 * at the file by its path. From Q on, the entry is created without a path and the file's bytes are
 * copied into it. If that copy fails, the entry is removed again.
 */
package com.bridanix.library.base.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class AlbumNotifyUtil {

    /**
     * Adds a saved video to the media store; createTime 0 means now, duration in ms. From Android Q
     * on the store takes no file path, so the video is copied into the new entry.
     */
    public static Uri insertVideoToMediaStore(Context context, String filePath, long createTime, long duration) {
        File file = new File(filePath);
        if (!file.exists()) {
            // No entry is made for a missing file.
            return null;
        }
        if (createTime <= 0) {
            createTime = System.currentTimeMillis();
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        // Media store dates are in seconds, so e.g. a createTime of 5500 ms is stored as 5.
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, createTime / 1000);
        values.put(MediaStore.MediaColumns.DATE_ADDED, createTime / 1000);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.VideoColumns.DURATION, duration);
        boolean copy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (!copy) {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        ContentResolver resolver = context.getContentResolver();
        // null when the store refuses the entry, and that null is returned as is.
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null && copy) {
            try (OutputStream out = resolver.openOutputStream(uri)) {
                Files.copy(file.toPath(), out);
            } catch (IOException e) {
                // Removes the half-filled entry so no broken video stays in the store.
                resolver.delete(uri, null, null);
                return null;
            }
        }
        return uri;
    }
}
