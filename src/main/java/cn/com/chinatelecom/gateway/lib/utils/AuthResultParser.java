package cn.com.chinatelecom.gateway.lib.utils;

import cn.com.chinatelecom.gateway.lib.model.AuthResultBean;
import cn.com.chinatelecom.gateway.lib.model.AuthResultModel;
import cn.com.chinatelecom.gateway.lib.tool.AesUtil;

import org.json.JSONObject;

/**
 * The web login's result: hex cipher text of a JSON {result, msg, accessToken}, keyed by the app
 * secret.
 */
public class AuthResultParser {

    public static JSONObject decryptResult(String result, String appSecret) {
        try {
            return new JSONObject(AesUtil.decrypt(appSecret, result));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static AuthResultBean parseResultBean(JSONObject object) {
        AuthResultBean bean = new AuthResultBean();
        bean.result = object.optInt("result", -1);
        bean.msg = object.optString("msg");
        bean.accessToken = object.optString("accessToken");
        return bean;
    }

    /**
     * A missing bean is a failed pre-login (-8102).
     */
    public static AuthResultModel toResultModel(AuthResultBean bean) {
        AuthResultModel model = new AuthResultModel();
        model.result = bean == null ? -8102 : bean.result;
        model.msg = bean == null ? "预取号失败" : bean.msg;
        model.accessToken = bean == null ? null : bean.accessToken;
        return model;
    }
}
