/*
 * Runs as a bound service that shrinks and recompresses an image on request and reports the
 * outcome over Binder. onBind gives clients the IRemote stub. Each start call spawns its own
 * ImageCompressTask thread, so the Binder call returns at once and several requests can run side
 * by side. The task decodes the source within a 1366 by 1366 bound and writes a JPEG at quality 60
 * next to the source. It then calls the client's onFinish with the success flag, the output path
 * and an error tip.
 */
package com.dortefen.certify;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.dortefen.certify.http.ImagePicker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PicService extends Service {

    private IRemote.Stub remoteStub = new IRemote.Stub() {
        @Override
        public void start(String sourcePicPath, ICompressInterface compressInterface) {
            // Bounds handed to ImagePicker.decodeBitmap for the decoded image.
            int maxWidth = 1366, maxHeight = 1366;
            ImageCompressTask compressTask = new ImageCompressTask(sourcePicPath, maxWidth, maxHeight, compressInterface);
            // Runs on a new thread so the Binder transaction returns without waiting for decoding
            // and file writing.
            compressTask.start();
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return remoteStub;
    }

    private static class ImageCompressTask extends Thread {

        private ICompressInterface callback;

        private String sourcePath;

        private int maxWidth;

        private int maxHeight;

        private ImageCompressTask(String sourcePath, int maxWidth, int maxHeight, ICompressInterface callback) {
            this.sourcePath = sourcePath;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.callback = callback;
        }

        @Override
        public void run() {
            super.run();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            boolean res = true;
            String targetPath = null;
            String errTip = "";
            // A null bitmap counts as a missing image: failure is reported with a null path and no
            // file is written.
            Bitmap bmp = ImagePicker.decodeBitmap(sourcePath, maxWidth, maxHeight);
            if (null == bmp) {
                res = false;
                errTip = "没有找到图片";
            } else {
                // Encodes into memory first; the bitmap is recycled right after, so nothing below
                // may touch it.
                bmp.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                bmp.recycle();
                File file = new File(sourcePath);
                // Output goes to the source's own directory with a prefix, e.g. /x/a.jpg becomes
                // /x/compress_a.jpg, replacing any earlier result of that name.
                File outFile = new File(file.getParentFile(), "compress_" + file.getName());
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(outFile);
                    fos.write(baos.toByteArray());
                    fos.flush();
                } catch (FileNotFoundException e) {
                    res = false;
                    errTip = "文件未找到";
                } catch (IOException e) {
                    res = false;
                    errTip = "写入文件失败";
                }
                try {
                    baos.close();
                } catch (IOException e) {
                }
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
                // Set even when writing failed, so a client must check the result flag before
                // trusting the file.
                targetPath = outFile.getAbsolutePath();
            }

            notifyResult(res, targetPath, errTip);
        }

        private void notifyResult(boolean res, String targetPath, String errTip) {
            try {
                // Catches anything the callback throws, such as the RemoteException the Proxy
                // rethrows when the client process is gone, so the worker thread ends without
                // crashing.
                callback.onFinish(res, targetPath, errTip);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
