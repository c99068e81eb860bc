/*
 * Lazily builds one HttpProxyCacheServer shared by the whole process and returns it to every
 * caller. The first getProxy call fixes its settings: a VideoCache folder under external storage,
 * the flag last given to setIsCache, and size, file-count and timeout limits. Later calls return
 * that same instance.
 */
package com.zenvelor.playerwrapper;

import android.content.Context;
import android.os.Environment;

import com.zenvelor.videocache.HttpProxyCacheServer;
import com.zenvelor.videocache.downloadJson.ConfigDataBase;

import java.io.File;

public class App {
    private static HttpProxyCacheServer proxy;
    /**
     * Read only when the proxy is first built, so setIsCache takes effect only if called before
     * the first getProxy.
     */
    private static boolean isCache = true;
    private static Context mContext;

    public static HttpProxyCacheServer getProxy(Context context) {
        mContext = context.getApplicationContext();
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoCache/";
        return proxy == null ? (proxy = newProxy(new File(dir))) : proxy;
    }

    public static void setIsCache(boolean flg) {
        isCache = flg;
    }

    private HttpProxyCacheServer newProxy() {
        return new HttpProxyCacheServer(mContext);
    }

    private static HttpProxyCacheServer newProxy(File file) {
        // 初始化数据库
        ConfigDataBase.getInstance(mContext.getApplicationContext());
        HttpProxyCacheServer.Builder builder = new HttpProxyCacheServer.Builder(mContext);
        builder.cacheDirectory(file);
        builder.maxCacheSize(1024 * 1024 * 1024);
        builder.maxCacheFilesCount(100);
        builder.requestTimeout(5000);
        builder.needCache(isCache);
        return builder.build();
    }
}
