/*
 * Stand-in for the image compression library, which no registry here serves: it only decodes the
 * file into a Bitmap, the one call the SDK makes.
 */
package com.nanchen.compresshelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class CompressHelper {

    private static final CompressHelper INSTANCE = new CompressHelper();

    public static CompressHelper getDefault(Context context) {
        return INSTANCE;
    }

    public Bitmap compressToBitmap(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
