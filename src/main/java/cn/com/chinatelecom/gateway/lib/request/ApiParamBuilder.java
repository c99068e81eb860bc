/*
 * Builds the request bodies for the calls in ApiClient. Each method fills a map of string fields
 * from its arguments, device and network details and a timestamp, then gives it, with the same
 * fixed service code, "json" format and "v1.46" version, to RequestEncoder. The pre-get-mobile and
 * network-auth bodies go through buildAuthParams; the rest use buildParams. The pre-get-mobile
 * body nests its fields, encrypted, inside an outer map of two entries. Timestamps come from
 * ApiLogger.getTimeStamp(context), except the error and response log bodies, which use
 * System.currentTimeMillis().
 */
package cn.com.chinatelecom.gateway.lib.request;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.com.chinatelecom.gateway.lib.crypto.RequestCrypto;
import cn.com.chinatelecom.gateway.lib.crypto.RequestEncoder;
import cn.com.chinatelecom.gateway.lib.login.ApiLogger;
import cn.com.chinatelecom.gateway.lib.ui.BPro;
import cn.com.chinatelecom.gateway.lib.ui.Helper;
import cn.com.chinatelecom.gateway.lib.util.DeviceInfo2;
import cn.com.chinatelecom.gateway.lib.util.NetworkInfo2;
import cn.com.chinatelecom.gateway.lib.util.PreferenceStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiParamBuilder {
    /**
     * Fields come from the confirm code, the app id and DeviceInfo2 and Build values; terminalInfo
     * and mobileModel both carry Build.MODEL.
     */
    public static String buildBindDeviceParams(Context context, String appId, String appSecret, String confirmCode) {
        HashMap map = new HashMap();
        map.put("confirmCode", confirmCode);
        map.put("deviceId", DeviceInfo2.getDeviceId(context));
        map.put("userAgent", DeviceInfo2.getUserAgent(context));
        map.put("deviceType", "mobile");
        map.put("deviceSrc", Integer.toString(4));
        map.put("thirdAppId", appId);
        map.put("imei", DeviceInfo2.getImei(context));
        map.put("imsi", DeviceInfo2.getImsi(context));
        map.put("terminalInfo", Build.MODEL);
        map.put("timeStamp", Long.toString(ApiLogger.getTimeStamp(context)));
        map.put("osInfo", "Android:" + Build.VERSION.RELEASE);
        map.put("mobileBrand", Build.BRAND);
        map.put("mobileModel", Build.MODEL);
        return RequestEncoder.buildParams("30023", "json", "v1.46", appId, appSecret, map);
    }

    public static String buildPreGetMobileParams(Context context, String appId, String appSecret, String networkType, String onlineType, String businessType, String encryptKey, BPro bPro, String keyArg, int keyMode, boolean keyFlag) {
        HashMap map = new HashMap();
        map.put("model", Build.MODEL);
        // These defaults stay "" if key derivation or encryption throws; the exception is printed
        // and the request is still built.
        String paramStr = "";
        map.put("system", "A:" + Build.VERSION.RELEASE);
        map.put("version", "SDK-v2.0");
        map.put("networkType", networkType);
        map.put("onlineType", onlineType);
        map.put("timeStamp", "" + ApiLogger.getTimeStamp(context));
        map.put("bussinessType", businessType);
        String paramKey = "";
        try {
            // Runs before the encryption, so if Helper.dneyek throws, paramStr is never computed
            // and both outer fields go out empty.
            paramKey = Helper.dneyek(encryptKey, bPro, keyArg, keyMode, keyFlag);
            // The request fields are sent encrypted with the given key
            paramStr = RequestCrypto.encrypt(RequestEncoder.mapToString(map), encryptKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the derived key and the ciphertext are sent; model, system, networkType and the
        // other inner fields are present only inside paramStr.
        HashMap outerMap = new HashMap();
        outerMap.put("paramKey", paramKey);
        outerMap.put("paramStr", paramStr);
        return RequestEncoder.buildAuthParams("30023", "json", "v1.46", appId, appSecret, outerMap);
    }

    public static String buildUploadLogParams(Context context, String appId, String appSecret, String wifiSwitch, String switchTime, String buttonMsg, String uploadType, String isInvalidCode, String preFailMsg, String accessCode, String invalidAccessCode, String timeCost) {
        HashMap map = new HashMap();
        map.put("imei", DeviceInfo2.getImei(context));
        map.put("wifiSwitch", wifiSwitch);
        map.put("switchTime", switchTime);
        map.put("buttonMsg", buttonMsg);
        map.put("uploadType", uploadType);
        map.put("deviceId", DeviceInfo2.getDeviceId(context));
        map.put("networkType", NetworkInfo2.getNetworkType(context));
        map.put("onlineType", NetworkInfo2.getOnlineType(context));
        map.put("operatorType", DeviceInfo2.getOperatorType(context));
        map.put("isInvalidCode", isInvalidCode);
        map.put("preFailMsg", preFailMsg);
        map.put("accessCode", accessCode);
        map.put("invalidAccessCode", invalidAccessCode);
        map.put("timeCost", timeCost);
        map.put("osInfo", "Android:" + Build.VERSION.RELEASE);
        // Brand and model are joined with a colon, so brand "B" and model "M" are sent as "B:M".
        map.put("mobileModel", Build.BRAND + ":" + Build.MODEL);
        map.put("versionSdk", "SDK-v2.0");
        map.put("timeStamp", Long.toString(ApiLogger.getTimeStamp(context)));
        return RequestEncoder.buildParams("30023", "json", "v1.46", appId, appSecret, map);
    }

    public static String buildErrorLogParams(Context context, String appId, String appSecret, String fun, String type, String isAuthResult, String successMsg, String mobilePhone, String wifiSwitch, String switchTime, String failMsg, String preGetMobileResult, String preFailMsg, String accessCode, String businessType) {
        Map<String, String> map = new HashMap<>();
        map.put("fun", fun);
        map.put("imsi", DeviceInfo2.getImsi(context));
        map.put("wifiSwitch", wifiSwitch);
        map.put("switchTime", switchTime);
        map.put("type", type);
        map.put("deviceId", DeviceInfo2.getDeviceId(context));
        map.put("networkType", NetworkInfo2.getNetworkType(context));
        map.put("onlineType", NetworkInfo2.getOnlineType(context));
        map.put("isAuthResult", isAuthResult);
        map.put("successMsg", successMsg);
        map.put("failMsg", failMsg);
        map.put("mobilePhone", mobilePhone);
        map.put("operatorType", DeviceInfo2.getOperatorType(context));
        map.put("osInfo", "Android:" + Build.VERSION.RELEASE);
        map.put("imei", DeviceInfo2.getImei(context));
        map.put("mobileBrand", Build.BRAND);
        map.put("terminalInfo", Build.MODEL);
        map.put("mobileModel", Build.MODEL);
        map.put("preGetMobileResult", preGetMobileResult);
        map.put("preFailMsg", preFailMsg);
        map.put("accessCode", accessCode);
        map.put("clientType", "1");
        map.put("versionSdk", "v2.0");
        // Uses the device clock directly instead of ApiLogger.getTimeStamp as the other bodies do.
        map.put("timeStamp", Long.toString(System.currentTimeMillis()));
        map.put("bussinessType", businessType);
        return RequestEncoder.buildParams("30023", "json", "v1.46", appId, appSecret, map);
    }

    public static String buildResponseLogParams(Context context, String appId, String appSecret, String optionAction, String responseCode, String responseDesc, JSONObject userInfo) {
        HashMap map = new HashMap();
        // Exactly one item is put into the array, so itemSize is always "1".
        JSONArray items = new JSONArray();
        JSONObject item = new JSONObject();
        try {
            // With a null userInfo these user fields are left out; otherwise optString fills
            // missing keys with "". Several keys are renamed, e.g. userName is sent as username
            // and mobileName as bindedMobile.
            if (userInfo != null) {
                item.put("userId", userInfo.optString("userId"));
                item.put("username", userInfo.optString("userName"));
                item.put("openId", userInfo.optString("openId"));
                item.put("bindedMobile", userInfo.optString("mobileName"));
                item.put("bindedEmail", userInfo.optString("emailName"));
            }
            String ooid = PreferenceStore.getString(context, "key_ooid", "");
            // The stored open id replaces the one above, encrypted with the app secret
            item.put("openId", !TextUtils.isEmpty(ooid) ? RequestEncoder.encrypt(ooid, appSecret) : "");
            item.put("longitude", "");
            item.put("latitude", "");
            item.put("city", "");
            // suiteType and the item timeStamp are JSON numbers, while the outer map carries only
            // strings.
            item.put("suiteType", 2);
            item.put("imei", DeviceInfo2.getImei(context));
            item.put("imsi", DeviceInfo2.getImsi(context));
            item.put("phoneModels", Build.MODEL);
            item.put("sysVersion", DeviceInfo2.getSystemVersion());
            item.put("currentVersion", "SDK_CTv2.0");
            item.put("channelId", "");
            item.put("thirdId", appId);
            item.put("appName", DeviceInfo2.getAppName(context));
            item.put("appVersion", DeviceInfo2.getAppVersion(context));
            item.put("networkType", DeviceInfo2.getNetworkType(context));
            item.put("ipAddress", DeviceInfo2.getIpAddress());
            item.put("responseCode", responseCode);
            item.put("responseDesc", responseDesc);
            item.put("deviceBrand", Build.BRAND);
            item.put("apps", "");
            // Read separately from the outer timeStamp further down, so the two values can differ
            // by a few milliseconds.
            item.put("timeStamp", System.currentTimeMillis());
            items.put(item);
            map.put("optionAction", optionAction);
            map.put("itemSize", Integer.toString(items.length()));
            map.put("items", items.toString());
            map.put("isCompress", Boolean.toString(false));
            map.put("timeStamp", Long.toString(System.currentTimeMillis()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return RequestEncoder.buildParams("30023", "json", "v1.46", appId, appSecret, map);
    }

    public static String buildNetworkAuthParams(Context context, String appId, String appSecret, String accessCode, boolean needConfirmCode, String encryptKey, String networkType, String onlineType, String operatorType) {
        Map<String, String> map = new HashMap<>();
        map.put("timeStamp", Long.toString(ApiLogger.getTimeStamp(context)));
        map.put("accessCode", accessCode);
        // Sent as the text "true" or "false".
        map.put("needConfirmCode", Boolean.toString(needConfirmCode));
        // The key that ApiClient.requestNetworkAuth also passes to parseAuthResult to decode the
        // reply.
        map.put("encryptKey", encryptKey);
        map.put("sdkVersion", "SDK-v2.0");
        map.put("networkType", networkType);
        map.put("onlineType", onlineType);
        map.put("operatorType", operatorType);
        map.put("deviceType", "mobile");
        map.put("os", "Android:" + Build.VERSION.RELEASE);
        return RequestEncoder.buildAuthParams("30023", "json", "v1.46", appId, appSecret, map);
    }

    public static String buildAutoLoginParams(String appId, String appSecret, Map<String, String> map) {
        // The map, which may be null or may already have been URL-encoded by
        // ApiClient.encodeOptionalFields, is passed through unchanged to the same encoder the
        // other plain bodies use.
        return RequestEncoder.buildParams("30023", "json", "v1.46", appId, appSecret, map);
    }
}
