package com.dortefen.wplayer.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Sets up the player for the views. The players here are the host's MediaPlayer, so initPlayer has
 * no native library to load.
 */
public class WBPlayerPresenter {

    private static final String TAG = "WBPlayerPresenter";

    private final Context mContext;

    public WBPlayerPresenter(Context context) {
        mContext = context;
    }

    /** The version name of the app that hosts the player. */
    public String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public void initPlayer() {
        Log.d(TAG, "initPlayer " + mContext);
    }

    public void onEndPlayerNative() {
        Log.d(TAG, "onEndPlayerNative");
    }

    /** What VideoDownloder reports while it downloads a video for progressive play. */
    public interface DownloadCallback {
        void onDownloadStateUpdate();

        void onSeekBefore();

        void onSeekAfter();

        void onError(int code, String msg);

        void onCacheReady();

        void onDownloadFinish(long totalSize, String path);
    }
}
