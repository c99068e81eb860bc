package cn.com.chinatelecom.gateway.lib.login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.net.InetAddress;
import java.net.URL;

/**
 * Brings up the cellular network while another one is active, so that the gateway sees the
 * request come from the line.
 */
public class AddressUtil {
    public long startTime;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    public interface RouteCallback {
        void onAvailable(Network network);

        void onFailure(int code, String message);
    }

    /**
     * Asks for cellular; onAvailable gets it, onFailure comes with -8101 when none comes up.
     */
    public void requestRoute(Context context, String url, final RouteCallback callback) {
        startTime = System.currentTimeMillis();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                startTime = System.currentTimeMillis() - startTime;
                callback.onAvailable(network);
            }

            @Override
            public void onUnavailable() {
                startTime = System.currentTimeMillis() - startTime;
                callback.onFailure(-8101, "切换移动网络失败");
            }
        };
        try {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
            connectivityManager.requestNetwork(request, networkCallback, 5000);
        } catch (Exception e) {
            callback.onFailure(-8101, "切换移动网络失败");
        }
    }

    public void release() {
        try {
            if (connectivityManager != null && networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getHost(String url) {
        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * The host's IPv4 address as an int in network order (first octet lowest), -1 if unknown.
     */
    public static int lookupHost(String host) {
        try {
            byte[] a = InetAddress.getByName(host).getAddress();
            return (a[3] & 0xFF) << 24 | (a[2] & 0xFF) << 16 | (a[1] & 0xFF) << 8 | (a[0] & 0xFF);
        } catch (Exception e) {
            return -1;
        }
    }
}
