/*
 * Sends the SDK's HTTP calls and turns their responses into result models. Each public method
 * picks an endpoint, gets a body string from ApiParamBuilder, posts it through HttpUtil and hands
 * the HttpResponse to a ResponseParser method. Some calls also pass the response to
 * ApiLogger.recordResponse, and some pass the parsed model to reportRequestResult, which forwards
 * its result code and message to ActionReporter. The static URL fields are read at call time, so
 * reassigning the public ones changes where every later call goes.
 */
package cn.com.chinatelecom.gateway.lib.request;

import android.content.Context;
import android.net.Network;
import android.text.TextUtils;

import cn.com.chinatelecom.gateway.lib.crypto.RequestEncoder;
import cn.com.chinatelecom.gateway.lib.login.ActionReporter;
import cn.com.chinatelecom.gateway.lib.login.ApiLogger;
import cn.com.chinatelecom.gateway.lib.model.AuthResultBean;
import cn.com.chinatelecom.gateway.lib.model.BaseResModel;
import cn.com.chinatelecom.gateway.lib.model.PreGetMobileResModel;
import cn.com.chinatelecom.gateway.lib.http.HttpResponse;
import cn.com.chinatelecom.gateway.lib.http.HttpUtil;
import cn.com.chinatelecom.gateway.lib.request.parser.ResponseParser;
import cn.com.chinatelecom.gateway.lib.ui.BPro;
import cn.com.chinatelecom.gateway.lib.util.DeviceInfo2;
import cn.com.chinatelecom.gateway.lib.util.NetworkInfo2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiClient {
    private static final String LOG_TAG = ApiClient.class.getSimpleName();
    private static String uploadLogPath = "openapi/tysuit/uploadLog.do";
    /**
     * Joined to a fixed host prefix in uploadErrorLog; the other two path fields are not read in
     * this class.
     */
    private static String uploadErrorLogPath = "openapi/tysuit/uploadErrorLog.do";
    private static String uploadResponseLogPath = "api/clientSuit/uploadResponseLog.do";
    /**
     * Public and mutable; preGetMobileEncrypted reads it on each call, so a new value applies to
     * every request made afterwards.
     */
    public static String preGetMobileUrl = "https://id6.me/openapi/networkauth/preGetMobile.do";
    /**
     * Public and mutable; read by uploadLog on each call.
     */
    public static String uploadLogUrl = "https://opendata.e.189.cn/api/oauth2/tysuit/uploadLog.do";
    private static String networkAuthUrl = "https://open.e.189.cn/api/oauth2/networkauth/networkAuth.do";
    private static String bindUserDeviceUrl = "https://open.e.189.cn/api/clientSuit/bindUserDeviceInfo.do";
    private static String autoLoginUrl = "https://open.e.189.cn/api/logbox/oauth2/58/autoLogin.do";

    /**
     * Sends a GET to the caller's URL, decodes the response with encryptKey and reports the parsed
     * result against that URL. Unlike preGetMobileEncrypted, it does not pass the response to
     * ApiLogger.recordResponse.
     */
    public static PreGetMobileResModel preGetMobile(Context context, String appId, String appSecret, String url, String encryptKey, Network network) {
        HttpResponse response = HttpUtil.doGet(url, network);
        PreGetMobileResModel model = ResponseParser.parsePreGetMobile(response, encryptKey);
        reportRequestResult(context, appId, appSecret, url, model, null);
        return model;
    }

    /**
     * Builds an encrypted body from device, network and key arguments, posts it to
     * preGetMobileUrl, records the raw response, then decodes it with the same encryptKey the body
     * was built with. The parsed model, or empty strings if it is null, is reported before it is
     * returned.
     */
    public static PreGetMobileResModel preGetMobileEncrypted(Context context, String appId, String appSecret, String encryptKey, String businessType, boolean useCellular, Network network, BPro bPro, String keyArg, int keyMode, boolean keyFlag) {
        String url = preGetMobileUrl;
        String params = ApiParamBuilder.buildPreGetMobileParams(context, appId, appSecret, NetworkInfo2.getNetworkType(context), NetworkInfo2.getOnlineType(context), businessType, encryptKey, bPro, keyArg, keyMode, keyFlag);
        // When useCellular is true, the post goes through doPostCellular, which also gets the
        // flag; otherwise the plain doPost sends it over the given network.
        HttpResponse response = useCellular ? HttpUtil.doPostCellular(context, url, null, params, useCellular, network) : HttpUtil.doPost(context, url, null, params, network);
        ApiLogger.recordResponse(context, response);
        PreGetMobileResModel model = ResponseParser.parsePreGetMobile(response, encryptKey);
        reportRequestResult(context, appId, appSecret, url, model, null);
        return model;
    }

    public static AuthResultBean requestNetworkAuth(Context context, String appId, String appSecret, String accessCode, boolean needConfirmCode, Network network) {
        String url = networkAuthUrl;
        // Key derived from the app secret; the server response is decoded with it
        String encryptKey = RequestEncoder.createEncryptKey(appSecret);
        HttpResponse response = HttpUtil.doPost(context, url, newHeaders(context), ApiParamBuilder.buildNetworkAuthParams(context, appId, appSecret, accessCode, needConfirmCode, encryptKey, NetworkInfo2.getNetworkType(context), NetworkInfo2.getOnlineType(context), DeviceInfo2.getOperatorType(context)), network);
        ApiLogger.recordResponse(context, response);
        // Decoding must use the same key the request carried in its encryptKey field, or the
        // result cannot be read. No ActionReporter report is made for this call.
        return ResponseParser.parseAuthResult(response, encryptKey);
    }

    /**
     * The caller's map is changed in place, since encodeOptionalFields writes into it, and the
     * same map then becomes the query.
     */
    public static String buildAutoLoginUrl(String appId, String appSecret, Map<String, String> map) {
        String url = autoLoginUrl;
        if (map != null) {
            encodeOptionalFields(map);
        }
        // A null map is passed through to buildAutoLoginParams as is.
        return url + "?" + ApiParamBuilder.buildAutoLoginParams(appId, appSecret, map);
    }

    /**
     * Posts to a fixed endpoint with no explicit network (null), so the route is left to HttpUtil.
     */
    public static BaseResModel bindUserDevice(Context context, String appId, String appSecret, String confirmCode) {
        String url = bindUserDeviceUrl;
        HttpResponse response = HttpUtil.doPost(context, url, newHeaders(context), ApiParamBuilder.buildBindDeviceParams(context, appId, appSecret, confirmCode), null);
        BaseResModel model = ResponseParser.parseBindResult(response);
        // The response is recorded after parsing here, the reverse of the order used in the
        // pre-get-mobile and auth calls.
        ApiLogger.recordResponse(context, response);
        reportRequestResult(context, appId, appSecret, url, model, null);
        return model;
    }

    /**
     * Returns the parsed result directly; neither ApiLogger nor ActionReporter sees this response.
     */
    public static BaseResModel uploadLog(Context context, String appId, String appSecret, String wifiSwitch, String switchTime, String buttonMsg, String uploadType, String isInvalidCode, String preFailMsg, String accessCode, String invalidAccessCode, String timeCost) {
        String url = uploadLogUrl;
        return ResponseParser.parseUploadLogResult(HttpUtil.doPost(context, url, newHeaders(context), ApiParamBuilder.buildUploadLogParams(context, appId, appSecret, wifiSwitch, switchTime, buttonMsg, uploadType, isInvalidCode, preFailMsg, accessCode, invalidAccessCode, timeCost), null));
    }

    public static BaseResModel uploadErrorLog(Context context, String appId, String appSecret, String fun, String type, String isAuthResult, String successMsg, String mobilePhone, String wifiSwitch, String switchTime, String failMsg, String preGetMobileResult, String preFailMsg, String accessCode, String businessType) {
        // The full address is built per call from the fixed host prefix and uploadErrorLogPath.
        String url = "https://open.e.189.cn/" + uploadErrorLogPath;
        HttpResponse response = HttpUtil.doPost(context, url, newHeaders(context), ApiParamBuilder.buildErrorLogParams(context, appId, appSecret, fun, type, isAuthResult, successMsg, mobilePhone, wifiSwitch, switchTime, failMsg, preGetMobileResult, preFailMsg, accessCode, businessType), null);
        return ResponseParser.parseLogResult(response);
    }

    public static BaseResModel uploadResponseLog(Context context, String appId, String appSecret, String optionAction, String responseCode, String responseDesc, JSONObject userInfo) {
        // Same host prefix as uploadErrorLog, joined with uploadResponseLogPath.
        String url = "https://open.e.189.cn/" + uploadResponseLogPath;
        HttpResponse response = HttpUtil.doPost(context, url, newHeaders(context), ApiParamBuilder.buildResponseLogParams(context, appId, appSecret, optionAction, responseCode, responseDesc, userInfo), null);
        return ResponseParser.parseLogResult(response);
    }

    /**
     * Returns a new, empty map on each call; the context argument is not read.
     */
    public static Map<String, String> newHeaders(Context context) {
        return new HashMap();
    }

    /**
     * Any exception thrown by ActionReporter is caught and printed, so a failed report never
     * changes what the calling request method returns. A model with result 0 and msg "ok" is
     * reported as "0" and "ok"; a null model is reported as two empty strings.
     */
    private static void reportRequestResult(Context context, String appId, String appSecret, String url, BaseResModel model, JSONObject extra) {
        try {
            if (model != null) {
                ActionReporter.report(context, appId, appSecret, url, Integer.toString(model.result), model.msg, null);
            } else {
                ActionReporter.report(context, appId, appSecret, url, "", "", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Sets the return URL and URL-encodes the non-empty page customization fields
    private static void encodeOptionalFields(Map<String, String> map) {
        String[] fields = {"appImg", "bgColor", "btnBgColor", "btnFontColor", "btnDisabledBgColor", "btnDisabledFontColor", "agreementText", "agreementLink"};
        if (map != null) {
            // The returnURL key is always overwritten with the fixed value, even when the caller
            // supplied one.
            map.put("returnURL", "R");
            int i = 0;
            while (true) {
                // A missing key gives null, which TextUtils.isEmpty treats as empty, so absent
                // fields are skipped and never added.
                String value = map.get(fields[i]);
                if (!TextUtils.isEmpty(value)) {
                    try {
                        // Only non-empty values are replaced; for example a bgColor of "#FFFFFF"
                        // becomes "%23FFFFFF". If UTF-8 were reported unsupported, the old value
                        // would stay.
                        map.put(fields[i], URLEncoder.encode(value, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // Walks the fields by index: with eight fields, i runs 0 to 7, and after index 7
                // next becomes 8, which is not below the length, so the method returns.
                int next = i + 1;
                if (next >= fields.length) {
                    return;
                } else {
                    i = next;
                }
            }
        }
    }

    /**
     * Posts an empty body with no headers; a null response gives "", otherwise the raw response
     * body is returned unparsed.
     */
    public static String fetchServerTime(Context context) {
        String url = "https://open.e.189.cn/openapi/special/getTimeStamp.do";
        HttpResponse response = HttpUtil.doPost(context, url, null, "", null);
        return response != null ? response.body : "";
    }
}
