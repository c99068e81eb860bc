package cn.com.chinatelecom.gateway.lib.auth;

import android.content.Context;

import cn.com.chinatelecom.gateway.lib.login.ApiLogger;
import cn.com.chinatelecom.gateway.lib.login.LoginManager;
import cn.com.chinatelecom.gateway.lib.model.AuthResultModel;
import cn.com.chinatelecom.gateway.lib.ui.CTGACCustomButton;
import cn.com.chinatelecom.gateway.lib.ui.Helper;

/**
 * The SDK's facade: keeps the app's id and secret from init and hands each call to LoginManager.
 * The web login screen reports through setLoginResult to the listener of the last button login.
 */
public class CtgAuth {
    private static CtgAuth instance;
    private static LoginListener webLoginListener;

    private LoginManager loginManager = new LoginManager();
    private String appId;
    private String appSecret;

    public static synchronized CtgAuth getInstance() {
        if (instance == null) {
            instance = new CtgAuth();
        }
        return instance;
    }

    public void init(Context context, String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
        Helper.attach(context);
        ApiLogger.syncTime(context.getApplicationContext());
    }

    public void getGetMobileStatus(Context context, StatusListener listener) {
        loginManager.quickAuth(context, appId, appSecret, listener);
    }

    public void getMobileVerifyCode(Context context, PreCodeListener listener) {
        loginManager.preGetPhone(context, appId, appSecret, listener);
    }

    public void loginWithBtn(Context context, CTGACCustomButton button, LoginListener listener) {
        webLoginListener = listener;
        loginManager.bindLoginButton(context, appId, appSecret, button, listener);
    }

    /**
     * From the web login screen: a switch to another login, or the login's result.
     */
    public static void setLoginResult(AuthResultModel result, boolean switchToOtherLogin) {
        LoginListener listener = webLoginListener;
        if (listener == null) {
            return;
        }
        if (switchToOtherLogin) {
            listener.onFail(-7003, "switch to other login");
        } else if (result != null && result.result == 0) {
            listener.onSuccess(result.result, result.accessToken, result.msg);
        } else if (result != null) {
            listener.onFail(result.result, result.msg);
        }
    }
}
