package com.dortefen.xxzl.deviceid;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dortefen.xxzl.deviceid.utils.AppContextHolder;
import com.dortefen.xxzl.deviceid.utils.DeviceInfo2;
import com.dortefen.xxzl.deviceid.utils.IdStorage;
import com.dortefen.xxzl.deviceid.utils.NetworkHelper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Device id: reports this device's probes to the device-id server and keeps the id it answers.
 */
public class DeviceIdSDK {
    private static final String TAG = "DeviceIdSDK";
    private static final String REPORT_URL = "https://deviceid.example/device/report";

    public static void init(Context context, final String appId, final String userId) {
        AppContextHolder.setContext(context);
        NetworkHelper.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                report(appId, userId);
            }
        });
    }

    static JSONObject collect(Context context) throws Exception {
        DeviceInfo2.CpuInfo cpu = DeviceInfo2.getCpuInfo();
        return new JSONObject()
                .put("uuid", DeviceInfo2.getOrCreateUuid(context))
                .put("androidId", DeviceInfo2.getAndroidId(context))
                .put("imei", DeviceInfo2.getDeviceId(context))
                .put("imsi", DeviceInfo2.getSubscriberId(context))
                .put("model", Build.MODEL)
                .put("brand", Build.BRAND)
                .put("osVersion", Build.VERSION.RELEASE)
                .put("screen", DeviceInfo2.getScreenWidth(context) + "*" + DeviceInfo2.getScreenHeight(context))
                .put("wlanMac", DeviceInfo2.getWlanMac(context))
                .put("bluetoothMac", DeviceInfo2.getBluetoothMac())
                .put("ssid", DeviceInfo2.getWifiSsid())
                .put("network", NetworkHelper.getNetworkTypeName())
                .put("cpuHardware", cpu.hardware)
                .put("totalMemory", DeviceInfo2.getTotalMemory(context))
                .put("totalStorage", DeviceInfo2.getTotalStorage(context.getFilesDir().getPath()))
                .put("availableStorage", DeviceInfo2.getAvailableStorage(context.getFilesDir().getPath()))
                .put("bootTime", DeviceInfo2.getBootTime())
                .put("operator", DeviceInfo2.getSimOperatorName(context))
                .put("rooted", DeviceInfo2.isRooted())
                .put("sensors", DeviceInfo2.getSensorTypes());
    }

    private static void report(String appId, String userId) {
        Context context = AppContextHolder.getContext();
        if (!NetworkHelper.isNetworkAvailable()) {
            Log.d(TAG, "network not available");
            return;
        }
        try {
            JSONObject body = new JSONObject().put("appId", appId).put("userId", userId)
                    .put("device", collect(context));
            HttpURLConnection connection = (HttpURLConnection) NetworkHelper.openConnection(new URL(REPORT_URL));
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            InputStream in = null;
            try {
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                byte[] buffer = new byte[512];
                for (int len; in != null && (len = in.read(buffer)) != -1; ) {
                    data.write(buffer, 0, len);
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                connection.disconnect();
            }
            JSONObject result = new JSONObject(data.toString("UTF-8"));
            if (result.optInt("code", -1) == 0) {
                IdStorage.saveDeviceId(context, result.getString("deviceId"));
            } else {
                Log.d(TAG, "report refused: " + result.optString("msg"));
            }
        } catch (Exception e) {
            Log.d(TAG, "report failed: " + e);
        }
    }
}
