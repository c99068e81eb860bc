/*
 * Small file and stream helpers: file checks that treat empty names and directories as missing, a
 * line-by-line text reader with a variant that never throws, and a quiet close.
 */
package com.dortefen.wos.util;

import android.text.TextUtils;
import android.util.Log;

import com.dortefen.wos.api.UploadConfig;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IoUtils {

    private static final String TAG = "[WUpload]";

    private static boolean debug = UploadConfig.isDebugEnabled();

    public static final File[] EMPTY_FILES = {};

    public static boolean fileExists(String filename) {
        if (!TextUtils.isEmpty(filename)) {
            File f = new File(filename);
            return f.exists() && f.isFile();
        } else {
            return false;
        }
    }

    /**
     * Returns the size in bytes, or -1 for an empty name or a path that is not an existing regular
     * file, so an empty file gives 0, not -1.
     */
    public static long fileLength(String filename) {
        if (!TextUtils.isEmpty(filename)) {
            File f = new File(filename);

            return (f.exists() && f.isFile())? f.length() : -1;
        } else {
            return -1;
        }
    }

    /**
     * Reads with the platform default charset and appends \n after every line, so "a\r\nb" comes
     * back as "a\nb\n"; an OutOfMemoryError returns what was read so far. The stream is left open
     * for the caller to close.
     */
    public static String readTextStream(InputStream is)  throws IOException {

        BufferedReader r;
        StringBuilder content = new StringBuilder();
        try {
            r = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = r.readLine()) != null) {
                content.append(line).append("\n");
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "readTextStream failed", e);
        }

        return content.toString();
    }

    /**
     * Returns null on any Throwable, including the one raised for a null stream.
     */
    public static String readTextStreamSafe(InputStream is) {
        try {
            return readTextStream(is);
        } catch (Throwable t) { }
        return null;
    }

    /**
     * Closes obj, ignoring null and any IOException.
     */
    public static void closeQuietly(Closeable obj) {
        if (obj != null) {
            try {
                obj.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

}
