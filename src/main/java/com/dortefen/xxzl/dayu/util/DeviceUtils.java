/*
 * Static readers of device and network identifiers and screen size, all taken from Android system
 * services. The phone-state readers check READ_PHONE_STATE first and return "" without it. Most
 * readers turn null or empty values into "", so callers can concatenate results without null
 * checks.
 */
package com.dortefen.xxzl.dayu.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DeviceUtils
{
    static int cachedValue = -1;

    /**
     * Returns the SSID of the current Wi-Fi connection without quotes.
     * 
     * @return
     */
    public static String getWifiSsid()
    {
        String ssid = "";
        Context context = AppUtils.getContext();
        WifiManager wifiManager = (WifiManager) context
                .getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Returns "" when there is no connection info.
        if (wifiInfo != null)
            ssid = wifiInfo.getSSID().replace("\"", "");
        return ssid;
    }

    /**
     * <p>
     * Returns the IMSI of the SIM card, or "" when it is not available.
     * </p>
     * <p>
     * Requires Permission: android.Manifest.permission.READ_PHONE_STATE.
     * 
     * @param context
     * @return IMSI
     */
    public static String getSimSubscriberId(Context context)
    {

        String result = "";

        try
        {

            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            {
                result = telephonyManager.getSubscriberId();
                if (result == null)
                {
                    result = "";
                }
            }
        } catch (Exception e)
        {

        }

        return result;
    }

    /**
     * 获取IMEI号，IMEI是International Mobile Equipment Identity（国际移动设备身份码）的缩写
     * 
     * @param context
     * @return
     */
    public static String getDeviceId(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = "";
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            imei = telephonyManager.getDeviceId();
            if (imei == null)
            {
                imei = "";
            }
        }
        return imei;
    }

    /**
     * <p>
     * Returns the Android ID, or "" when it is empty.
     * </p>
     * 
     * @param context
     * @return
     */
    public static String getAndroidId(Context context)
    {
        String androidId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);


        return (TextUtils.isEmpty(androidId) ? "" : androidId);
    }

    /**
     * <p>
     * Returns the upper-case MAC address of the wlan0 interface.
     * </p>
     * 
     * @param context
     * @return mac 无mac信息时返回""
     */
    public static String getMacAddress(Context context)
    {
        String macAddress = null;

        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface
                    .getNetworkInterfaces();
            while (interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();
                // getHardwareAddress may return null, which is skipped like an empty address.
                byte[] bytes = new byte[0];
                try
                {
                    bytes = networkInterface.getHardwareAddress();
                } catch (SocketException e)
                {
                    e.printStackTrace();
                }

                if (bytes != null && bytes.length != 0)
                {
                    StringBuilder builder = new StringBuilder();
                    for (byte b : bytes)
                    {
                        // Negative bytes format as unsigned, e.g. -1 gives "FF:"; the trailing
                        // colon is removed below, so two bytes 0x0A and 0xFF give "0A:FF".
                        builder.append(String.format("%02X:", b));
                    }

                    if (builder.length() > 0)
                    {
                        builder.deleteCharAt(builder.length() - 1);
                    }

                    String tmp = builder.toString();
                    if (networkInterface.getName().equals("wlan0"))
                    {
                        macAddress = tmp;

                    }

                }
            }
        } catch (SocketException e)
        {
            e.printStackTrace();
        }
        return macAddress == null ? "" : macAddress.toUpperCase();
    }

    /**
     * <p>
     * Returns the screen width in pixels.
     * </p>
     * 
     * @param context
     * @return
     */
    public static int getScreenWidth(Context context)
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * <p>
     * Returns the screen height in pixels.
     * </p>
     * 
     * @param context
     * @return
     */
    public static int getScreenHeight(Context context)
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }
}
