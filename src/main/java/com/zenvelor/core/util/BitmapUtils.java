package com.zenvelor.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

/**
 * 图像数据转换。
 */
public class BitmapUtils {

    /* NV21数据旋转后缩放为指定尺寸的Bitmap */
    public static Bitmap dataToBitmap(byte[] yuv, int srcWidth, int srcHeight, int degree, int outWidth, int outHeight) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new YuvImage(yuv, ImageFormat.NV21, srcWidth, srcHeight, null)
                .compressToJpeg(new Rect(0, 0, srcWidth, srcHeight), 90, out);
        byte[] jpeg = out.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return Bitmap.createScaledBitmap(rotated, outWidth, outHeight, true);
    }
}
