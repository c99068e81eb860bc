package com.dortefen.certify.http;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the face check's archives one after another on its own thread, checks each against
 * its MD5 and unpacks it; an archive that fails to come or to match is left out. The listener hears
 * the progress, and 100 once every task has had its turn: the caller then checks the files.
 */
public class ResourceDownloader extends Thread {

    private static final String TAG = "ResourceDownloader";

    private final List<FileUtils2.DownloadTask> tasks = new ArrayList<>();
    private final OkHttpClient client = new OkHttpClient();
    private DownloadListener listener;
    private volatile boolean destroyed;

    public ResourceDownloader(Context context) {
    }

    /** Where the model files unpack: filesDir/assets. */
    public static String getResourceDir(Activity activity) {
        return new File(activity.getFilesDir(), "assets").getAbsolutePath();
    }

    public void addTask(FileUtils2.DownloadTask task) {
        tasks.add(task);
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    @Override
    public void run() {
        for (int i = 0; i < tasks.size() && !destroyed; i++) {
            FileUtils2.DownloadTask task = tasks.get(i);
            report(i * 100 / tasks.size(), "正在下载组件");
            try {
                File archive = new File(task.downloadDir, task.url.substring(task.url.lastIndexOf('/') + 1));
                try (Response response = client.newCall(new Request.Builder().url(task.url).build()).execute();
                     OutputStream out = new FileOutputStream(archive)) {
                    if (!response.isSuccessful()) {
                        throw new IllegalStateException("HTTP " + response.code());
                    }
                    copy(response.body().byteStream(), out);
                }
                if (task.md5 != null && !task.md5.equalsIgnoreCase(FileUtils2.getFileMd5(archive))) {
                    throw new IllegalStateException("md5 mismatch " + task.url);
                }
                unzip(archive, task.unzipDir);
                archive.delete();
            } catch (Exception e) {
                Log.d(TAG, "download failed", e);
            }
        }
        report(100, "组件已更新");
    }

    private void report(int progress, String msg) {
        DownloadListener l = listener;
        if (l != null) {
            l.onProgress(progress, msg);
        }
    }

    private static void unzip(File archive, File dir) throws Exception {
        dir.mkdirs();
        try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(archive))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(dir, new File(entry.getName()).getName());
                if (!entry.isDirectory()) {
                    try (OutputStream out = new FileOutputStream(file)) {
                        copy(zip, out);
                    }
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    public interface DownloadListener {
        void onProgress(int progress, String msg);
    }
}
