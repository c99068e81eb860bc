/*
 * Holds app id and key pairs for the types "ty" and "yd". They are read from a config string
 * ("cookie") that is AES-decrypted with a key derived from a token. requestConfig reuses the
 * cookie and token cached in SessionStore when the cookie is present, less than a day old and
 * parses cleanly; otherwise it calls RequestDispatcher.reportEvent. saveConfig caches a new pair
 * only if it parses, and only after requestConfig has stored a context. Static helpers produce a
 * lowercase MD5 hex digest of the app's first signing certificate.
 */
package com.dortefen.xxzl.ianus.safety;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.dortefen.xxzl.ianus.Ianus;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignatureConfig {

    private String tyAppId;
    private String ydAppId;
    private String ydAppKey;
    private String tyAppKey;
    private static SignatureConfig instance = new SignatureConfig();
    private Context context;

    public static SignatureConfig getInstance() {
        return instance;
    }

    //获取Signature
    public static String getAppSignature(Context context) {
        // Returns an empty string for a null context or when the package lookup fails.
        if (context == null) {
            return "";
        }
        PackageInfo packageInfo = null;
        String signMD5 = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signature = packageInfo.signatures[0];
            byte[] signatureBytes = signature.toByteArray();
            signMD5 = md5Hex(signatureBytes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return signMD5;
    }

    public static String md5Hex(byte[] input) {
        String re_md5 = "";
        try {
            // Any digest failure is caught and leaves the result as an empty string.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(input);
            byte[] result = digest.digest();
            re_md5 = toHexString(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return re_md5;
    }

    public static String toHexString(byte[] b) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < b.length; ++i) {
            // Masking gives 0–255, and values below 16 get a leading zero, so 0x0A becomes "0a".
            // The output is lowercase, unlike AesUtils.toHex.
            int digit = b[i] & 0xFF;
            if (digit < 16) {
                buffer.append("0");
            }
            buffer.append(Integer.toHexString(digit));
        }
        return buffer.toString();
    }

    /**
     * 加密
     */
    public String encode(String strEncrypt) {

        // Delegates to Ianus; parseConfig uses the result as the source of the AES key.
        return Ianus.getInstance().encode(strEncrypt);
    }


    // 请求配置接口
    public void requestConfig(Context context, String appName) {
        // Stored so that saveConfig can later reach SessionStore.
        this.context = context;
        String token = SessionStore.getInstance(context).getToken();//从缓存中读取token
        String cookie = SessionStore.getInstance(context).getCookie();
        long lastCheckTime = SessionStore.getInstance(context).getLastConfigTime();//上次配置的时间
        // 24*60*60*1000 is 86,400,000 ms, or one day. An empty cookie or an older config triggers
        // reportEvent instead of parsing.
        if (TextUtils.isEmpty(cookie) || System.currentTimeMillis() - lastCheckTime > 24 * 60 * 60 * 1000) {
            RequestDispatcher.getInstance(context).reportEvent(appName);

        } else {
            boolean parseConfig = parseConfig(token, cookie);
            // A cached config that fails to parse is also handed to reportEvent.
            if (!parseConfig)
                RequestDispatcher.getInstance(context).reportEvent(appName);
        }
    }

    public void saveConfig(String token, String cookie) {

        // Parsing first means only a config that decrypts and holds a non-empty sdkConfig array
        // gets cached.
        boolean parseConfig = parseConfig(token, cookie);

        if (parseConfig) {

            // Nothing is cached if requestConfig has not run, because context is still null then.
            if (context != null) {

                SessionStore.getInstance(context).saveCookie(cookie);
                SessionStore.getInstance(context).saveLastConfigTime(System.currentTimeMillis());
                SessionStore.getInstance(context).saveToken(token);
            }
        }
    }

    public String getYdAppId() {
        return ydAppId;
    }

    // 解析配置信息
    synchronized public boolean parseConfig(String token, String cookie) {

        boolean parsed = false;
        String key = encode(token);
        // For a 32-character encoded token, extractMiddleKey takes characters 8 to 23. decrypt's
        // extractKey then leaves that 16-character key unchanged.
        String decrypt = AesUtils.decrypt(AesUtils.extractMiddleKey(key), cookie);
        JSONObject jsonObject;
        try {
            // A null decrypt result or text that is not a JSON object throws here, and the catch
            // below turns that into false.
            jsonObject = new JSONObject(decrypt);
            JSONArray sdkConfigArray = jsonObject.optJSONArray("sdkConfig");
            if (sdkConfigArray == null || sdkConfigArray.length() == 0) {
                parsed = false;
            } else {
                // Only "ty" and "yd" entries are used, and later entries of the same type
                // overwrite earlier ones.
                for (int i = 0; i < sdkConfigArray.length(); i++) {
                    JSONObject sdkConfig = sdkConfigArray.optJSONObject(i);
                    String type = sdkConfig.optString("type");
                    String appId = sdkConfig.optString("appId");
                    String appKey = sdkConfig.optString("appKey");
                    if ("ty".equals(type)) {
                        tyAppId = appId;
                        tyAppKey = appKey;
                    } else if ("yd".equals(type)) {
                        ydAppId = appId;
                        ydAppKey = appKey;
                    }
                }
                // The result is true for any non-empty array, even if no entry had a known type.
                parsed = true;
            }
        } catch (Throwable e) {
        }
        return parsed;
    }

    public String getTyAppId() {
        return tyAppId;
    }

    public String getYdAppKey() {
        return ydAppKey;
    }

    public String getTyAppKey() {
        return tyAppKey;
    }
}
