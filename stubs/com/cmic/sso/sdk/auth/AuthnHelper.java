/*
 * Stands in for China Mobile's SSO SDK (a sign-in service), plainly: it answers from what it is
 * given. A token call with an app id and key and a SIM number (the line) answers resultCode
 * 103000 with a token that carries the line, "yd" and the number in Base64, which the stand-in
 * verification server reads back; without them it answers the SDK's failure codes.
 */
package com.cmic.sso.sdk.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthnHelper {
    private static final String TAG = "AuthnHelper";
    private static AuthnHelper instance;
    private final Context context;
    private boolean debug;

    private AuthnHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AuthnHelper(context);
        }
        return instance;
    }

    public void setDebugMode(boolean debug) {
        this.debug = debug;
    }

    public void umcLoginPre(String appId, String appKey, TokenListener listener) {
        listener.onGetTokenComplete(answer(appId, appKey, null));
    }

    /** authType "3" is an SMS login, so its token comes with authType "7". */
    public void getTokenExp(String appId, String appKey, String authType, TokenListener listener) {
        listener.onGetTokenComplete(answer(appId, appKey, "3".equals(authType) ? "7" : "1"));
    }

    public void getTokenImp(String appId, String appKey, TokenListener listener) {
        listener.onGetTokenComplete(answer(appId, appKey, "1"));
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private JSONObject answer(String appId, String appKey, String authType) {
        JSONObject json = new JSONObject();
        try {
            String line = null;
            try {
                line = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            } catch (SecurityException e) {
                Log.d(TAG, "no phone state permission");
            }
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
                json.put("resultCode", 102203).put("resultDesc", "appid or appkey empty");
            } else if (TextUtils.isEmpty(line)) {
                json.put("resultCode", 200010).put("resultDesc", "no SIM number");
            } else {
                json.put("resultCode", 103000).put("resultDesc", "success");
                if (authType != null) {
                    json.put("authType", authType).put("token",
                            "yd" + Base64.encodeToString(line.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, String.valueOf(e));
        }
        if (debug) {
            Log.d(TAG, json.toString());
        }
        return json;
    }
}
