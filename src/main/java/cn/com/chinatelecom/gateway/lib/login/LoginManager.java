/*
 * Drives the login flows: a pre-get request that obtains an access code, which the login path then
 * exchanges for a token. login and bindLoginButton go through startPreGet and notifyPreCodeResult
 * to notifyLoginResult, while preGetPhone and quickAuth go through startStatusAuth to
 * notifyStatusResult. Each flow checks connectivity first. On cellular it calls the server
 * directly; on any other connection it first asks AddressUtil for a routed network and then calls
 * requestPreGetMobile. The uploadMessage field carries the switch flag and timing from these steps
 * to the ActionReporter calls.
 */
package cn.com.chinatelecom.gateway.lib.login;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import cn.com.chinatelecom.gateway.lib.auth.LoginListener;
import cn.com.chinatelecom.gateway.lib.auth.PreCodeListener;
import cn.com.chinatelecom.gateway.lib.auth.StatusListener;
import cn.com.chinatelecom.gateway.lib.tool.AesUtil;
import cn.com.chinatelecom.gateway.lib.crypto.RequestCrypto;
import cn.com.chinatelecom.gateway.lib.tool.TextUtil;
import cn.com.chinatelecom.gateway.lib.util.DeviceInfo2;
import cn.com.chinatelecom.gateway.lib.util.DeviceUtil;
import cn.com.chinatelecom.gateway.lib.util.ErrorCodes;
import cn.com.chinatelecom.gateway.lib.util.NetworkInfo2;
import cn.com.chinatelecom.gateway.lib.model.AuthResultBean;
import cn.com.chinatelecom.gateway.lib.model.PreGetMobileResModel;
import cn.com.chinatelecom.gateway.lib.model.UploadMessage;
import cn.com.chinatelecom.gateway.lib.request.ApiClient;
import cn.com.chinatelecom.gateway.lib.ui.BPro;
import cn.com.chinatelecom.gateway.lib.ui.CTGACCustomButton;
import cn.com.chinatelecom.gateway.lib.ui.Helper;

import java.util.List;

/**
 * Inherits only execute from TaskExecutor, and that method uses one static pool shared by every
 * LoginManager instance.
 */
public class LoginManager extends TaskExecutor {
    private static final String logTag = LoginManager.class.getSimpleName();

    private static long startTimestamp = 0;

    private static long endTimestamp = 0;

    /**
     * Holds the switch flag ("0" direct cellular, "1" routed, "2" route failed) and the route
     * start time. startPreGet and startStatusAuth replace it at the start of each flow, and the
     * report methods read it later.
     */
    private UploadMessage uploadMessage = new UploadMessage();

    private Object lock = new Object();

    /**
     * Button geometry sent with status requests. Each startStatusAuth run replaces it with a fixed
     * 300 by 100 size before its requests read it.
     */
    private BPro defaultButtonPro = new BPro();

    /**
     * Time of the bind or of the previous click. onClick uses it to measure the gap between
     * clicks.
     */
    private long lastClickTime = 0;

    /**
     * Returns the pre-get model, or null when no usable answer exists. A result of 0 or any code
     * other than 30002 is returned as the server sent it. A 30002 with fallback urls triggers a
     * retry through requestFromUrls. A 30002 with no urls, or any exception, yields null.
     */
    private PreGetMobileResModel requestPreGetMobile(Context context, String appId, String appSecret, String authType, boolean needRoute, Network network, BPro bPro, String traceId, int scene, boolean withButton) {
        try {
            // The request id is a hash of the secret plus the current millis, so every call uses a
            // new id.
            String requestId = RequestCrypto.hash(new StringBuilder().append(appSecret).append(System.currentTimeMillis()).toString());
            PreGetMobileResModel model = ApiClient.preGetMobileEncrypted(context, appId, appSecret, requestId, authType, needRoute, network, bPro, traceId, scene, withButton);
            if (model != null && model.result == 0) {
                return model;
            }
            // 30002: retry against the fallback urls sent by the server
            if (model == null || model.result != 30002) {
                if (model != null) {
                    return model;
                }
                return null;
            } else if (model.urls == null || model.urls.isEmpty()) {
                return null;
            } else {
                // Passes the same requestId to each fallback url, so all retries in one call share
                // one id.
                return requestFromUrls(context, appId, appSecret, model.urls, requestId, needRoute, network);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an empty string when either argument is empty or decryption throws, so
     * reportAuthEvent can always pass the result on.
     */
    private String decryptParam(String content, String key) {
        String result = "";
        try {
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(content)) {
                result = AesUtil.decrypt(RequestCrypto.deriveKey(key, content), DeviceUtil.getSecret());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Binds the device only after a successful auth that also carries a non-empty confirm code.
     * Any other result is ignored.
     */
    private void confirmAuth(final Context context, final String appId, final String appSecret, AuthResultBean authResultBean) {
        if (authResultBean != null && authResultBean.result == 0) {
            final String confirmCode = authResultBean.confirmCode;
            if (!TextUtils.isEmpty(confirmCode)) {
                // Runs in the background without waiting, so the login listener is called whatever
                // the binding does.
                execute(new Runnable() {
                    @Override
                    public void run() {
                        ApiClient.bindUserDevice(context, appId, appSecret, confirmCode);
                    }
                });
            }
        }
    }

    /**
     * Tries each fallback url in order and stops at the first non-null model. It returns null when
     * every url fails or when the list gives nothing.
     */
    private PreGetMobileResModel requestFromUrls(Context context, String appId, String appSecret, List<String> urls, String requestId, boolean needRoute, Network network) {
        for (int i = 0; i < urls.size(); i++) {
            try {
                String url = urls.get(i);
                // Manual host routing happens only below API 21 and only when the caller asked for
                // a route, which startPreGet and startStatusAuth do when routing below API 21.
                if (!TextUtils.isEmpty(urls.get(i)) && context != null && needRoute && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // before API 21 the host is routed over the mobile HIPRI network (type 5)
                    if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI) != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState().compareTo(NetworkInfo.State.CONNECTED) == 0) {
                        connectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, AddressUtil.lookupHost(AddressUtil.getHost(url)));
                    }
                }
                // Each url is requested with the given network, which stays null on the direct
                // cellular path.
                PreGetMobileResModel model = ApiClient.preGetMobile(context, appId, appSecret, urls.get(i), requestId, network);
                if (model != null) {
                    return model;
                }
            } catch (Exception e) {
                // An exception on one url is logged and the loop moves on to the next url instead
                // of ending the retry.
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Exchanges the access code for a token. A failed pre-get or an empty access code leaves no
     * auth result and is reported as -8102, not as the server's code; so is a result 0 without a token.
     */
    private void notifyLoginResult(Context context, String appId, String appSecret, PreGetMobileResModel getMobileResModel, Network network, final LoginListener loginListener) {
        AuthResultBean authResultBean = null;
        if (getMobileResModel != null && getMobileResModel.result == 0) {
            String accessCode = getMobileResModel.accessCode;
            if (!TextUtils.isEmpty(accessCode)) {
                authResultBean = ApiClient.requestNetworkAuth(context, appId, appSecret, accessCode, true, network);
                // Device confirmation starts before the listener hears the result.
                confirmAuth(context, appId, appSecret, authResultBean);
            }
        }

        if (authResultBean == null || authResultBean.result != 0 || TextUtils.isEmpty(authResultBean.accessToken)) {
            if (authResultBean == null) {
                if (loginListener != null) {
                    loginListener.onFail(-8102, ErrorCodes.getMessage(-8102));
                }
            } else if (loginListener != null && authResultBean.result != 0) {
                // A non-zero server result reaches the listener with the server's own code and
                // message.
                loginListener.onFail(authResultBean.result, authResultBean.msg);
            } else if (loginListener != null) {
                loginListener.onFail(-8102, ErrorCodes.getMessage(-8102));
            }
        } else if (loginListener != null) {
            loginListener.onSuccess(authResultBean.result, authResultBean.accessToken, authResultBean.msg);
        }
    }

    /**
     * With a pre-code listener, the access code itself is the result and no token exchange
     * happens. Without one, a null model fails with -8102, and any other model goes to
     * notifyLoginResult. A non-zero model there still ends as -8102, because no auth result was
     * made.
     */
    private void notifyPreCodeResult(Context context, String appId, String appSecret, PreGetMobileResModel getMobileResModel, Network network, PreCodeListener preCodeListener, LoginListener loginListener) {
        if (preCodeListener != null) {
            if (getMobileResModel != null) {
                if (getMobileResModel.result == 0) {
                    // The expiry is absolute wall-clock millis. For example, an expiredTime of
                    // 3600 seconds gives now plus 3,600,000 ms.
                    preCodeListener.onSuccess(getMobileResModel.result, getMobileResModel.accessCode, getMobileResModel.msg, getMobileResModel.operatorType, getMobileResModel.expiredTime * 1000L + System.currentTimeMillis());
                } else {
                    preCodeListener.onFail(getMobileResModel.result, getMobileResModel.msg);
                }
            } else {
                preCodeListener.onFail(-8102, ErrorCodes.getMessage(-8102));
            }
        } else if (getMobileResModel == null && loginListener != null) {
            loginListener.onFail(-8102, ErrorCodes.getMessage(-8102));
        } else {
            // This path is also taken when both listeners are null, and then nothing is reported.
            notifyLoginResult(context, appId, appSecret, getMobileResModel, network, loginListener);
        }
    }

    /**
     * Exactly one listener must be set; when both are set, or neither, neither block runs. With
     * only a status listener, a non-null model reaches it only for "qhx" with isStatusCheck, which
     * is what quickAuth passes. With only a pre-code listener, every outcome is reported first and
     * then delivered.
     */
    private void notifyStatusResult(Context context, String appId, String appSecret, PreGetMobileResModel getMobileResModel, Network network, PreCodeListener preCodeListener, StatusListener statusListener, String authType, boolean isStatusCheck) {
        if (statusListener != null && preCodeListener == null) {
            if (getMobileResModel == null) {
                // A null model is still reported with a fixed message before the -8102 failure.
                reportSwitchResult("获取失败", context, appId, appSecret);
                statusListener.onFail(-8102, ErrorCodes.getMessage(-8102));
            } else if (authType.equals("qhx") && isStatusCheck) {
                reportSwitchResult(getMobileResModel.msg, context, appId, appSecret);
                if (getMobileResModel.result == 0) {
                    statusListener.onSuccess(getMobileResModel.result, getMobileResModel.msg, getMobileResModel.desenPhone, getMobileResModel.operatorType);
                } else {
                    statusListener.onFail(getMobileResModel.result, getMobileResModel.msg);
                }
            }
        }

        if (statusListener == null && preCodeListener != null) {
            if (getMobileResModel != null) {
                // Passes a null model so the explicit code and message strings are what get
                // reported.
                reportPreGetResult(context, appId, appSecret, null, authType, Integer.toString(getMobileResModel.result), getMobileResModel.msg);
                if (getMobileResModel.result == 0) {
                    preCodeListener.onSuccess(getMobileResModel.result, getMobileResModel.accessCode, getMobileResModel.msg, getMobileResModel.operatorType, getMobileResModel.expiredTime * 1000L + System.currentTimeMillis());
                } else {
                    preCodeListener.onFail(getMobileResModel.result, getMobileResModel.msg);
                }
            } else {
                reportPreGetResult(context, appId, appSecret, null, authType, Integer.toString(-8102), ErrorCodes.getMessage(-8102));
                preCodeListener.onFail(-8102, ErrorCodes.getMessage(-8102));
            }
        }
    }

    /**
     * Calls the fifteen-argument ActionReporter.report. It fills the switch fields from
     * uploadMessage and takes the code, message and access code from the model when one is given,
     * and otherwise from the strings. Any exception is swallowed, so a reporting error never stops
     * the listener call that follows.
     */
    private void reportPreGetResult(Context context, String appId, String appSecret, PreGetMobileResModel getMobileResModel, String authType, String resultCode, String resultMsg) {
        try {
            String isSwitch = "";
            String switchTime = "";
            if (this.uploadMessage != null) {
                isSwitch = this.uploadMessage.isSwitch;
                switchTime = this.uploadMessage.time;
            }
            if (getMobileResModel != null) {
                ActionReporter.report(context, appId, appSecret, "handlePreGetMobileResult", "2", "", "", "", isSwitch, switchTime, "", Integer.toString(getMobileResModel.result), getMobileResModel.msg, getMobileResModel.accessCode, authType);
            } else {
                ActionReporter.report(context, appId, appSecret, "handlePreGetMobileResult", "2", "", "", "", isSwitch, switchTime, "", resultCode, resultMsg, "", authType);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runs on the pool thread that login started. The login path passes "dl" and no pre-code
     * listener, so a successful pre-get ends in the token exchange. Offline fails both listeners
     * with -8100. On cellular the request goes out directly. On any other connection it waits for
     * the route callback.
     */
    private void startPreGet(final Context context, final String appId, final String appSecret, final String authType, final PreCodeListener preCodeListener, final LoginListener loginListener, final BPro bPro, final String traceId, final int scene, final boolean withButton) {
        // A fresh message per attempt keeps the switch state of an earlier attempt out of this
        // one's reports.
        this.uploadMessage = new UploadMessage();
        if (!NetworkInfo2.isConnected(context)) {
            if (preCodeListener != null) {
                preCodeListener.onFail(-8100, ErrorCodes.getMessage(-8100));
            }
            if (loginListener != null) {
                loginListener.onFail(-8100, ErrorCodes.getMessage(-8100));
            }
        } else if (NetworkInfo2.isCellular(context)) {
            // With a null network and no route request, requestFromUrls does no host routing on
            // this path.
            PreGetMobileResModel model = requestPreGetMobile(context, appId, appSecret, authType, false, null, bPro, traceId, scene, withButton);
            if (this.uploadMessage != null) {
                // The flag is set only after the request returns, but before the result is
                // reported.
                this.uploadMessage.isSwitch = "0";
            }
            notifyPreCodeResult(context, appId, appSecret, model, null, preCodeListener, loginListener);
        } else {
            if (this.uploadMessage != null) {
                this.uploadMessage.isSwitch = "1";
            }
            // The route is requested toward the pre-get url, and the callback below supplies the
            // network to send over.
            final String routeUrl = ApiClient.preGetMobileUrl;
            final AddressUtil router = new AddressUtil();
            router.requestRoute(context, routeUrl, new AddressUtil.RouteCallback() {
                @Override
                public void onAvailable(Network network) {
                    if (LoginManager.this.uploadMessage != null && router != null) {
                        LoginManager.this.uploadMessage.time = Long.toString(router.startTime);
                    }
                    // From API 21 the network object carries the traffic. Below that,
                    // needRoute=true lets requestFromUrls route the fallback hosts over the mobile
                    // HIPRI network.
                    PreGetMobileResModel model = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? LoginManager.this.requestPreGetMobile(context, appId, appSecret, authType, false, network, bPro, traceId, scene, withButton) : LoginManager.this.requestPreGetMobile(context, appId, appSecret, authType, true, network, bPro, traceId, scene, withButton);
                    LoginManager.this.notifyPreCodeResult(context, appId, appSecret, model, network, preCodeListener, loginListener);
                }

                @Override
                public void onFailure(int code, String message) {
                    if (LoginManager.this.uploadMessage != null && router != null) {
                        LoginManager.this.uploadMessage.time = Long.toString(router.startTime);
                    }
                    if (preCodeListener != null) {
                        preCodeListener.onFail(code, message);
                    }
                    if (loginListener != null) {
                        loginListener.onFail(code, message);
                    }
                }
            });
        }
    }

    /**
     * Runs the pre-get for preGetPhone ("jy", pre-code listener) and quickAuth ("qhx", status
     * listener) on the pool with scene 3. A null context fails with -8104, going to the pre-code
     * listener when there is one and otherwise to the status listener. With both listeners null
     * nothing happens.
     */
    private void startStatusAuth(final Context context, final String appId, final String appSecret, final String authType, final PreCodeListener preCodeListener, final StatusListener statusListener, final boolean isStatusCheck) {
        execute(new Runnable() {
            @Override
            public void run() {
                LoginManager.this.defaultButtonPro = new BPro();
                LoginManager.this.defaultButtonPro.height = 100;
                LoginManager.this.defaultButtonPro.width = 300;
                // The trace id is the app id followed by the current millis. For example, app "a1"
                // at 1700 ms gives "a11700".
                final String traceId = appId + System.currentTimeMillis();
                boolean withButton = true;
                // Only the "jy" path sends its request without button information.
                if (authType != null && authType.equals("jy")) {
                    withButton = false;
                }
                LoginManager.this.uploadMessage = new UploadMessage();
                if (context == null && preCodeListener != null) {
                    preCodeListener.onFail(-8104, ErrorCodes.getMessage(-8104));
                } else if (context == null && statusListener != null) {
                    statusListener.onFail(-8104, ErrorCodes.getMessage(-8104));
                } else if (context != null && (preCodeListener != null || statusListener != null)) {
                    if (!NetworkInfo2.isConnected(context)) {
                        if (preCodeListener != null) {
                            preCodeListener.onFail(-8100, ErrorCodes.getMessage(-8100));
                        }
                        if (statusListener != null) {
                            statusListener.onFail(-8100, ErrorCodes.getMessage(-8100));
                        }
                    } else if (NetworkInfo2.isCellular(context)) {
                        // The direct cellular request uses the default 300 by 100 button geometry
                        // and no network.
                        final PreGetMobileResModel model = LoginManager.this.requestPreGetMobile(context, appId, appSecret, authType, false, null, LoginManager.this.defaultButtonPro, traceId, 3, withButton);
                        if (LoginManager.this.uploadMessage != null) {
                            LoginManager.this.uploadMessage.isSwitch = "0";
                        }
                        LoginManager.this.notifyStatusResult(context, appId, appSecret, model, null, preCodeListener, statusListener, authType, isStatusCheck);
                    } else {
                        String routeUrl = ApiClient.preGetMobileUrl;
                        final AddressUtil router = new AddressUtil();
                        final boolean withButtonInfo = withButton;
                        router.requestRoute(context, routeUrl, new AddressUtil.RouteCallback() {
                            @Override
                            public void onFailure(int code, String message) {
                                if (LoginManager.this.uploadMessage != null && router != null) {
                                    // The flag "2" marks a failed route. The pre-code path then
                                    // reports a pre-get result, and the status path reports a
                                    // switch result, before the listener fails.
                                    LoginManager.this.uploadMessage.isSwitch = "2";
                                    LoginManager.this.uploadMessage.time = Long.toString(router.startTime);
                                }
                                if (preCodeListener != null) {
                                    LoginManager.this.reportPreGetResult(context, appId, appSecret, null, authType, Integer.toString(code), message);
                                    preCodeListener.onFail(code, message);
                                } else if (statusListener != null) {
                                    LoginManager.this.reportSwitchResult("切换失败", context, appId, appSecret);
                                    statusListener.onFail(code, message);
                                }
                            }

                            @Override
                            public void onAvailable(Network network) {
                                if (LoginManager.this.uploadMessage != null) {
                                    LoginManager.this.uploadMessage.isSwitch = "1";
                                }
                                if (LoginManager.this.uploadMessage != null && router != null) {
                                    LoginManager.this.uploadMessage.time = Long.toString(router.startTime);
                                }
                                PreGetMobileResModel routedModel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? LoginManager.this.requestPreGetMobile(context, appId, appSecret, authType, false, network, LoginManager.this.defaultButtonPro, traceId, 3, withButtonInfo) : LoginManager.this.requestPreGetMobile(context, appId, appSecret, authType, true, network, LoginManager.this.defaultButtonPro, traceId, 3, withButtonInfo);
                                // Only the "qhx" flow on API 21 and above releases the routed
                                // network, and it does so right after the request and before the
                                // listener is called.
                                if (authType.equals("qhx") && router != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    router.release();
                                }
                                LoginManager.this.notifyStatusResult(context, appId, appSecret, routedModel, network, preCodeListener, statusListener, authType, isStatusCheck);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Calls the twelve-argument ActionReporter.report with the switch fields from uploadMessage,
     * the given message, and fixed values for the other slots.
     */
    private void reportSwitchResult(String message, Context context, String appId, String appSecret) {
        String isSwitch = "";
        String switchTime = "";
        if (this.uploadMessage != null) {
            isSwitch = this.uploadMessage.isSwitch;
            switchTime = this.uploadMessage.time;
        }
        ActionReporter.report(context, appId, appSecret, isSwitch, switchTime, message, "1", "yqh", "", "", "", "0");
    }

    /**
     * Like reportSwitchResult, but it passes the caller's status, action, button message and
     * elapsed time, and it passes content decrypted with key instead of a fixed value.
     */
    private void reportAuthEvent(Context context, String appId, String appSecret, String message, String status, String action, String buttonMsg, String elapsed, String content, String key) {
        String isSwitch = "";
        String switchTime = "";
        if (this.uploadMessage != null) {
            isSwitch = this.uploadMessage.isSwitch;
            switchTime = this.uploadMessage.time;
        }
        ActionReporter.report(context, appId, appSecret, isSwitch, switchTime, message, status, action, buttonMsg, "", decryptParam(content, key), elapsed);
    }

    /**
     * Arms the button's click handler; the login itself happens only on click. A null button with
     * a listener is reported and fails with -8103. A null listener returns silently.
     */
    public void bindLoginButton(final Context context, final String appId, final String appSecret, final CTGACCustomButton customButton, final LoginListener loginListener) {
        // Starting the clock at bind time means the first click's elapsed value is measured from
        // binding.
        this.lastClickTime = System.currentTimeMillis();
        if (customButton == null || loginListener == null) {
            if (customButton == null && loginListener != null) {
                reportAuthEvent(context, appId, appSecret, ErrorCodes.getMessage(-8103), "1", "djandl", "", "", "", "");
                loginListener.onFail(-8103, ErrorCodes.getMessage(-8103));
                return;
            }
            return;
        }
        customButton.setButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onClick is called before any check, so the listener hears about every click,
                // even one that later fails.
                if (loginListener != null) {
                    loginListener.onClick();
                }
                if (context != null && customButton != null || loginListener == null) {
                    if (!NetworkInfo2.isConnected(context)) {
                        if (loginListener != null) {
                            loginListener.onFail(-8100, ErrorCodes.getMessage(-8100));
                        }
                    } else if (context != null && customButton != null || loginListener != null) {
                        // For example, a bind at 10,000 ms and a click at 12,500 ms give an
                        // elapsed of 2,500 ms, and the next click measures from 12,500.
                        long currentTimeMillis = System.currentTimeMillis();
                        long elapsed = currentTimeMillis - LoginManager.this.lastClickTime;
                        LoginManager.this.lastClickTime = currentTimeMillis;
                        BPro bPro = new BPro();
                        bPro.height = customButton.getButtonHeight();
                        bPro.width = customButton.getButtonWidth();
                        // The button counts as visible only when both the view and its inner
                        // button are visible.
                        if (customButton.getVisibility() != View.VISIBLE || !customButton.getButtonIsVisible()) {
                            bPro.isVisible = false;
                        } else {
                            bPro.isVisible = true;
                        }
                        int[] location = new int[2];
                        customButton.getLocationOnScreen(location);
                        // Falls back to a 1000 by 1000 screen when the screen size lookup throws.
                        int screenHeight = 1000;
                        int screenWidth = 1000;
                        try {
                            Point screenSize = DeviceInfo2.getScreenSize(context);
                            screenWidth = screenSize.x;
                            screenHeight = screenSize.y;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        bPro.screenHeight = screenHeight;
                        bPro.screenWidth = screenWidth;
                        bPro.posX = location[0];
                        bPro.posY = location[1];
                        // Fixed minimum sizes of 48 high and 88 wide are sent along with the
                        // measured ones.
                        bPro.minBtnHeight = 48;
                        bPro.minBtnWidth = 88;
                        bPro.btnLength = TextUtil.byteLength(customButton.getButtonText());
                        float btnTitleSize = 0.0f;
                        float tvTextSize = 0.0f;
                        try {
                            float density = context.getResources().getDisplayMetrics().density;
                            float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
                            // convert pixel sizes back to sp/dp using the smaller of the two densities
                            if (scaledDensity > density) {
                                // For example, a 42 px text size with both densities at 3.0 gives
                                // 42 / 3 + 0.5 = 14.5.
                                btnTitleSize = (customButton.getButtonTextSize() / density) + 0.5f;
                                tvTextSize = (customButton.getTextViewSize() / density) + 0.5f;
                            } else {
                                btnTitleSize = (customButton.getButtonTextSize() / scaledDensity) + 0.5f;
                                tvTextSize = (customButton.getTextViewSize() / scaledDensity) + 0.5f;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        bPro.btnTitleSize = btnTitleSize;
                        bPro.authTvTextSize = tvTextSize;
                        // The hash of the click time serves as the trace id for Helper.vnebpro and
                        // for login.
                        String hash = RequestCrypto.hash(Long.toString(System.currentTimeMillis()));
                        // isLogin is always true.
                        boolean isLogin = "dl".equals("dl");
                        String buttonMsg = CTGACCustomButton.getButtonMsg(customButton);
                        // Login runs with scene 5 and button info only when Helper.vnebpro returns
                        // "1". Any other value is reported and fails with -8103.
                        if ("1".equals(Helper.vnebpro(hash, bPro, appId, 5, isLogin))) {
                            LoginManager.this.login(context, appId, appSecret, loginListener, bPro, hash, 5, true);
                        } else if (loginListener != null) {
                            LoginManager.this.reportAuthEvent(context, appId, appSecret, ErrorCodes.getMessage(-8103), "1", "djandl", buttonMsg, Long.toString(elapsed), "", "");
                            loginListener.onFail(-8103, ErrorCodes.getMessage(-8103));
                        }
                    }
                } else {
                    loginListener.onFail(-8103, ErrorCodes.getMessage(-8103));
                }
            }
        });
    }

    /**
     * Queues the "dl" pre-get on the pool. It does nothing without a listener and fails with -8104
     * when the context is null. Success in startPreGet leads to the token exchange in
     * notifyLoginResult.
     */
    public void login(final Context context, final String appId, final String appSecret, final LoginListener loginListener, final BPro bPro, final String traceId, final int scene, final boolean withButton) {
        execute(new Runnable() {
            @Override
            public void run() {
                if (loginListener != null) {
                    if (context == null && loginListener != null) {
                        loginListener.onFail(-8104, ErrorCodes.getMessage(-8104));
                    } else {
                        LoginManager.this.startPreGet(context, appId, appSecret, "dl", null, loginListener, bPro, traceId, scene, withButton);
                    }
                }
            }
        });
    }

    /**
     * Delivers an access code and absolute expiry to the pre-code listener, with no token exchange
     * and no button info.
     */
    public void preGetPhone(Context context, String appId, String appSecret, PreCodeListener preCodeListener) {
        startStatusAuth(context, appId, appSecret, "jy", preCodeListener, null, false);
    }

    /**
     * Delivers the result fields desenPhone and operatorType to the status listener, and reports
     * each outcome as a switch result.
     */
    public void quickAuth(Context context, String appId, String appSecret, StatusListener statusListener) {
        startStatusAuth(context, appId, appSecret, "qhx", null, statusListener, true);
    }
}
