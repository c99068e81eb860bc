package com.dortefen.wos.api;

import android.content.Context;
import android.util.Log;

import com.dortefen.wos.WError;
import com.dortefen.wos.WUploadManager.UploadTaskStatus;
import com.dortefen.wos.model.ChunkInfo;
import com.dortefen.wos.model.UploadRecord;
import com.dortefen.wos.model.WUploadTask;
import com.dortefen.wos.util.HttpClient;
import com.dortefen.wos.util.IoUtils;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * The state of one upload, the sha of the file's parts, and the multipart POSTs that carry the
 * file or one part of it.
 */
public class BaseUploader {

    private static final String TAG = "[WUpload]";
    private static final String BOUNDARY = "-------------------------------GMACSv5v5v5v5";

    private volatile int mState = UploadTaskStatus.INVALID;

    public void setState(int state) {
        mState = state;
    }

    public int getState() {
        return mState;
    }

    /**
     * Not over yet: not started or still uploading.
     */
    public boolean isPending() {
        return mState == UploadTaskStatus.INVALID || mState == UploadTaskStatus.START;
    }

    public boolean isUploading() {
        return mState == UploadTaskStatus.START;
    }

    public boolean isCancelled() {
        return mState == UploadTaskStatus.CANCEL;
    }

    public boolean isTerminal() {
        return mState == UploadTaskStatus.CANCEL || mState == UploadTaskStatus.FINISH
                || mState == UploadTaskStatus.FAIL;
    }

    /**
     * Splits the file into parts of the task's chunk size and puts each part's SHA-1 into the
     * task's record.
     */
    public WError createChunkInfo(WUploadTask task) throws IOException {
        String filePath = task.getFilePathInfo().getFilePath();
        long length = IoUtils.fileLength(filePath);
        if (length == -1) {
            return new WError(-2000, "文件不存在！path:" + filePath);
        }
        UploadRecord record = task.getUploadRecord();
        record.setFinished(false);
        record.getChunks().clear();
        long chunkSize = task.getMaxChunkSize();
        byte[] buf = new byte[8192];
        InputStream in = new FileInputStream(filePath);
        try {
            for (long offset = 0; offset < length; offset += chunkSize) {
                long len = Math.min(chunkSize, length - offset);
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                for (long left = len; left > 0; ) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) {
                        throw new EOFException(filePath);
                    }
                    digest.update(buf, 0, n);
                    left -= n;
                }
                String sha = String.format("%040x", new BigInteger(1, digest.digest()));
                record.getChunks().add(new ChunkInfo(offset, len, sha));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            IoUtils.closeQuietly(in);
        }
        record.setFinished(true);
        return WError.Success();
    }

    public HttpClient.Response2 post(Context context, String url, Map<String, String> params,
            Map<String, String> headers, String filePath, ProgressCallback callback) {
        return postWithOffset(context, url, params, headers, filePath, 0, IoUtils.fileLength(filePath), callback);
    }

    /**
     * POSTs params and len bytes of the file from offset as the multipart field "file".
     */
    public HttpClient.Response2 postWithOffset(Context context, String url, Map<String, String> params,
            Map<String, String> headers, String filePath, long offset, long len, ProgressCallback callback) {
        HttpURLConnection conn = null;
        RandomAccessFile file = null;
        InputStream is = null;
        try {
            conn = (HttpURLConnection) HttpClient.openUrl(context, url, 30 * 1000, 30 * 1000, headers);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            for (Map.Entry<String, String> entry : params.entrySet()) {
                out.writeBytes(BOUNDARY + "\r\n");
                out.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n");
                out.writeBytes("Content-Type: text/plain\r\n\r\n");
                out.write(String.valueOf(entry.getValue()).getBytes("UTF-8"));
                out.writeBytes("\r\n");
            }
            out.writeBytes(BOUNDARY + "\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + new File(filePath).getName() + "\"\r\n");
            out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
            file = new RandomAccessFile(filePath, "r");
            file.seek(offset);
            byte[] buf = new byte[8192];
            for (long sent = 0; sent < len; ) {
                int n = file.read(buf, 0, (int) Math.min(buf.length, len - sent));
                if (n < 0) {
                    throw new EOFException(filePath);
                }
                out.write(buf, 0, n);
                sent += n;
                if (callback != null) {
                    callback.onProgress(sent, len);
                }
            }
            out.writeBytes("\r\n" + BOUNDARY + "--\r\n");
            out.flush();

            int code = conn.getResponseCode();
            if (UploadConfig.debugEnabled) Log.d(TAG, "Response code: " + code + ", offset: " + offset);
            if (code >= 400) {
                is = conn.getErrorStream();
                return new HttpClient.Response2(HttpClient.Response2.Status.FAILURE, IoUtils.readTextStreamSafe(is), code);
            }
            is = conn.getInputStream();
            return new HttpClient.Response2(HttpClient.Response2.Status.SUCCESS, IoUtils.readTextStream(is), code);
        } catch (IOException e) {
            if (UploadConfig.debugEnabled) Log.w(TAG, "post() failed.", e);
            return new HttpClient.Response2(HttpClient.Response2.Status.FAILURE, e.getMessage());
        } finally {
            IoUtils.closeQuietly(file);
            IoUtils.closeQuietly(is);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
