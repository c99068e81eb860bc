/*
 * Answers every command with a JSON snapshot of the bridge SDK version, engine version, OS name
 * and release, app package and version name, and device board plus model, delivered through the
 * callback.
 */
package com.dortefen.xxzl.common.kolkie.plugin;

import android.os.Build;

import com.dortefen.xxzl.common.kolkie.CallBackFunction;
import com.dortefen.xxzl.common.kolkie.Engine;
import com.dortefen.xxzl.common.kolkie.PageInterface;
import com.dortefen.xxzl.common.utils.PackageUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class JsOsInfo extends BasePlugin {


    public JsOsInfo(Engine webEngine, PageInterface gapInterface) {
        super(webEngine, gapInterface);
    }

    @Override
    public String getName() {
        return "OS";
    }


    /**
     * Any JSONException is logged and the fields added before it are still returned.
     */
    private String getOsInfo() {
        JSONObject result = new JSONObject();
        try {
            result.put("sdkVersion", "1.0");
            result.put("engVersion", mEngine.getVersion());
            result.put("os", "android");
            result.put("osVersion", Build.VERSION.RELEASE);
            result.put("appPackage", getActivity().getPackageName());
            result.put("appVersion", PackageUtil.getVersionName(getActivity()));
            // Board and model are joined with no separator.
            result.put("phone", Build.BOARD + Build.MODEL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    @Override
    public String handleCommand(String action, JSONObject args, final CallBackFunction callbackContext) {
        // Action and args are ignored; callbackContext must be non-null, since it is called
        // directly.
        callbackContext.onCallBack(getOsInfo());
        return "";
    }
}
