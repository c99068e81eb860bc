package com.zenvelor.videocache;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.zenvelor.videocache.downloadJson.CacheElement;
import com.zenvelor.videocache.downloadJson.ConfigDataBase;
import com.zenvelor.videocache.downloadJson.ConfigManager;
import com.zenvelor.videocache.file.CacheFile;
import com.zenvelor.videocache.file.FileNameGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A local http server on 127.0.0.1 that the player reads a video through. An http(s) url is read
 * from its origin with Range requests and written to a cache file as it is served; the spans
 * already cached (ConfigManager) are served from the file, so a second play reads the cache. A
 * local file, or any url when needCache is off, is passed through.
 */
public class HttpProxyCacheServer {

    private static final String TAG = "HttpProxyCacheServer";
    private static final Pattern RANGE = Pattern.compile("[Rr]ange:\\s*bytes=(\\d*)-");

    /** The application context; ConfigManager opens its database with it. */
    public static Context mContext;

    private final File cacheRoot;
    private final long maxCacheSize;
    private final int maxCacheFilesCount;
    private final int requestTimeout;
    private final boolean needCache;
    private final FileNameGenerator fileNameGenerator;
    private final ServerSocket serverSocket;
    private final int port;
    private final ExecutorService socketProcessor = Executors.newCachedThreadPool();
    /** url -> the source whose length is known once learnt */
    private final Map<String, VideoSource> sources = new ConcurrentHashMap<>();
    /** url -> the sockets serving it now */
    private final Map<String, List<Socket>> clients = new ConcurrentHashMap<>();
    private final Map<CacheListener, String> listeners = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HttpProxyCacheServer(Context context) {
        this(new Builder(context));
    }

    private HttpProxyCacheServer(Builder builder) {
        mContext = builder.context.getApplicationContext();
        cacheRoot = builder.cacheRoot;
        maxCacheSize = builder.maxCacheSize;
        maxCacheFilesCount = builder.maxCacheFilesCount;
        requestTimeout = builder.requestTimeout;
        needCache = builder.needCache;
        fileNameGenerator = builder.fileNameGenerator;
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("Error starting local proxy server", e);
        }
        port = serverSocket.getLocalPort();
        Thread waitThread = new Thread(this::waitForRequest, "VideoCache-" + port);
        waitThread.setDaemon(true);
        waitThread.start();
    }

    /** The url the player opens: the cache file once complete, else this proxy's url for it. */
    public String getProxyUrl(String url) {
        if (isCached(url)) {
            File cacheFile = cacheFile(url);
            cacheFile.setLastModified(System.currentTimeMillis());
            return cacheFile.getAbsolutePath();
        }
        try {
            return String.format(Locale.US, "http://127.0.0.1:%d/%s", port, URLEncoder.encode(url, "utf-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when the whole of a remote url is in the cache. */
    public boolean isCached(String url) {
        File file = cacheFile(url);
        if (!needCache || !VideoSource.isRemote(url) || !file.exists()) {
            return false;
        }
        try {
            CacheFile cache = new CacheFile(file);
            cache.close();
            return new ConfigManager(cache, source(url)).isDownloadComplete();
        } catch (VideoCacheException e) {
            Log.w(TAG, "Error checking cache of " + url, e);
            return false;
        }
    }

    public void registerCacheListener(CacheListener cacheListener, String url) {
        listeners.put(cacheListener, url);
    }

    public void unregisterCacheListener(CacheListener cacheListener) {
        listeners.remove(cacheListener);
    }

    /** Stops serving that url: its open connections are closed. */
    public void shutdown(String url) {
        if (url == null) {
            return;
        }
        List<Socket> sockets = clients.remove(url);
        for (Socket socket : sockets == null ? Arrays.<Socket>asList() : sockets) {
            closeSocket(socket);
        }
    }

    private File cacheFile(String url) {
        return new File(cacheRoot, fileNameGenerator.generate(url));
    }

    private VideoSource source(String url) {
        VideoSource source = sources.get(url);
        if (source == null) {
            source = new VideoSource(url, requestTimeout);
            sources.put(url, source);
        }
        return source;
    }

    private void waitForRequest() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                socketProcessor.submit(() -> processSocket(socket));
            } catch (IOException e) {
                Log.e(TAG, "Error accepting request", e);
            }
        }
    }

    private void processSocket(Socket socket) {
        String url = null;
        try {
            String request = readRequest(socket.getInputStream());
            String path = request.split(" ")[1];
            url = URLDecoder.decode(path.substring(1), "utf-8");
            Matcher range = RANGE.matcher(request);
            long offset = range.find() && !range.group(1).isEmpty() ? Long.parseLong(range.group(1)) : 0;
            clients.computeIfAbsent(url, u -> new CopyOnWriteArrayList<>()).add(socket);
            Log.d(TAG, "Request to cache proxy: " + url + " from " + offset);

            VideoSource source = source(url);
            long length = source.length();
            OutputStream out = socket.getOutputStream();
            StringBuilder headers = new StringBuilder(offset > 0 ? "HTTP/1.1 206 PARTIAL CONTENT\r\n" : "HTTP/1.1 200 OK\r\n")
                    .append("Accept-Ranges: bytes\r\n")
                    .append("Content-Length: ").append(length - offset).append("\r\n")
                    .append("Content-Type: ").append(source.getMime()).append("\r\n")
                    .append("Connection: close\r\n");
            if (offset > 0) {
                headers.append(String.format(Locale.US, "Content-Range: bytes %d-%d/%d\r\n", offset, length - 1, length));
            }
            out.write(headers.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            if (request.startsWith("HEAD")) {
                return;
            }
            if (needCache && VideoSource.isRemote(url)) {
                serveFromCache(url, source, offset, length, out);
            } else {
                passThrough(url, offset, out);
            }
            out.flush();
        } catch (Exception e) {
            Log.d(TAG, "Request to " + url + " ended: " + e);
        } finally {
            List<Socket> sockets = url == null ? null : clients.get(url);
            if (sockets != null) {
                sockets.remove(socket);
            }
            closeSocket(socket);
        }
    }

    /** Serves the cached spans from the file and fetches the gaps, writing them to the cache. */
    private void serveFromCache(String url, VideoSource source, long offset, long length, OutputStream out)
            throws VideoCacheException, IOException {
        CacheFile cache = new CacheFile(cacheFile(url));
        ConfigManager spans = new ConfigManager(cache, source);
        VideoSource origin = null;
        long originPosition = -1;
        byte[] buffer = new byte[64 * 1024];
        try {
            long position = offset;
            while (position < length) {
                CacheElement cached = spans.getCacheElement(position);
                int read;
                if (cached != null) {
                    read = cache.read(position, buffer, (int) Math.min(buffer.length, cached.end - position));
                } else {
                    if (originPosition != position) {
                        if (origin != null) {
                            origin.close();
                        }
                        origin = new VideoSource(url, requestTimeout);
                        origin.open(position);
                        originPosition = position;
                    }
                    // stops at the next cached span, which is served from the file
                    long limit = nextCachedStart(cache, position, length);
                    read = origin.read(buffer, (int) Math.min(buffer.length, limit - position));
                    if (read < 0) {
                        break;
                    }
                    cache.write(position, buffer, read);
                    spans.insertElement(position, position + read);
                    originPosition += read;
                    boolean complete = spans.isDownloadComplete();
                    onCacheAvailable(cache.getFile(), url, complete ? 100 : (int) Math.min(99, (position + read) * 100 / length));
                    if (complete) {
                        trimCache(cache.getFile());
                    }
                }
                if (read <= 0) {
                    break;
                }
                out.write(buffer, 0, read);
                position += read;
            }
        } finally {
            if (origin != null) {
                origin.close();
            }
            cache.close();
        }
    }

    private void passThrough(String url, long offset, OutputStream out) throws VideoCacheException, IOException {
        VideoSource origin = new VideoSource(url, requestTimeout);
        try {
            origin.open(offset);
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = origin.read(buffer, buffer.length)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            origin.close();
        }
    }

    /** The start of the first cached span after that position, or the length. */
    private static long nextCachedStart(CacheFile cache, long position, long length) {
        ConfigDataBase db = ConfigDataBase.getInstance(mContext);
        synchronized (db) {
            Cursor cursor = db.getAll(null, "start", "bt" + cache.getFileName());
            try {
                while (cursor.moveToNext()) {
                    if (db.getStart(cursor) > position) {
                        return db.getStart(cursor);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return length;
    }

    private void onCacheAvailable(final File cacheFile, final String url, final int percents) {
        for (final Map.Entry<CacheListener, String> listener : listeners.entrySet()) {
            if (url.equals(listener.getValue())) {
                mainHandler.post(() -> listener.getKey().onCacheAvailable(cacheFile, url, percents));
            }
        }
    }

    /** Deletes the least recently used files, and their span tables, beyond the size and count limits. */
    private void trimCache(File keep) {
        keep.setLastModified(System.currentTimeMillis());
        File[] files = cacheRoot.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        long size = 0;
        int count = 0;
        for (File file : files) {
            size += file.length();
            count++;
            if (file.equals(keep) || (size <= maxCacheSize && count <= maxCacheFilesCount)) {
                continue;
            }
            try {
                CacheFile cache = new CacheFile(file);
                cache.close();
                new ConfigManager(cache, null).deleteTable();
            } catch (VideoCacheException e) {
                Log.w(TAG, "Error trimming " + file, e);
            }
            if (!file.delete()) {
                Log.w(TAG, "Error deleting " + file);
            }
        }
    }

    private static String readRequest(InputStream in) throws IOException {
        StringBuilder request = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            request.append((char) c);
            if (request.length() >= 4 && request.lastIndexOf("\r\n\r\n") == request.length() - 4) {
                break;
            }
        }
        return request.toString();
    }

    private static void closeSocket(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** The default cache file name: the md5 of the url with the url's extension. */
    private static String md5Name(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            return String.format("%032x", new BigInteger(1, digest)) + (extension.isEmpty() ? "" : "." + extension);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Builder {

        private final Context context;
        private File cacheRoot;
        private long maxCacheSize = 512 * 1024 * 1024;
        private int maxCacheFilesCount = Integer.MAX_VALUE;
        private int requestTimeout = 10000;
        private boolean needCache = true;
        private FileNameGenerator fileNameGenerator = HttpProxyCacheServer::md5Name;

        public Builder(Context context) {
            this.context = context;
            this.cacheRoot = new File(context.getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File file) {
            this.cacheRoot = file;
            return this;
        }

        public Builder maxCacheSize(long maxSize) {
            this.maxCacheSize = maxSize;
            return this;
        }

        public Builder maxCacheFilesCount(int count) {
            this.maxCacheFilesCount = count;
            return this;
        }

        public Builder requestTimeout(int timeout) {
            this.requestTimeout = timeout;
            return this;
        }

        public Builder needCache(boolean needCache) {
            this.needCache = needCache;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(this);
        }
    }
}
