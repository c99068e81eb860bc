/*
 * Network helpers shared by the SDK: opening URL connections, checking connectivity, naming the
 * active network type, and one lazily created thread pool. HttpConnection uses the pool for work
 * started on the main thread. The connectivity checks need ACCESS_NETWORK_STATE to look at the
 * active network.
 */
package com.dortefen.xxzl.dayu.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.Locale;

public class NetUtils
{
    /**
     * Created on first use by getExecutor and then reused.
     */
    private static ExecutorService executor = null;

    /**
     * Opens a connection to the resource referenced by this URL.
     * 
     * @return A URL connection to the resource.
     */
    public static URLConnection openConnection(URL url) throws IOException
    {
        if (url == null)
            throw new IOException("url is null");
        try
        {
            return url.openConnection();
        } catch (Throwable ex)
        {
            throw new IOException(ex);
        }
    }

    /**
     * Returns whether the network is available for HTTP connections.
     */
    public static boolean isNetworkAvailable()
    {
        boolean ret = true;
        Context context = AppUtils.getContext();
        if (null != context)
        {
            ConnectivityManager CM = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (CM == null)
            {
                ret = false;
            } else
            {
                if (AppUtils.hasPermission(android.Manifest.permission.ACCESS_NETWORK_STATE))
                {
                    NetworkInfo networkInfo = CM.getActiveNetworkInfo();
                    if ((networkInfo != null) && (networkInfo.isAvailable()))
                        ret = true;
                    else
                        ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * Synchronized so concurrent first calls create only one cached pool, which grows threads as
     * needed.
     */
    public static synchronized ExecutorService getExecutor()
    {
        if (executor == null)
        {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    /**
     * Returns the lower-case type name of the active network, or an empty string.
     */
    public static String getNetworkType()
    {
        String type = "";

        Context context = AppUtils.getContext();
        if (!AppUtils
                .hasPermission(android.Manifest.permission.ACCESS_NETWORK_STATE))
            return type;

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return type;

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null)
        {
            type = networkInfo.getTypeName();
            type = type.toLowerCase(Locale.ROOT);
        }
        return type;
    }

}
