package cn.com.chinatelecom.gateway.lib.request.parser;

import android.text.TextUtils;

import cn.com.chinatelecom.gateway.lib.http.HttpResponse;
import cn.com.chinatelecom.gateway.lib.model.AuthResultBean;
import cn.com.chinatelecom.gateway.lib.model.BaseResModel;
import cn.com.chinatelecom.gateway.lib.model.PreGetMobileResModel;
import cn.com.chinatelecom.gateway.lib.tool.AesUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the gateway's JSON answers {result, msg, data}; where data is a string it is cipher text
 * under the request's key. A missing or unreadable body gives null.
 */
public class ResponseParser {

    public static PreGetMobileResModel parsePreGetMobile(HttpResponse response, String key) {
        JSONObject json = body(response);
        if (json == null) {
            return null;
        }
        PreGetMobileResModel model = new PreGetMobileResModel();
        model.result = json.optInt("result", -1);
        model.msg = json.optString("msg");
        JSONArray urls = json.optJSONArray("urls");
        if (urls != null) {
            model.urls = new ArrayList<>();
            for (int i = 0; i < urls.length(); i++) {
                model.urls.add(urls.optString(i));
            }
        }
        JSONObject data = data(json, key);
        if (data != null) {
            model.accessCode = data.optString("accessCode");
            model.operatorType = data.optString("operatorType");
            model.expiredTime = data.optLong("expiredTime");
            model.desenPhone = data.optString("number");
        }
        return model;
    }

    public static AuthResultBean parseAuthResult(HttpResponse response, String key) {
        JSONObject json = body(response);
        if (json == null) {
            return null;
        }
        AuthResultBean bean = new AuthResultBean();
        bean.result = json.optInt("result", -1);
        bean.msg = json.optString("msg");
        JSONObject data = data(json, key);
        if (data != null) {
            bean.accessToken = data.optString("accessToken");
            bean.confirmCode = data.optString("confirmCode");
        }
        return bean;
    }

    public static BaseResModel parseBindResult(HttpResponse response) {
        return parseLogResult(response);
    }

    public static BaseResModel parseUploadLogResult(HttpResponse response) {
        return parseLogResult(response);
    }

    public static BaseResModel parseLogResult(HttpResponse response) {
        JSONObject json = body(response);
        if (json == null) {
            return null;
        }
        BaseResModel model = new BaseResModel();
        model.result = json.optInt("result", -1);
        model.msg = json.optString("msg");
        return model;
    }

    private static JSONObject body(HttpResponse response) {
        try {
            return response == null || TextUtils.isEmpty(response.body) ? null : new JSONObject(response.body);
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject data(JSONObject json, String key) {
        try {
            String data = json.optString("data");
            return TextUtils.isEmpty(data) ? null : new JSONObject(AesUtil.decrypt(key, data));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
