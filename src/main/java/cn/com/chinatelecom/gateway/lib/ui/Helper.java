package cn.com.chinatelecom.gateway.lib.ui;

import android.content.Context;

import cn.com.chinatelecom.gateway.lib.util.DeviceUtil;

import org.json.JSONObject;

/**
 * The pre-login's key part and the button check. dneyek packs the request key with the trace,
 * scene and button facts that its caller hands it; vnebpro lets a login go on only from a visible
 * button with a text.
 */
public class Helper {
    /**
     * Gives DeviceUtil the context that it keeps the guid and secret in.
     */
    public static void attach(Context appContext) {
        DeviceUtil.getGuid(appContext);
    }

    public static String dneyek(String key, BPro bPro, String traceId, int scene, boolean withButton) throws Exception {
        JSONObject json = new JSONObject();
        json.put("key", key);
        json.put("traceId", traceId);
        json.put("scene", scene);
        if (withButton && bPro != null) {
            json.put("button", bPro.width + "x" + bPro.height + (bPro.isVisible ? ",visible" : ""));
        }
        return json.toString();
    }

    public static String vnebpro(String hash, BPro bPro, String appId, int scene, boolean isLogin) {
        return bPro != null && bPro.isVisible && bPro.btnLength > 0 ? "1" : "0";
    }
}
