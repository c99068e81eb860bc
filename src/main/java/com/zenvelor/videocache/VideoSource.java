package com.zenvelor.videocache;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The origin of a video: an http(s) url read with Range requests, or a local file. Its length and
 * mime are learnt on the first open and kept in a SourceInfo.
 */
public class VideoSource {

    private final int timeout;
    private volatile SourceInfo sourceInfo;
    private HttpURLConnection connection;
    private InputStream inputStream;

    public VideoSource(String url, int timeout) {
        this.timeout = timeout;
        this.sourceInfo = new SourceInfo(url, Integer.MIN_VALUE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)));
    }

    public static boolean isRemote(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    public String getUrl() {
        return sourceInfo.url;
    }

    public String getMime() {
        return TextUtils.isEmpty(sourceInfo.mime) ? "video/mp4" : sourceInfo.mime;
    }

    /** The whole length in bytes; opens the source once to learn it. */
    public synchronized long length() throws VideoCacheException {
        if (sourceInfo.length == Integer.MIN_VALUE) {
            open(0);
            close();
        }
        return sourceInfo.length;
    }

    /** Opens the source at that offset. */
    public synchronized void open(long offset) throws VideoCacheException {
        String url = sourceInfo.url;
        try {
            if (!isRemote(url)) {
                RandomAccessFile file = new RandomAccessFile(new File(url), "r");
                sourceInfo = new SourceInfo(url, file.length(), sourceInfo.mime);
                file.seek(offset);
                inputStream = new java.io.FileInputStream(file.getFD()) {
                    @Override
                    public void close() throws IOException {
                        file.close();
                    }
                };
                return;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new VideoCacheException("Error opening " + url + ": response " + code);
            }
            long contentLength = connection.getContentLengthLong();
            long length = code == HttpURLConnection.HTTP_OK ? contentLength
                    : contentLength < 0 ? sourceInfo.length : offset + contentLength;
            String mime = connection.getContentType();
            sourceInfo = new SourceInfo(url, length, TextUtils.isEmpty(mime) ? sourceInfo.mime : mime);
            inputStream = connection.getInputStream();
            if (code == HttpURLConnection.HTTP_OK && offset > 0) {
                // the server ignored the range: skip to the offset
                long remaining = offset;
                while (remaining > 0) {
                    long skipped = inputStream.skip(remaining);
                    if (skipped <= 0) {
                        if (inputStream.read() < 0) {
                            throw new IOException("End of stream before offset " + offset);
                        }
                        skipped = 1;
                    }
                    remaining -= skipped;
                }
            }
        } catch (IOException e) {
            throw new VideoCacheException("Error opening " + url + " at " + offset, e);
        }
    }

    /** Reads up to length bytes into the buffer; -1 at the end. */
    public int read(byte[] buffer, int length) throws VideoCacheException {
        if (inputStream == null) {
            throw new VideoCacheException("Error reading " + sourceInfo.url + ": not opened");
        }
        try {
            return inputStream.read(buffer, 0, length);
        } catch (IOException e) {
            throw new VideoCacheException("Error reading " + sourceInfo.url, e);
        }
    }

    public synchronized void close() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException ignored) {
        }
        if (connection != null) {
            connection.disconnect();
        }
        inputStream = null;
        connection = null;
    }
}
