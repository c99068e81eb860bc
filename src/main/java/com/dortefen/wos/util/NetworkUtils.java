/*
 * Answers network questions for the upload code: whether a connection is active, the first
 * non-loopback IPv4 address, and a MAC address. getMacAddress picks a strategy by API level and
 * chains fallbacks: WifiManager, a shell cat of the wlan0 sysfs file, the eth0 sysfs file, a
 * busybox ifconfig scan and NetworkInterface hardware addresses, ending at a fixed placeholder.
 * isOnline and getWifiMacAddress read UploadConfig.appContext instead of a parameter, so that
 * field must be set before they run.
 */
package com.dortefen.wos.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.dortefen.wos.api.UploadConfig;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        // The type parameter of the DeviceInfo2 helper is inferred as ConnectivityManager here.
        // The returned NetworkInfo can be null when no network is active.
        ConnectivityManager cm = DeviceInfo2.getSystemService(context,
                Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isMobile(NetworkInfo networkInfo) {
        // Checks the connection first, so a null NetworkInfo returns false instead of throwing.
        return isConnected(networkInfo)
                && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return isConnected(networkInfo);
    }

    /**
     * A null NetworkInfo counts as disconnected, so a result from getActiveNetworkInfo can be
     * passed straight in.
     */
    public static boolean isConnected(NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * 获取本机IP地址
     */
    public static String getLocalIpAddress() {
        // Returns, as text, the first IPv4 non-loopback address in the order the interfaces and
        // their addresses are enumerated. It gives null when there is none or when enumeration
        // throws, since every exception is caught here.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address
                            && !inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static boolean isOnline() {
        // A null UploadConfig.appContext reaches getApplicationContext in DeviceInfo2 and throws.
        return isNetworkConnected(UploadConfig.appContext);
    }

    /**
     * 根据wifi信息获取本地mac
     */
    private static String getWifiMacAddress(Context context) {
        // Starts from a fixed placeholder, which is returned unchanged when ACCESS_WIFI_STATE is
        // missing. The permission check and the WifiManager lookup use UploadConfig.appContext,
        // not the context argument.
        String mac = "02:00:00:00:00:00";
        if (UploadConfig.appContext.checkPermission("android.permission.ACCESS_WIFI_STATE",
                android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            return mac;
        }
        WifiManager wifiMan = (WifiManager) UploadConfig.appContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        if (wifiMan != null) {
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            // Replaces the placeholder with whatever WifiInfo reports, which may be null;
            // getMacAddressFromSys treats a null or empty result as a miss.
            mac = wifiInf.getMacAddress();
        }
        return mac;
    }

    /**
     * 获取本机的mac
     */
    private static String getMacAddressFromSys(Context context) {
        // Below Android M the WifiManager address is tried first. Any non-empty value ends the
        // method there, including the placeholder returned without permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String result = getWifiMacAddress(context);
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
        }

        String mac = "";
        String line = "";
        try {
            // Reads the wlan0 sysfs file through a shell cat and keeps only the first line,
            // trimmed. Failures are logged and leave mac empty.
            Process pp = Runtime.getRuntime().exec("cat " + "/sys/class/net/wlan0/address");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            while (line != null) {
                line = input.readLine();
                if (line != null) {
                    mac = line.trim();
                    break;
                }
            }
            input.close();
            pp.destroy();
        } catch (Exception e) {
            Logger.log("[WUpload]", "getMacAddress:" + e.toString());
        }

        if ("".equals(mac)) {
            try {
                // Falls back to the eth0 sysfs file, upper-cased and cut to 17 characters, the
                // length of six two-digit hex groups joined by colons. A shorter or missing file
                // throws, is logged, and leaves mac empty.
                mac = readFile("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log("[WUpload]", "getMacAddress:" + e.toString());
            }
        }
        return mac;
    }

    private static String readFile(String file) throws IOException {
        FileReader reader = new FileReader(file);
        String text = readAll(reader);
        reader.close();
        return text;
    }

    private static String readAll(Reader input) throws IOException {
        StringBuilder output = new StringBuilder();
        char[] buffer = new char[4096];
        // Reads in 4096-char chunks until read returns -1, so an empty reader yields the empty
        // string.
        int size = input.read(buffer);

        while (size >= 0) {
            output.append(buffer, 0, size);
            size = input.read(buffer);
        }
        return output.toString();
    }

    @TargetApi(9)
    private static String getInterfaceMacAddress() {
        // Scans every interface. The first non-empty formatted hardware address is kept as a
        // fallback, but wlan0, matched case-insensitively, is returned immediately. The result is
        // null if interfaces can't be listed or none has a hardware address.
        Enumeration<NetworkInterface> enumeration = null;
        try {
            enumeration = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }

        if (enumeration != null) {
            String realMac = null;
            String mac  = null;

            while (enumeration.hasMoreElements()) {
                NetworkInterface networkInterface = enumeration.nextElement();
                try {
                    mac = formatMacAddress(networkInterface.getHardwareAddress());
                    if (!TextUtils.isEmpty(mac)) {
                        if (TextUtils.isEmpty(realMac)) {
                            realMac = mac;
                        }
                        if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
                            Logger.log("[WUpload]", "Name:" + networkInterface.getName() + "---" + "MAC" + mac);
                            return mac;
                        }
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }

            return realMac;
        } else {
            return null;
        }
    }

    private static String formatMacAddress(byte[] address) {
        String str = null;
        // Each byte becomes two upper-case hex digits plus a colon, and the final colon is then
        // removed. Formatter treats a negative byte as unsigned, so (byte) -1 becomes FF. Six
        // bytes give 18 characters, trimmed to 17. Null or empty input returns null.
        if((address != null) && (address.length != 0)) {
            StringBuilder builder = new StringBuilder();
            byte[] buf = address;
            int len = address.length;
            for (int i=0; i<len; i++) {
                byte b = buf[i];
                builder.append(String.format("%02X:",b));
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length()-1);
            }

            str = builder.toString();
        }
        return str;
    }

    public static String getMacAddress(Context context) {
        String mac = null;
        // Returns null for a null context. Below M only WifiManager is used, and from M up to N
        // only the sysfs readers. From N on, sysfs, busybox and NetworkInterface are tried in turn
        // until one gives a non-empty value, with the placeholder as the last resort.
        if ((context != null)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mac = getWifiMacAddress(context);
                Logger.log("[WUpload]", "6.0以下" + mac);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                mac = getMacAddressFromSys(context);
                Logger.log("[WUpload]", "6.0以上7.0以下"+mac);
            } else {
                mac = getMacAddressFromSys(context);
                if (!TextUtils.isEmpty(mac)) {
                    Logger.log("[WUpload]", "7.0以上1" + mac);
                } else {
                    mac = getMacFromIfconfig();
                    if (!TextUtils.isEmpty(mac)) {
                        Logger.log("[WUpload]", "7.0以上2" + (String) null);
                    } else {
                        mac = getInterfaceMacAddress();
                        if (!TextUtils.isEmpty(mac)) {
                            Logger.log("[WUpload]", "7.0以上3" + (String) null);
                        } else {
                            mac = "02:00:00:00:00:00";
                        }
                    }
                }
            }
        }
        return mac;
    }

    /*
    * 使用linux的命令 busybox ifconfig 不是标准命令，设备没有busybox的 也就是没有ifconfig 就会失败
    * 截取HWaddr之后的xx:xx:xx:xx:xx:xx
    */
    public static String getMacFromIfconfig() {
        // Yields the first output line containing HWaddr, or the empty string when no line matches
        // or the command cannot run.
        String str = runCommandForLine("busybox ifconfig", "HWaddr");

        if (str == null) {
            str = "";
        } else if (str.length() > 0 && str.contains("HWaddr")) {
            // Keeps everything after the HWaddr token and drops the line's final character, so a
            // separator space before the address stays in the result.
            str =  str.substring(str.indexOf("HWaddr") + 6, str.length() - 1);
        }
        return str;
    }

    /**
     * Returns only the first output line that contains filter, or the empty string if no line
     * does. The non-matching lines appended in the loop are discarded at the reassignment below
     * and survive only if an exception cuts the read short. The process is destroyed in every
     * case.
     */
    private static String runCommandForLine(String cmd, String filter) {
        StringBuilder output = new StringBuilder();
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(cmd);
            InputStreamReader reader = new InputStreamReader(p.getInputStream());
            BufferedReader br = new BufferedReader(reader);

            String line = "";

            while ((line=br.readLine()) != null) {
                if (!line.contains(filter)) {
                    output.append(line);
                } else {
                    break;
                }
            }
            output = new StringBuilder(line != null ? line : "");
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (p != null) {
                p.destroy();
            }
        }

        return output.toString();
    }
}
