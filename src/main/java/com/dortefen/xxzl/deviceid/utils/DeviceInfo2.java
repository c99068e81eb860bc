/*
 * Gathers hardware, network, telephony and storage facts about the running Android device as
 * static helpers that each return one value, usually a string, with an empty string or null
 * standing for values that cannot be read. Several readers share plumbing: getCpuInfo and
 * getUptimeNanos read kernel files through catFile, which runs the system cat binary, while
 * getCpuSerial goes through getCpuHardware to readCpuHardware. Most telephony and location readers
 * check a permission first, through PermissionUtils or AppContextHolder. Some methods take their
 * context from AppContextHolder instead of a parameter, so that holder must be set before they
 * run. isRooted writes the shared rootFlag field on each call.
 */
package com.dortefen.xxzl.deviceid.utils;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

public class DeviceInfo2 {

    /**
     * Holds the results of getCpuInfo as raw strings: hardware is null when /proc/cpuinfo has no
     * Hardware key, and each frequency is catFile output, which is "N/A" on an I/O error.
     */
    public static class CpuInfo {
        public String hardware;
        public String maxFreq;
        public String minFreq;
    }

    /**
     * Result of the last isRooted call: -1 before any call, then 1 or 0. Nothing else in this
     * class reads it.
     */
    static int rootFlag = -1;

    /**
     * 蓝牙mac
     *
     * @return
     */
    public static String getBluetoothMac() {
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        if (bta == null) {
            return "";
        }
        String result;
        // Below API 23 the public adapter address is returned directly. From 23 on,
        // getBluetoothAddress is used, and it falls back to the same public call when its
        // reflective lookup fails.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = bta.getAddress();
        } else {
            result = getBluetoothAddress(bta);
        }
        return result;
    }

    /**
     * @return MAC address of the wlan0 interface, or null if not found
     */
    public static String getWlanMac(Context context) {
        // Stays null unless an interface named wlan0 has a non-empty hardware address. The context
        // parameter is not used.
        String macSerial = null;
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                // If getHardwareAddress throws, this empty array makes the check below skip the
                // interface. A null return is skipped the same way.
                byte[] macBytes = new byte[0];
                try {
                    macBytes = ni.getHardwareAddress();
                } catch (SocketException e) {
                    e.printStackTrace();
                }
                if (macBytes == null || macBytes.length == 0) {
                    continue;
                }

                StringBuilder macBuilder = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two upper-case hex digits and a colon, so bytes 0A and 1B
                    // give "0A:1B:" before the trailing colon is removed.
                    macBuilder.append(String.format("%02X:",b));
                }

                if (macBuilder.length() > 0) {
                    macBuilder.deleteCharAt(macBuilder.length() - 1);
                }
                String wlMac = macBuilder.toString();
                // Every interface with an address is formatted, but only the one named wlan0 is
                // kept.
                if (ni.getName().equals("wlan0")) {
                    macSerial = wlMac;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return macSerial;
    }

    /**
     * 获取wifi ssid
     * @return
     */
    public static String getWifiSsid() {
        // The context comes from AppContextHolder rather than a parameter. A missing connection
        // info yields an empty string.
        WifiManager wifi = (WifiManager) AppContextHolder.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info != null ? info.getSSID() : "";
	}

    /**
     * 获取本机ip地址
     * @return
     */
    public static String getIpAddress(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Returns null when no active network is connected or its type is not mobile, Wi-Fi or
        // Ethernet. The mobile branch also returns null if it finds no non-loopback IPv4 address.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                try {
                    for (Enumeration<NetworkInterface> en = NetworkInterface
                            .getNetworkInterfaces(); en.hasMoreElements(); ) {
                        NetworkInterface intf = en.nextElement();
                        for (Enumeration<InetAddress> enumIpAddr = intf
                                .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            // The first non-loopback IPv4 address on any interface is returned, so
                            // with several interfaces up the result depends on enumeration order,
                            // not on which interface carries mobile data.
                            if (!inetAddress.isLoopbackAddress()
                                    && inetAddress instanceof Inet4Address) {// ipv4
                                return inetAddress.getHostAddress();
                            }
                        }
                    }
                } catch (SocketException ex) {
                    ex.printStackTrace();
                }
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // WifiInfo gives the address as an int with the first octet in the low byte, which
                // intToIp unpacks.
                int ipAddress = wifiInfo.getIpAddress();
                return intToIp(ipAddress);
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return getLocalIpv4();
            }
        }
        return null;
    }

    /**
     * 获取cpu信息
     *
     * @return
     */
    public static CpuInfo getCpuInfo() {
        // parseCpuInfo returns an empty map on failure, so hardware may be null. The frequencies
        // cover cpu0 only and hold the raw text of the sysfs files.
        HashMap<String, String> mapCpuInfo = parseCpuInfo("/proc/cpuinfo");
        CpuInfo info = new CpuInfo();
        info.hardware = mapCpuInfo.get("Hardware");
        info.maxFreq = catFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        info.minFreq = catFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
        return info;
    }

    /**
     * 获取唯一ID(可能获取不到）
     * @param context
     * @return
     */
    public static String getDeviceId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = "";
        // Without READ_PHONE_STATE the telephony call is skipped and an empty string is returned.
        // A null id from the platform is also mapped to an empty string.
        if (PermissionUtils.hasPermission(context, android.Manifest.permission.READ_PHONE_STATE)) {
            deviceId = telephonyManager.getDeviceId();
            if (deviceId == null) {
                deviceId = "";
            }
        }
        return deviceId;
    }

    /**
     * 获取SIM卡的Id
     *
     * @param context
     * @return
     */
    public static String getSubscriberId(Context context) {
        // A null context, a missing permission, a null id and any exception all produce an empty
        // string.
        try {
            if (context == null) {
                return "";
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String subscriberId = "";
            if (PermissionUtils.hasPermission(context, android.Manifest.permission.READ_PHONE_STATE)) {
                subscriberId = telephonyManager.getSubscriberId();
                if (subscriberId == null) {
                    subscriberId = "";
                }
            }
            return subscriberId;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取存储地址总大小，
     *
     * @return
     */
    public static long getTotalStorage(String path) {
        // 获得sdcard上 block的总数
        StatFs statFs = new StatFs(path);
        // From API 18 the long getters are used; below that only the int getters exist. The
        // product is in bytes, so 1,000,000 blocks of 4096 bytes give 4,096,000,000.
        long blocks = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getBlockCountLong() : statFs.getBlockCount();
        // 获得sdcard上每个block 的大小
        long blockSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getBlockSizeLong() : statFs.getBlockSize();
        // 计算store的总大小
        return blocks * blockSize;
    }

    /**
     * 获得存储地址可用大小
     *
     * @return
     */
    public static long getAvailableStorage(String path) {
        // Only blocks available to the app are counted, and the count is multiplied by the block
        // size in bytes, as in getTotalStorage.
        StatFs statFs = new StatFs(path);
        // 获取可用区块的个数
        long blocks = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getAvailableBlocksLong() : statFs.getAvailableBlocks();
        // 获取区块的大小(单位：字节)
        long blockSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getBlockSizeLong() : statFs.getBlockSize();
        // 可用区块 * 区块的大小 ＝ 可用空间
        return blocks * blockSize;
    }

    /**
     * Lines without ": " are skipped. When ": " occurs more than once, only the first two pieces
     * are used. A key repeated across lines keeps the value from its last line. For example,
     * "Hardware\t: Qcom" becomes key "Hardware" with value "Qcom" after trimming. On an error the
     * map holds whatever was read before it.
     */
    private static HashMap<String, String> parseCpuInfo(String filePath) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            Scanner reader = new Scanner(new File(filePath));
            while (reader.hasNextLine()) {
                String args[] = reader.nextLine().split(": ");
                if (args.length > 1) {
                    String key = args[0].trim();
                    String value = args[1].trim();
                    map.put(key, value);
                }
            }
            reader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return map;
    }

    /**
     * Runs /system/bin/cat on the path and collects its standard output in 24-byte chunks, then
     * trims the text. If starting the process or reading fails, the result is "N/A". A file cat
     * cannot read gives an empty string, since error output is not read.
     */
    public static String catFile(String filePath) {
        String txt = "";
        try {
            String[] args = {"/system/bin/cat", filePath};
            ProcessBuilder cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte buffer[] = new byte[24];
            int n;
            while ((n = in.read(buffer)) != -1) {
                txt += new String(buffer, 0, n);
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            txt = "N/A";
        }
        return txt.trim();
    }

    public static long getTotalMemory(Context context) {
        // MemoryInfo.totalMem exists only from API 16, so earlier releases get 0. The value is in
        // bytes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            return memoryInfo.totalMem;
        }
        return 0L;
    }

    public static String getCpuSerial() {
        // Returns the value of the Hardware line in /proc/cpuinfo. The result is null when that
        // line is missing, and the initial constant when the file does not exist.
        String cpuID = "0000000000000000";
        File cpuinfo = new File("/proc/cpuinfo");
        if (cpuinfo.exists()) {
            cpuID = getCpuHardware(cpuinfo.getAbsolutePath());
        }
        return cpuID;
    }

    /**
     * 读取CPU信息
     *
     * @param path
     * @return
     */
    public static String readCpuHardware(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            BufferedInputStream bis = new BufferedInputStream(in);
            BufferedReader br = new BufferedReader(new InputStreamReader(bis, "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                // Only the first line starting with Hardware is used. With exactly one colon, the
                // part after it is returned untrimmed, so "Hardware\t: Qcom" gives " Qcom".
                if (line.startsWith("Hardware")) {
                    String[] array = line.split(":");
                    if (array.length == 2) {
                        return array[1];
                    }
                    // Malformed line: return it unparsed
                    return line;
                }
            }
            // An early return skips these closes, but the finally block still closes the
            // underlying stream.
            br.close();
            bis.close();
        } catch (Exception e) {
        } finally {
            // Any exception during reading is swallowed, and the method then returns null.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Delegates unchanged to readCpuHardware.
     */
    public static String getCpuHardware(String path) {
        return readCpuHardware(path);
    }

    /**
     * Reads the adapter's private mService field by reflection and calls getAddress on it through
     * the IBluetooth interface. Any failure in that lookup, including a null service, falls back
     * to the public getAddress. Null is returned only for a null adapter.
     */
    static String getBluetoothAddress(BluetoothAdapter bta) {
        String address = null;
        if (bta != null) {
            Class<? extends BluetoothAdapter> aClass = bta.getClass();
            try {
                Class<?> iBluetoothClass = Class.forName("android.bluetooth.IBluetooth");
                Field mServiceField = aClass.getDeclaredField("mService");
                mServiceField.setAccessible(true);

                Method getAddressMethod = iBluetoothClass.getMethod("getAddress");
                getAddressMethod.setAccessible(true);
                Object iBluetoothObject = mServiceField.get(bta);
                address = (String) getAddressMethod.invoke(iBluetoothObject);
            } catch (Exception e) {
                address = bta.getAddress();
            }
        }
        return address;
    }

    public static long getBootTime() {
        // Epoch milliseconds times 1,000,000 give nanoseconds, and subtracting the time since boot
        // gives the boot moment in epoch nanoseconds. For example, 1,000 ms and an uptime of
        // 400,000,000 ns give 600,000,000.
        return (System.currentTimeMillis() * 1000000 - getUptimeNanos());
    }

    public static String getSimOperatorName(Context context) {
        TelephonyManager phoneMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperatorName = phoneMgr.getSimOperatorName();

        // A null or empty operator name becomes an empty string.
        return TextUtils.isEmpty(simOperatorName) ? "" : simOperatorName;
    }

    /**
     * Returns the CDMA cell location, or null if it is unavailable or the location permissions are missing.
     * @param context
     * @return
     */
    public static CdmaCellLocation getCdmaCellLocation(Context context) {
        TelephonyManager phoneMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        CdmaCellLocation cellLocation = null;
        // Requires both fine and coarse location permission. A GSM location or a missing service
        // also gives null.
        if(phoneMgr != null && PermissionUtils.hasPermission(context,
                android.Manifest.permission.ACCESS_FINE_LOCATION) && PermissionUtils.hasPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            CellLocation location = phoneMgr.getCellLocation();
            if(location != null && location instanceof CdmaCellLocation) {
                cellLocation = (CdmaCellLocation)location;
            }
        }
        return cellLocation;
    }

    public static String getNeighboringCellIds(Context context) {
        String result = "";
        // This check uses AppContextHolder's permission helper, while the TelephonyManager comes
        // from the context argument.
        if (!AppContextHolder.hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return result;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        StringBuilder sb = new StringBuilder();
        if (telephonyManager !=null) {
            List<NeighboringCellInfo> neighboringCellInfo = telephonyManager.getNeighboringCellInfo();
            if (neighboringCellInfo != null)
            for (NeighboringCellInfo cellInfo : neighboringCellInfo) {
                // Each cell id is followed by a comma, including the last, so cells 12 and 34 give
                // "12,34,". With no neighbours the result is an empty string.
                sb.append(cellInfo.getCid()).append(",");
            }
        }
        result = sb.toString();
        return result;
    }

    private static long getUptimeNanos() {
        // From API 17, elapsedRealtimeNanos gives the time since boot including deep sleep. Older
        // releases parse the first field of /proc/uptime, which is seconds with a fraction, so
        // "1234.56" gives about 1,234,560,000,000 ns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return android.os.SystemClock.elapsedRealtimeNanos();
        } else {
            String uptimeStr = catFile("/proc/uptime");
            if (!TextUtils.isEmpty(uptimeStr)) {
                String[] array = uptimeStr.split(" ");
                if (array.length > 0) {
                    try {
                        return (long) (Double.parseDouble(array[0]) * 1000000000);
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Reached only below API 17 when /proc/uptime gives no number, for example when catFile
        // returns "N/A".
        return System.nanoTime();
    }

    public static String getAndroidId(Context context) {
        // Returns whatever Settings.Secure holds for ANDROID_ID, and that value may be null.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String intToIp(int i) {
        // The low byte becomes the first octet, so 0x0100A8C0 gives 192.168.0.1. The & 0xFF masks
        // keep octets of 128 or more positive when the int is negative.
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "."
                + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

    public static String getOrCreateUuid(Context context) {
        // The UUID is created once and persisted through IdStorage, and later calls return the
        // stored one. An empty stored value counts as absent and is replaced.
        String uuid = IdStorage.getUuid(context);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            IdStorage.saveUuid(context, uuid);
        }
        return uuid;
    }

    public static boolean isRooted() {
        //1: root
        //0: not
        try {
            File f = new File("/system/bin/su");
            File xbinF = new File("/system/xbin/su");
            // Root is reported when an su file exists in either path, and the result is cached in
            // rootFlag. If exists throws, rootFlag keeps its earlier value, so a first call that
            // fails returns false.
            if (null != f && f.exists() || null != xbinF && xbinF.exists()) {
                rootFlag = 1;
            } else {
                rootFlag = 0;
            }

        } catch (Exception e) {
        }
        return (rootFlag == 1) ? true : false;
    }

    public static String getSensorTypes() {
        // Uses AppContextHolder's context. The result lists one numeric type constant per sensor,
        // separated by commas, so two sensors of one type show twice, as in "1,4,4".
        SensorManager sensorManager = (SensorManager)AppContextHolder.getContext().getSystemService(Context.SENSOR_SERVICE);
        StringBuilder builder = new StringBuilder();
        if(sensorManager != null) {
            List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
            for(Sensor sensorItem : sensorList) {
                builder.append(sensorItem.getType()).append(",");
            }
            if(builder.length() > 0) {
                builder.deleteCharAt(builder.length()-1);
            }
        }
        return builder.toString();
    }

    private static String getLocalIpv4() {
        // Runs the same first non-loopback IPv4 search as the mobile branch of getIpAddress. When
        // no address is found or enumeration fails, it returns this default instead of null.
        String ipv4 = "0.0.0.0";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements(); ) {
                NetworkInterface networkinterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkinterface.getInetAddresses(); enumIpAddr
                        .hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && inetAddress instanceof Inet4Address) {

                        return inetAddress.getHostAddress();
                    }
                }
            }

        } catch (SocketException ex) {
        }
        return ipv4;
    }

    public static int getScreenWidth(Context context) {
        // The value is in pixels and comes from the context's display metrics, so it follows the
        // current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

}
