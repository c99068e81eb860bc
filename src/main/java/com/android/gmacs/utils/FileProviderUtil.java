/*
 * Builds the FileProvider authority by appending ".provider" to the package name.
 */
package com.android.gmacs.utils;

import android.content.Context;

public class FileProviderUtil {
    public static String getFileProviderAuthority(Context context) {
        return context.getPackageName() + ".provider";
    }
}
