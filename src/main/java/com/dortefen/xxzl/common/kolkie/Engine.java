/*
 * Picks the local web bundle to run and loads its home page into the activity. The constructor
 * starts a CheckTask on the BackgroundTask pool. The task reads an index from the private work
 * directory and re-exports the bundled assets there when the directory is missing, the index is
 * absent, the index has no "res" map, or any listed file's MD5 differs. The chosen index's "home"
 * and "version" go to start(), which acts only once.
 */
package com.dortefen.xxzl.common.kolkie;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.dortefen.xxzl.common.KolkieActivity;
import com.dortefen.xxzl.common.async.BackgroundTask;
import com.dortefen.xxzl.common.utils.FileUtils;
import com.dortefen.xxzl.common.utils.JsonObjectHelper;
import com.dortefen.xxzl.common.utils.LogWritter;

import java.io.File;
import java.util.Iterator;

import org.json.JSONObject;

public class Engine {
    private KolkieActivity activity;

    private String workDir;

    private String downloadDir;

    private String appDir;

    private String version;

    private boolean started = false;

    public Engine(KolkieActivity activity, String dir) {
        this.activity = activity;
        appDir = dir;
        // workDir is "<engine dir>/<dir>" in app-private storage, and downloadDir is "<cache
        // dir>/<dir>".
        workDir = EnginePaths.getEngineDir(activity) + File.separator + appDir;
        downloadDir = this.activity.getCacheDir().getAbsolutePath() + File.separator + appDir;
        checkEngine();
    }

    private void checkEngine() {
        LogWritter.d("Engine", "check");
        CheckTask task = new CheckTask();
        task.execute();
    }

    private void start(String first, String version) {
        // The flag turns repeated calls into no-ops, so only the first home URL is loaded and the
        // version is set once.
        if (!started) {
            this.version = version;
            started = true;
            LogWritter.d("Engine", "start");
            // isDestroyed exists only from API 17, so older devices check isFinishing alone.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed()) && !activity.isFinishing()) {
                activity.loadUrl(first);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public String getAppDir() {
        return appDir;
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    public String getUrl(String path) {
        if (TextUtils.isEmpty(Uri.parse(path).getScheme())) {
            path = "file://" + workDir + "/" + path;
        }
        return path;
    }

    public String getVersion() {
        return version;
    }

    public String getWorkDir() {
        return workDir;
    }

    private class CheckTask extends BackgroundTask {
        /**
         * Each key is a path relative to workDir, and that file's MD5 must match the entry's "md5"
         * ignoring case. The first mismatch returns false, and an empty map returns true.
         */
        private boolean verifyFiles(JSONObject object) {
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject o = object.optJSONObject(key);
                LogWritter.d("Engine", "file check " + key);
                String md5 = FileUtils.getMd5(getWorkDir() + File.separator + key);
                if (!md5.equalsIgnoreCase(o.optString("md5"))) {
                    return false;
                }
            }
            return true;
        }

        private JSONObject loadFromAssets() {
            // Copies this app's assets into the work directory, then reads the index from that
            // copy.
            FileUtils.exportAssets(getActivity(), getAppDir(), getWorkDir());
            return JsonObjectHelper.getEncreptJsonObject(activity, getWorkDir() + File.separator + "index");
        }

        private JSONObject loadIndex() {
            File rootpath = new File(getWorkDir());
            if (!rootpath.exists()) {
                //沙盒目录不存在的时候使用asset内容
                return loadFromAssets();
            } else {
                return JsonObjectHelper.getEncreptJsonObject(activity, getWorkDir() + File.separator + "index");
            }
        }

        protected Boolean loadEngine() {
            boolean useDefault = false;
            JSONObject index = loadIndex();
            if (index == null) {
                LogWritter.d("Engine", "index not found");
                useDefault = true;
                index = loadFromAssets();
            }
            LogWritter.d("Engine", index.toString());
            JSONObject res;

            // An index that came from the assets skips verification.
            if (!useDefault) {
                if (index.optJSONObject("res") == null) {
                    LogWritter.d("Engine", "res not found");
                    useDefault = true;
                    index = loadFromAssets();
                }
                res = index.optJSONObject("res");
                if (!useDefault && verifyFiles(res)) {//文件校验对
                    LogWritter.d("Engine", "file check true");
                    // When verification passes, this call starts the verified index, and the call
                    // below does nothing because started is already set.
                    start(index.optString("home"), index.optString("version"));
                } else if (!useDefault) {//文件校验错
                    LogWritter.d("Engine", "file check false");
                    useDefault = true;
                    index = loadFromAssets();
                }
            }
            start(index.optString("home"), index.optString("version"));
            return null;
        }


        @Override
        protected Object doInBackground() {
            return loadEngine();
        }
    }
}
