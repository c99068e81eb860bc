package com.rentafen.utils;

import android.content.Context;

import com.zenvelor.playerwrapper.App;
import com.zenvelor.videocache.HttpProxyCacheServer;

/**
 * The one caching proxy of the process, the same that App hands out.
 */
public class CacheProxy {

    public static HttpProxyCacheServer getProxy(Context context) {
        return App.getProxy(context);
    }
}
