package com.common.gmacs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Image files of messages: their size, and a smaller copy of a large one for sending.
 */
public class BitmapUtil {

    private static final String TAG = BitmapUtil.class.getSimpleName();
    /** Longest side of a sent image. */
    static final int MAX_SIDE = 1280;

    /** {width, height} of the image file; {0, 0} when it is no image. */
    public static int[] imageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }

    /**
     * The path itself when the image is small enough; else a JPEG copy scaled to MAX_SIDE in the
     * cache folder, or the path itself when that copy cannot be made.
     */
    public static String compressImage(String path) {
        int[] size = imageSize(path);
        int side = Math.max(size[0], size[1]);
        if (side <= MAX_SIDE) {
            return path;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (side / (options.inSampleSize * 2) >= MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            float scale = (float) MAX_SIDE / side;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(size[0] * scale), Math.round(size[1] * scale), true);
            File out = new File(GmacsEnvi.appContext.getCacheDir(), "gmacs_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream stream = new FileOutputStream(out);
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            stream.close();
            return out.getAbsolutePath();
        } catch (Exception | OutOfMemoryError e) {
            GLog.d(TAG, "compressImage " + e);
            return path;
        }
    }
}
