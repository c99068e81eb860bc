/*
 * Network helpers: openConnection wraps URL.openConnection so every failure surfaces as an
 * IOException. Two readers query the active network through ConnectivityManager, using the context
 * and permission check in AppContextHolder. getExecutor hands out a lazily created shared thread
 * pool.
 */
package com.dortefen.xxzl.deviceid.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkHelper {
    /**
     * Created on the first getExecutor call and reused by every later call.
     */
    private static ExecutorService executor = null;

    public static URLConnection openConnection(URL url)
            throws IOException {
        if (url == null) {
            throw new IOException("url is null");
        }
        try {
            // Catching Throwable means even errors reach callers as an IOException with the cause
            // attached.
            return url.openConnection();
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    public static boolean isNetworkAvailable() {
        Context context = AppContextHolder.getContext();
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            if (AppContextHolder.hasPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)) {
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                // Reports availability, not connection, so this can be true while the network is
                // still connecting.
                return (networkInfo != null && networkInfo.isAvailable());
            }
        }
        // Without a context or the permission the network is assumed to be available
        return true;
    }

    public static ExecutorService getExecutor() {
        if (executor == null) {
            // A cached pool creates threads on demand and reuses idle ones.
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    public static String getNetworkTypeName() {
        Context context = AppContextHolder.getContext();
        // Unlike isNetworkAvailable, a missing permission here yields an empty string rather than
        // a default of available.
        if (!AppContextHolder.hasPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)) {
            return "";
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return "";
        }
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return "";
        }
        // Returns NetworkInfo's type name, such as "WIFI" or "MOBILE".
        return networkInfo.getTypeName();
    }
}
