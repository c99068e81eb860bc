package com.common.gmacs.utils;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Image URLs of the image server.
 */
public class ImageUtil {

    /** The URL asking the image server for the picture scaled to width x height; "" stays "". */
    public static String makeUpUrl(String url, int width, int height) {
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            return url;
        }
        return Uri.parse(url).buildUpon().appendQueryParameter("w", String.valueOf(width))
                .appendQueryParameter("h", String.valueOf(height)).build().toString();
    }
}
