/*
 * Runs carrier-based phone verification through two SDKs, CtgAuth and AuthnHelper, and reports the
 * results to one AuthCallback. startLogin and fetchVerifyCode store that callback, then choose an
 * SDK path from the CarrierUtils carrier type and the SessionStore check mode. SDK listener
 * methods never call the callback directly. Each one packs its result into a Message, with a what
 * code, an arg1 tag and a Bundle, and posts it to handler, which unpacks it and calls the matching
 * callback method. The instance is a process-wide singleton, and callback is read only when a
 * message is handled, so a newer call changes where pending results go.
 */
package com.dortefen.xxzl.ianus.safety;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.com.chinatelecom.gateway.lib.auth.CtgAuth;
import cn.com.chinatelecom.gateway.lib.auth.LoginListener;
import cn.com.chinatelecom.gateway.lib.auth.PreCodeListener;
import cn.com.chinatelecom.gateway.lib.auth.StatusListener;
import cn.com.chinatelecom.gateway.lib.ui.CTGACCustomButton;

import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.auth.TokenListener;
import com.dortefen.xxzl.ianus.ui.PermissionActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {
    /**
     * Created lazily by getInstance and kept for the life of the process; its context is replaced
     * on every getInstance call.
     */
    private static LoginManager instance;

    private CtgAuth ctgAuth;
    private AuthnHelper authnHelper;
    /**
     * Must be set by startLogin or fetchVerifyCode before any SDK result reaches handler, which
     * calls it without a null check.
     */
    private AuthCallback callback;

    private static final String LOG_TAG = LoginManager.class.getSimpleName();
    /**
     * These what codes come in pairs: 100/101 for the AuthnHelper token result, 102/103 for the
     * CtgAuth pre-code result, and 104/105 for the CtgAuth status result.
     */
    public static int MSG_TOKEN_SUCCESS = 100;
    public static int MSG_TOKEN_FAIL = 101;
    public static int MSG_PRE_CODE_SUCCESS = 102;
    public static int MSG_PRE_CODE_FAIL = 103;

    public static int MSG_STATUS_SUCCESS = 104;
    public static int MSG_STATUS_FAIL= 105;
    private Context context;

    private LoginManager(Context context) {
        this.context = context;
        String tyAppId = SignatureConfig.getInstance().getTyAppId();
        String tyAppKey = SignatureConfig.getInstance().getTyAppKey();


        ctgAuth = CtgAuth.getInstance();
        // init runs only when both credentials are non-empty; otherwise later CtgAuth calls use
        // the instance exactly as getInstance returned it.
        if (!TextUtils.isEmpty(tyAppId) && !TextUtils.isEmpty(tyAppKey)) {
            ctgAuth.init(context, tyAppId, tyAppKey);
        }

        // AuthnHelper is given the application context, not the context passed in.
        authnHelper = AuthnHelper.getInstance(context.getApplicationContext());
        authnHelper.setDebugMode(true);
    }

    public static LoginManager getInstance(Context context) {
        // A null context is rejected before the singleton is touched, because both construction
        // and the context refresh below need it.
        if (context == null) {
            throw new IllegalArgumentException("传入的Context参数不应该为null.");
        }

        if (instance == null) {
            instance = new LoginManager(context);
        }
        // The stored context is replaced even when the instance already exists, so later
        // permission prompts and SessionStore lookups use the most recent caller's context.
        instance.context = context;
        return instance;
    }

    private void loginCtcc() {
        // With a SIM available this passes type 2, which becomes auth type "32"; without one it
        // passes type 1, which becomes "3".
        boolean simAvailable = SessionStore.getInstance(context).isSimAvailable();
        if (simAvailable) {
            requestUmcToken(2);
        } else {
            requestUmcToken(1);
        }
    }

    /**
     * Pre-login with the AuthnHelper SDK, then request a token.
     *
     * @param type 1 requests auth type "3", any other value "32"
     */
    private void requestUmcToken(int type) {
        String ydAppId = SignatureConfig.getInstance().getYdAppId();
        String ydAppKey = SignatureConfig.getInstance().getYdAppKey();

        // The pre-login result is only logged. fetchToken runs at once without waiting for it, and
        // the token outcome goes to tokenListener.
        authnHelper.umcLoginPre(ydAppId, ydAppKey, new TokenListener() {
            @Override
            public void onGetTokenComplete(JSONObject jsonObject) {
                if (jsonObject != null) {
                    Logger.log("janedoe", jsonObject.toString());
                }
            }
        });
        fetchToken(ydAppId, ydAppKey, type == 1 ? "3" : "32", tokenListener);
    }

    private void fetchToken(final String appId, final String appKey, final String type, final TokenListener listener) {
        // The token request runs from onResult whatever the granted flag says, so it still
        // proceeds when READ_PHONE_STATE is denied.
        PermissionActivity.request(context, new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionActivity.Callback2() {
            @Override
            public void onResult(boolean granted) {
                authnHelper.getTokenExp(appId, appKey, type, listener);
            }
        });
    }

    private void routeByCarrier() {
        int carrierType = CarrierUtils.getCarrierType(context);
        Logger.log("jd", "检测的手机卡==" + carrierType);
        // Type 1 takes the AuthnHelper token path; 2 or 3 take the CtgAuth status check; 4 or 5
        // call onSimVerified directly. Any other value does nothing, so the callback never fires.
        switch (carrierType) {
            case 1:
                Logger.log("jdxx", "移动快捷的登录");
                loginCtcc();
                break;
            case 2:
            case 3:
                checkMobileStatus();
                break;
            case 4:
            case 5:
                Logger.log("jd", "检测的手机卡==" + carrierType);
                callback.onSimVerified();
                break;
            default:
                break;
        }
    }

    private void requestTokenFromSdk() {
        PermissionActivity.request(context, new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionActivity.Callback2() {
            @Override
            public void onResult(boolean granted) {
                // Unlike requestUmcToken, the credentials come from SessionStore, not
                // SignatureConfig, and there is no pre-login step; the result still goes to
                // tokenListener.
                authnHelper.getTokenImp(SessionStore.getInstance(context).getYdAppId(),
                        SessionStore.getInstance(context).getYdAppKey(),
                        tokenListener);
            }
        });
    }

    private void checkMobileStatus() {
        // Both outcomes become messages for handler. The failure path carries only the
        // description, which handler passes on as onPhoneResult(false, resultDesc).
        ctgAuth.getGetMobileStatus(context, new StatusListener() {
            @Override
            public void onFail(int code, String resultDesc) {
                StatisticsReporter.reportState("ty", String.valueOf(code));
                Logger.log("jdxx", code + "====" + resultDesc);
                Message msg = new Message();
                msg.what = MSG_STATUS_FAIL;
                Bundle bundle = new Bundle();
                bundle.putString("resultDesc", resultDesc);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(int code, String result, String desenPhone, String rand) {
                Logger.log("jdxx", code + "====" + result + "====" + desenPhone + "====" + rand + "====");
                StatisticsReporter.reportState("ty", String.valueOf(code));
                // A number counts as present only when desenPhone is non-empty and not "0". A
                // null, empty or "0" value gives false; any other string gives true.
                boolean isHasNum = !TextUtils.isEmpty(desenPhone) && !"0".equals(desenPhone);

                Message msg = new Message();
                msg.what = MSG_STATUS_SUCCESS;
                Bundle bundle = new Bundle();
                bundle.putBoolean("isHasNum", isHasNum);
                bundle.putString("desenPhone", desenPhone);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * 唤起授权界面并获取登录结果
     *
     * @param button 自定义button
     * @param listener 登录回调
     */
    public void loginWithButton(CTGACCustomButton button, LoginListener listener) {
        // Hands the whole login UI to CtgAuth; the result goes straight to listener, bypassing
        // handler and callback.
        ctgAuth.loginWithBtn(context, button, listener);
    }

    public void startLogin(AuthCallback callback) {
        this.callback = callback;
        // Carrier type 3 always takes the AuthnHelper path and ignores the check mode. For other
        // types, check mode "1" forces the CtgAuth status check, "2" forces the AuthnHelper token,
        // and any other value leaves the choice to routeByCarrier.
        if (CarrierUtils.getCarrierType(context) == 3) {
            loginCtcc();
        }else {
            String checkMode = SessionStore.getInstance(context).getCheckMode();
            if ("1".equals(checkMode)) {
                checkMobileStatus();
            } else if ("2".equals(checkMode)) {
                loginCtcc();
            } else {
                routeByCarrier();
            }
        }
    }

    public void fetchVerifyCode(AuthCallback callback) {
        this.callback = callback;
        int carrierType = CarrierUtils.getCarrierType(context);
        String checkType = SessionStore.getInstance(context).getCheckMode();
        // Type 1 uses CtgAuth only when the check mode is "1"; types 2 to 5 use AuthnHelper only
        // when it is "2". Any other carrier type requests nothing and the callback never fires.
        switch (carrierType) {
            case 1:
            {
                if ("1".equals(checkType)) {
                    ctgAuth.getMobileVerifyCode(context, preCodeListener);
                } else {
                    requestTokenFromSdk();
                }
            }
            break;
            case 2:
            case 3:
            case 4:
            case 5:
            {
                if ("2".equals(checkType)) {
                    requestTokenFromSdk();
                } else{
                    ctgAuth.getMobileVerifyCode(context, preCodeListener);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Handles CtgAuth pre-code results. arg1 1 marks the source so that handler reports failures
     * with channel "ty"; success always carries successChannel "ty", and rand and expireTime are
     * dropped.
     */
    PreCodeListener preCodeListener = new PreCodeListener() {
        @Override
        public void onFail(int code, String resultDesc) {
            StatisticsReporter.reportState("ty", String.valueOf(code));
            Message msg = new Message();
            msg.arg1 = 1;
            msg.what = MSG_PRE_CODE_FAIL;
            Bundle bundle = new Bundle();
            bundle.putInt("code", code);
            bundle.putString("resultDesc", resultDesc);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }

        @Override
        public void onSuccess(int code, String accessCode, String result, String rand,
                              long expireTime) {
            StatisticsReporter.reportState("ty", String.valueOf(code));
            Message msg = new Message();
            msg.arg1 = 1;
            msg.what = MSG_PRE_CODE_SUCCESS;
            Bundle bundle = new Bundle();
            bundle.putInt("code", code);
            bundle.putString("accessCode", accessCode);
            bundle.putString("successChannel", "ty");
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    };

    /**
     * Shared by every AuthnHelper token request; its messages carry arg1 2.
     */
    TokenListener tokenListener = new TokenListener() {

        @Override
        public void onGetTokenComplete(final JSONObject jsonObject) {
            // A null result is ignored, and no message is sent.
            if (jsonObject != null) {
                Logger.log("jdxx", "移动SDK回调:" + jsonObject.optInt("resultCode"));
                try {
                    int resultCode = jsonObject.optInt("resultCode");
                    StatisticsReporter.reportState("yd", String.valueOf(resultCode));

                    // Only resultCode 103000 counts as success. optInt yields 0 when the field is
                    // missing, which lands in the failure branch.
                    if (103000 == resultCode) {
                        // getString throws when token or authType is absent. The catch below then
                        // only prints the trace, no message is sent, and the callback is never
                        // called.
                        String token = jsonObject.getString("token");
                        String authType = jsonObject.getString("authType");
                        String successChannel = "yd";
                        // authType "7" gives channel "ydSms"; any other value gives plain "yd".
                        if("7".equals(authType)){
                            successChannel += "Sms";
                        }

                        Message msg = new Message();
                        msg.what = MSG_TOKEN_SUCCESS;
                        msg.arg1 = 2;
                        Bundle bundle = new Bundle();
                        bundle.putInt("code", resultCode);
                        bundle.putString("token", token);
                        bundle.putString("successChannel", successChannel);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    } else {
                        String resultDesc = jsonObject.optString("resultDesc");
                        Message msg = new Message();
                        msg.arg1 = 2;
                        msg.what = MSG_TOKEN_FAIL;
                        Bundle bundle = new Bundle();
                        bundle.putInt("code", resultCode);
                        bundle.putString("resultDesc", resultDesc);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Created during construction, so the no-argument constructor binds it to the Looper of the
     * thread that first calls getInstance. Every callback method therefore runs on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // The default dispatch runs first; the routing below then reads what, arg1 and the
            // Bundle.
            super.dispatchMessage(msg);
            Bundle bundle = msg.getData();
            int tag = msg.arg1;
            if (msg.what == MSG_TOKEN_SUCCESS) {
                int code = bundle.getInt("code");
                String token = bundle.getString("token");
                String successChannel = bundle.getString("successChannel");
                if (tag == 2) {
                    // Either tag leads to the same call, with an empty phone.
                    callback.onSuccess(code, token, successChannel, "");
                } else {

                    callback.onSuccess(code, token, successChannel, "");
                }
            } else if (msg.what == MSG_TOKEN_FAIL) {
                int code = bundle.getInt("code");
                String resultDesc = bundle.getString("resultDesc");
                // Token failures are always reported with channel "yd".
                callback.onFailed(code, resultDesc, "yd");
            } else if (msg.what == MSG_PRE_CODE_FAIL) {
                int code = bundle.getInt("code");
                String resultDesc = bundle.getString("resultDesc");
                // arg1 1, the CtgAuth pre-code tag, reports "ty"; any other tag reports "yd".
                if (tag == 1) {
                    callback.onFailed(code, resultDesc, "ty");
                } else {
                    callback.onFailed(code, resultDesc, "yd");
                }
            } else if (msg.what == MSG_PRE_CODE_SUCCESS) {
                int code = bundle.getInt("code");
                String accessCode = bundle.getString("accessCode");
                String successChannel = bundle.getString("successChannel");
                if (tag == 2) {
                    callback.onAccessCodeSuccess(code, accessCode, successChannel, "");
                } else {
                    callback.onAccessCodeSuccess(code, accessCode, successChannel, "");
                }
            } else if(msg.what == MSG_STATUS_SUCCESS){
                boolean isHasNum = bundle.getBoolean("isHasNum");
                String desenPhone = bundle.getString("desenPhone");

                callback.onPhoneResult(isHasNum, desenPhone);
            } else if(msg.what == MSG_STATUS_FAIL){
                String resultDesc = bundle.getString("resultDesc");
                // A status failure reuses onPhoneResult with isHasNum false, and the error
                // description takes the place of a phone.
                callback.onPhoneResult(false, resultDesc);
            }
        }
    };
}
