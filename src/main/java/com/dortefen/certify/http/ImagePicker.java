package com.dortefen.certify.http;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a photo with the camera app or picks one from the album for a fragment. The fragment hands
 * on its activity and permission results; handleResult answers the picked file's path.
 */
public class ImagePicker {

    private static final int REQUEST_CAMERA = 101;
    private static final int REQUEST_ALBUM = 102;
    private static final int REQUEST_PERMISSION = 103;

    private final Fragment fragment;
    private File photoFile;

    public ImagePicker(Fragment fragment) {
        this.fragment = fragment;
    }

    /** Asks for the camera permission first where it is missing. */
    public void openCamera() {
        if (PermissionHelper.checkPermissions(fragment, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION)) {
            photoFile = new File(fragment.getContext().getExternalCacheDir() != null
                    ? fragment.getContext().getExternalCacheDir() : fragment.getContext().getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
            Uri uri = FileProvider.getUriForFile(fragment.getContext(), fragment.getContext().getPackageName() + ".certify.fileprovider", photoFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            fragment.startActivityForResult(intent, REQUEST_CAMERA);
        }
    }

    public void openAlbum() {
        fragment.startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_ALBUM);
    }

    /** The photo's path, or null when the result is not a picked photo. An album image is copied to the cache. */
    public String handleResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        if (requestCode == REQUEST_CAMERA && photoFile != null && photoFile.length() > 0) {
            return photoFile.getAbsolutePath();
        }
        if (requestCode == REQUEST_ALBUM && data != null && data.getData() != null) {
            File file = new File(fragment.getContext().getCacheDir(), "album_" + System.currentTimeMillis() + ".jpg");
            try (InputStream in = fragment.getContext().getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return file.getAbsolutePath();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /** Opens the camera once its permission is granted. */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    public static Bitmap loadThumbnail(String path, int width, int height) {
        Bitmap bitmap = decodeBitmap(path, width * 2, height * 2);
        return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, width, height);
    }

    /** Decodes the image scaled down by powers of two until it fits maxWidth x maxHeight. */
    public static Bitmap decodeBitmap(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outWidth / options.inSampleSize > maxWidth || options.outHeight / options.inSampleSize > maxHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
