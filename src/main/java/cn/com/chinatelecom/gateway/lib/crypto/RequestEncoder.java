package cn.com.chinatelecom.gateway.lib.crypto;

import cn.com.chinatelecom.gateway.lib.tool.AesUtil;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the gateway's form bodies: appId, clientType (the api id), format, version, timeStamp,
 * paras and sign, an HMAC-SHA1 with the app secret over appId, clientType, format, paras,
 * timeStamp and version. buildParams sends paras as a plain query string, buildAuthParams
 * encrypted with the app secret.
 */
public class RequestEncoder {

    public static String createEncryptKey(String appSecret) {
        return RequestCrypto.hash(appSecret + System.nanoTime()).substring(0, 16);
    }

    public static String buildParams(String apiId, String format, String version, String appId, String appSecret, Map map) {
        return build(apiId, format, version, appId, appSecret, mapToString(map));
    }

    public static String buildAuthParams(String apiId, String format, String version, String appId, String appSecret, Map map) {
        return build(apiId, format, version, appId, appSecret, encrypt(mapToString(map), appSecret));
    }

    /**
     * key=value pairs in key order, values URL-encoded; null values are left out.
     */
    public static String mapToString(Map map) {
        StringBuilder sb = new StringBuilder();
        if (map != null) {
            for (Object entry : new TreeMap<Object, Object>(map).entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                if (e.getValue() != null) {
                    sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(encode(String.valueOf(e.getValue())));
                }
            }
        }
        return sb.toString();
    }

    public static String encrypt(String text, String key) {
        try {
            return AesUtil.encrypt(key, text);
        } catch (Exception e) {
            return "";
        }
    }

    private static String build(String apiId, String format, String version, String appId, String appSecret, String paras) {
        String timeStamp = Long.toString(System.currentTimeMillis());
        Map<String, String> form = new LinkedHashMap<>();
        form.put("appId", appId);
        form.put("clientType", apiId);
        form.put("format", format);
        form.put("version", version);
        form.put("timeStamp", timeStamp);
        form.put("paras", paras);
        form.put("sign", sign(appId + apiId + format + paras + timeStamp + version, appSecret));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(encode(e.getValue()));
        }
        return sb.toString();
    }

    private static String sign(String text, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(String.valueOf(secret).getBytes("UTF-8"), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
