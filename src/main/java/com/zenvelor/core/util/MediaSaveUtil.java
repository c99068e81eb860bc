/*
 * Copies media files into public external storage and saves bitmaps as JPEG files.
 * copyVideoFile(String) copies synchronously into a fixed folder under the storage root, while
 * copyDICMFile copies into DCIM/Camera on an AsyncTask and afterwards broadcasts a media-scanner
 * request for the new path. Both paths go through saveToExternalStorage, which returns the copied
 * path or null, and through copyVideoFile(File, File), which does the byte copy. savePicture
 * writes to a time-stamped file in a pictures folder and returns its path, or an empty string when
 * it cannot open the file.
 */
package com.zenvelor.core.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaSaveUtil {
    /**
     * Returns null when the source is missing, is a directory or cannot be read, when storage is
     * not mounted, or when the copy fails.
     */
    public static String copyVideoFile(String filePath) {
        File vidFile = new File(filePath);
        return saveToExternalStorage(vidFile, false);
    }

    /**
     * Returns at once; the outcome is seen only through the scanner broadcast. The anonymous class
     * may capture filePath without final because the parameter is never reassigned.
     */
    public static void copyDICMFile(final Context context, String filePath){
        AsyncTask<Integer ,Integer, String> copyTask = new AsyncTask<Integer ,Integer, String>(){

            @Override
            protected String doInBackground(Integer... params) {
                return saveFile(params);
            }

            @Override
            protected void onPostExecute(String result) {
                // onPostExecute runs on the main thread with the path returned by doInBackground.
                scanFile(result);
            }

            protected String saveFile(Integer... params){
                File vidFile = new File(filePath);
                return saveToExternalStorage(vidFile, true);
            }

            protected void scanFile(final String result){
                Log.e("Dana", "-----------result = " + result);
                // A null result means no copy was made, so no broadcast is sent.
                if (!TextUtils.isEmpty(result)) {
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(new File(result));
                    scanIntent.setData(uri);
                    context.sendBroadcast(scanIntent);
                }
            }

        };

        // Started with no params; saveFile works from the captured filePath alone.
        copyTask.execute();

    }

    private static String saveToExternalStorage(File mediaFile, boolean saveToDCIM) {
        String mediaPath = null;

        if (mediaFile.exists() && mediaFile.isFile() && mediaFile.canRead()) {
            String state = Environment.getExternalStorageState();

            // Only the mounted state counts, so read-only storage also yields null.
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                File publicDirectory = null;
                if (!saveToDCIM) {
                    publicDirectory = new File(Environment.getExternalStorageDirectory(), "mediaapp/videos");
                } else {
                    publicDirectory = new File(Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                            , "Camera");
                }

                if (!publicDirectory.exists()) {
                    publicDirectory.mkdirs();
                }

                // The destination keeps the source file name, so copying the same name again
                // replaces the earlier copy, because copyVideoFile deletes an existing target
                // first.
                File newFile = new File(publicDirectory, mediaFile.getName());

                // If mkdirs failed above, the FileOutputStream in this copy throws and the copy
                // reports false, leaving mediaPath null.
                boolean res = copyVideoFile(mediaFile, newFile);
                if (res) {
                    mediaPath = newFile.getAbsolutePath();
                }
            }
        }

        return mediaPath;
    }

    public static boolean copyVideoFile(File orgFile, File newFile) {
        boolean succ = false;

        // An unreadable source or a null newFile only logs and returns false, touching nothing on
        // disk.
        if (orgFile.exists() && orgFile.isFile() && orgFile.canRead() && newFile != null) {
            if (newFile.exists()) {
                Log.d("MediaSaveUtil", "copyVideoFile Delete: " + newFile.getPath());
                // The return of delete is not read; opening the output stream below truncates the
                // file anyway.
                newFile.delete();
            }

            FileInputStream is = null;
            FileOutputStream fos = null;

            try {
                is = new FileInputStream(orgFile);
                fos = new FileOutputStream(newFile);

                int cnt = 0;
                byte[] buffer = new byte[1024];
                // Copies in 1 KB chunks until read returns -1 at end of stream; a 2,500-byte file
                // takes writes of 1024, 1024 and 452 bytes.
                while ((cnt = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, cnt);
                }

                // succ is set only after both explicit closes succeed; the later closeQuietly
                // calls then close already-closed streams, which has no effect.
                is.close();
                fos.close();
                succ = true;
            } catch (Exception e) {
                Log.e("MediaSaveUtil", e + "copyVideoFile error: " + orgFile + "," + newFile);
            } finally {
                // Closes the streams when an exception skipped the explicit closes; close errors
                // here are ignored.
                closeQuietly(is);
                closeQuietly(fos);
            }
        } else {
            Log.e("MediaSaveUtil", "copyVideoFile error: " + orgFile + "," + newFile);
        }

        return succ;
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String buildVideoFileName(long timestamp, Context context) {
        Date date = new Date(timestamp);
        // The pattern gives VID_ followed by yyyyMMdd_HHmmss in the default time zone, so two
        // saves within the same second produce the same name.
        SimpleDateFormat format = new SimpleDateFormat("'VID'_yyyyMMdd_HHmmss");
        return format.format(date);
    }

    private static String getPicturesDirectory(Context context) {
        // Creates the pictures subfolder if it does not exist; the mkdirs result is not read.
        File file = new File(VideoFileUtil.getExternalFilesDir(context), "pictures");
        file.mkdirs();
        return file.getAbsolutePath();
    }

    private static String buildPictureFilePath(Context context) {
        String timeStamp = buildVideoFileName(System.currentTimeMillis(), context);
        String fileName = timeStamp + ".jpg";
        String directory = getPicturesDirectory(context);
        File dir = new File(directory);
        dir.mkdirs();
        File dest = new File(dir, fileName);
        return dest.getPath();
    }

    /**
     * 将bitmap保存到本地
     *
     * @param context
     * @param bmp
     * @return 路径
     */
    public static String savePicture(Context context, Bitmap bmp) {
        // Failure here is signalled by an empty string, whereas saveToExternalStorage signals
        // failure with null.
        if (bmp == null) {
            Log.e("MediaSaveUtil", "savePicture failed bmp=null");
            return "";
        }

        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        String path = buildPictureFilePath(context);

        OutputStream stream = null;
        try {
            stream = new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        }
        // Quality 100 is the highest JPEG setting; the boolean returned by compress is not read,
        // so the path is returned whenever the stream opened.
        bmp.compress(format, 100, stream);
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return path;
    }
}
