package com.dortefen.wos.api;

import android.content.Context;
import android.os.Build;

import com.dortefen.wos.util.DeviceInfo2;
import com.dortefen.wos.util.NetworkUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * WOS上送的全局配置
 */
public class UploadConfig {

    /**
     * WOS_BUCKET_ID from the manifest (see WUploadManager.init).
     */
    public static String appId;

    /**
     * WOS_APP_ID from the manifest.
     */
    public static String channel;

    public static String bucket;

    public static String baseUrl;

    /**
     * The form field that carries the device fingerprint on each upload call.
     */
    public static String deviceInfoFileName = "deviceinfo";

    public static Context appContext;

    /**
     * Bytes per part; WUploadManager.init sets it from UploadUtils.getSliceSize().
     */
    public static int maxChunkSize = 4194304;

    public static boolean debugEnabled = false;

    private static String sDeviceFingerprint;

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setDebugEnabled(boolean enable) {
        debugEnabled = enable;
    }

    public static void setProductionEnvironment(boolean productionEnvironment) {
        baseUrl = productionEnvironment ? "https://upload.example/" : "http://upload-test.example/";
    }

    /**
     * The device's IMEI, MAC, IP, CPU and model as JSON, worked out once.
     */
    public static synchronized String generateDeviceFingerprint() {
        if (sDeviceFingerprint == null) {
            Map<String, String> info = new HashMap<String, String>();
            info.put("imei", DeviceInfo2.getImei(appContext));
            info.put("mac", NetworkUtils.getMacAddress(appContext));
            info.put("ip", NetworkUtils.getLocalIpAddress());
            info.put("cpu", DeviceInfo2.getCpuInfoValue());
            info.put("model", Build.MODEL);
            sDeviceFingerprint = new JSONObject(info).toString();
        }
        return sDeviceFingerprint;
    }
}
