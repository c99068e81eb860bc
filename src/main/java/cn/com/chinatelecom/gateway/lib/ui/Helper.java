package cn.com.chinatelecom.gateway.lib.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

import cn.com.chinatelecom.gateway.lib.util.DeviceUtil;

import org.json.JSONObject;

/**
 * The pre-login's key part and the button check. dneyek packs the request key with the trace,
 * scene and button facts, and the line's number, which the cellular network would tell the
 * gateway; vnebpro lets a login go on only from a visible button with a text.
 */
public class Helper {
    private static Context context;

    /**
     * Keeps the context that dneyek reads the line from.
     */
    public static void attach(Context appContext) {
        context = appContext.getApplicationContext();
        DeviceUtil.getGuid(context);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String dneyek(String key, BPro bPro, String traceId, int scene, boolean withButton) throws Exception {
        JSONObject json = new JSONObject();
        json.put("key", key);
        json.put("traceId", traceId);
        json.put("scene", scene);
        if (withButton && bPro != null) {
            json.put("button", bPro.width + "x" + bPro.height + (bPro.isVisible ? ",visible" : ""));
        }
        String line = "";
        try {
            line = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        } catch (Exception e) {
            e.printStackTrace();
        }
        json.put("line", line == null ? "" : line);
        return json.toString();
    }

    public static String vnebpro(String hash, BPro bPro, String appId, int scene, boolean isLogin) {
        return bPro != null && bPro.isVisible && bPro.btnLength > 0 ? "1" : "0";
    }
}
