package com.rentafen.video;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/** Shared by the video tests: a decoder in place of MediaPlayer's, the CDN's files, the clock. */
public final class VideoTestSupport {

    public static final int DURATION = 3500;

    /** data source -> the bytes the decoder read from it */
    public static final Map<String, byte[]> decoded = new ConcurrentHashMap<>();

    /** MediaPlayer's shadow asks this decoder: it reads the whole source it is given. */
    public static void installDecoder() {
        decoded.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = path(source);
            decoded.put(path, read(path));
            return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        });
    }

    /** The metadata that MediaMetadataRetriever finds for a local path or a url. */
    public static void metadata(String path) {
        DataSource source = path.startsWith("http") ? DataSource.toDataSource(path, new HashMap<>()) : DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(DURATION));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
    }

    public static byte[] bytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    public static File file(byte[] data) throws Exception {
        File file = File.createTempFile("clip", ".mp4");
        Files.write(file.toPath(), data);
        return file;
    }

    /** Puts a file on the stand-in CDN (or deletes it, for null data); returns the response code. */
    public static int cdn(String method, String url, byte[] data) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (data != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
        }
        return connection.getResponseCode();
    }

    public static byte[] read(String path) {
        try {
            if (!path.startsWith("http")) return Files.readAllBytes(new File(path).toPath());
            try (InputStream in = new URL(path).openStream()) {
                return in.readAllBytes();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper for that long. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String path(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
