/*
 * Stores and reads string values for the page in the app-private SharedPreferences file "kolkie".
 * handleCommand treats "save" as a write of the name/value pair from args, confirmed with "true".
 * Any other action reads the value stored under name and returns it through the callback, or an
 * empty string when nothing is stored.
 */
package com.dortefen.xxzl.common.kolkie.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dortefen.xxzl.common.kolkie.CallBackFunction;
import com.dortefen.xxzl.common.kolkie.Engine;
import com.dortefen.xxzl.common.kolkie.PageInterface;
import com.dortefen.xxzl.common.utils.PackageUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class JsSharePrefrence extends BasePlugin {

    private SharedPreferences mSharedPreferences;

    public JsSharePrefrence(Engine webEngine, PageInterface gapInterface) {
        super(webEngine, gapInterface);
        // The preferences file is opened once here, so the engine must already have an activity
        // when the plugin is created.
        mSharedPreferences = webEngine.getActivity().getSharedPreferences("kolkie", Context.MODE_PRIVATE);
    }

    @Override
    public String getName() {
        return "OS";
    }




    private String getOsInfo() {
        JSONObject result = new JSONObject();
        try {
            result.put("sdkVersion", "1.0");
            result.put("engVersion", mEngine.getVersion());
            result.put("os", "android");
            result.put("osVersion", Build.VERSION.RELEASE);
            result.put("appPackage", getActivity().getPackageName());
            result.put("appVersion", PackageUtil.getVersionName(getActivity()));
            result.put("phone", Build.BOARD + Build.MODEL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    @Override
    public String handleCommand(String action, JSONObject args, final CallBackFunction callbackContext) {
        // The match is exact and case-sensitive; every other action, including unknown ones, is
        // handled as a read.
        if(action.equals("save")){
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            // optString turns a missing name or value into an empty string rather than null.
            editor.putString(args.optString("name"),args.optString("value"));
            // commit writes synchronously, so "true" is sent only after the write attempt has
            // finished.
            editor.commit();
            callbackContext.onCallBack("true");
        }else{
            // A name that was never saved yields "".
            callbackContext.onCallBack(mSharedPreferences.getString(args.optString("name"), ""));
        }
        return "";
    }
}
