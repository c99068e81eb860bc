package com.dortefen.certify.http;

import android.graphics.BitmapFactory;

import com.google.android.cameraview.h;

/** Image file helpers. */
public class ImageUtils {

    /** The image's size from its bounds, without decoding its pixels. */
    public static h getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new h(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }
}
