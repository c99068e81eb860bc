/*
 * Reads device identifiers for the upload code: a CPU line from /proc/cpuinfo and an IMEI. getImei
 * checks READ_PHONE_STATE first. Below Lollipop it asks TelephonyManager directly; otherwise it
 * delegates to getImeiMap, which builds a map keyed "imei1"/"imei2" from a system property, from
 * reflective getImei calls or from per-slot getDeviceId. getSystemService is a generic helper that
 * NetworkUtils also uses to fetch services from the application context.
 */
package com.dortefen.wos.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DeviceInfo2 {

    /**
     * The service is cast unchecked to whatever type the caller assigns it to, so a wrong target
     * type fails only at that assignment with ClassCastException. The lookup always goes through
     * the application context, not the context passed in.
     */
    public static <T> T getSystemService(Context context, String name) {
        return (T) context.getApplicationContext().getSystemService(name);
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Reads only the first line of /proc/cpuinfo and splits it once at the first colon followed by
     * whitespace, so "name: value one" yields "value one". With no such separator, or on
     * IOException, the empty string is returned.
     */
    public static String getCpuInfoValue() {
        String cpuAbi = "";
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line = br.readLine();
            String[] pairs = line.split(":\\s+", 2);

            if (pairs.length >= 2) {
                cpuAbi = pairs[1];
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path so the file handle is released even when reading throws.
            IoUtils.closeQuietly(br);
        }
        return cpuAbi;
    }

    /**
     * Returns null when context is null or READ_PHONE_STATE is not granted to this process. From
     * Lollipop on it prefers the "imei1" entry of getImeiMap and falls back to "imei2" only when
     * the first is null or empty; a null map also gives null.
     */
    public static String getImei(Context context) {
        String imeiStr = null;
        if ((context != null)) {
            if (context.checkPermission(
                    "android.permission.READ_PHONE_STATE",
                    android.os.Process.myPid(), android.os.Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.log("[WUpload]", "no permission");
            } else {
                TelephonyManager telephony = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    imeiStr = telephony.getDeviceId();
                } else {
                    Map<String, String> imeiMap = getImeiMap(context, telephony);
                    if (imeiMap != null) {
                        imeiStr = imeiMap.get("imei1");
                        if (TextUtils.isEmpty(imeiStr)) {
                            imeiStr = imeiMap.get("imei2");
                        }
                    }
                }
            }
        }
        return imeiStr;
    }

    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.M)
    private static Map<String, String> getImeiMap(Context context,
                                                  TelephonyManager mTelephonyManager) {

        Map<String, String> imeiMap = null;
        boolean isMethodExist = false;
        // isMethodExist = true 判定为双卡手机，调用双卡手机的api
        if (mTelephonyManager != null) {
            // getDeclaredMethods lists only methods declared on the manager's runtime class
            // itself, not inherited ones. If none is named getPhoneCount, the method returns null
            // rather than an empty map.
            Method[] methods = mTelephonyManager.getClass()
                    .getDeclaredMethods();
            for (Method method : methods) {
                if (method.getName().equals("getPhoneCount")) {
                    isMethodExist = true;
                    break;
                }
            }
        }
        if (isMethodExist) {

            imeiMap = new HashMap<>();
            //尝试用双卡的api获取imei
            try {
                // SystemProperties is reached by reflection; get(key, "") returns the property's
                // value or the empty default.
                Class<?> systemPropertiesClass = Class
                        .forName("android.os.SystemProperties");
                Method getMethod = systemPropertiesClass.getMethod("get",
                        new Class[]{String.class, String.class});
                String imei_0 = (String) (getMethod.invoke(null,
                        "ril.gsm.imei", ""));

                if (!TextUtils.isEmpty(imei_0)) {
                    // A comma-separated value holds one IMEI per slot. Slot 0 goes to imei1, and
                    // slot 1, if present, to imei2; otherwise imei2 comes from getDeviceId(1).
                    String[] imeis = imei_0.split(",");
                    // split never returns null, but a value made only of commas, such as ",",
                    // splits to an empty array. That sends control to the per-slot getDeviceId
                    // branch.
                    if (imeis != null && imeis.length > 0) {
                        imeiMap.put("imei1", imeis[0]);
                        if (imeis.length > 1) {
                            imeiMap.put("imei2", imeis[1]);
                        } else {
                            imeiMap.put("imei2",
                                    mTelephonyManager.getDeviceId(1));
                        }
                    } else {
                        imeiMap.put("imei1", mTelephonyManager.getDeviceId(0));
                        imeiMap.put("imei2", mTelephonyManager.getDeviceId(1));
                    }
                } else {
                    //另一种获取
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            Class<?> telephonyClass = Class
                                    .forName("android.telephony.TelephonyManager");
                            SubscriptionManager mSubscriptionManager = (SubscriptionManager) context
                                    .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

                            // With a maximum of two or more active subscriptions both slots are
                            // queried through reflective getImei. Any failure here is caught
                            // locally, so the map can come back with imei2 set but imei1 missing,
                            // or empty.
                            int activeSubscriptionInfoCountMax = mSubscriptionManager.getActiveSubscriptionInfoCountMax();
                            Method getImeiMethod = telephonyClass
                                    .getMethod("getImei", int.class);
                            if (activeSubscriptionInfoCountMax >= 2) {
                                imeiMap.put("imei2", (String) getImeiMethod.invoke(mTelephonyManager, 1));
                            }
                            imeiMap.put("imei1", (String) getImeiMethod.invoke(mTelephonyManager, 0));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        imeiMap.put("imei1", mTelephonyManager.getDeviceId(0));
                        imeiMap.put("imei2", mTelephonyManager.getDeviceId(1));
                    }
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }
        return imeiMap;
    }
}
