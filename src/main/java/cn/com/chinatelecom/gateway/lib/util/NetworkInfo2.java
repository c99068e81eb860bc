package cn.com.chinatelecom.gateway.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The active network: connected, cellular or not, and its names as the server takes them.
 */
public class NetworkInfo2 {
    private static NetworkInfo active(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = context == null ? null : active(context);
        return info != null && info.isConnected();
    }

    public static boolean isCellular(Context context) {
        NetworkInfo info = active(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * "1" cellular, "2" Wi-Fi, "0" none or other.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = active(context);
        if (info == null) {
            return "0";
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? "1" : info.getType() == ConnectivityManager.TYPE_WIFI ? "2" : "0";
    }

    /**
     * The cellular generation's name, e.g. "LTE"; "" off cellular.
     */
    public static String getOnlineType(Context context) {
        NetworkInfo info = active(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE ? info.getSubtypeName() : "";
    }
}
