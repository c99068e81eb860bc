/*
 * Holds one verification session for the process: the caller's IanusListener, the two UI configs,
 * the token, the sessionId and the errorCode, which other classes read through the getters. start
 * chooses the flow from errorCode and cardType. Code 440 runs the carrier login through
 * LoginManager, while 410 and 450 open the SMS-code check or the phone check, either as an
 * activity or as a dialog. Results end in listener.onSuccess with the stored sessionId, or in
 * listener.onFailed, and they come either from the startFlow callbacks or from the public notify
 * methods. sessionId and token are read only when a result or report is sent, so they must be set
 * before then.
 */
package com.dortefen.xxzl.ianus.safety;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dortefen.xxzl.ianus.FinishCode;
import com.dortefen.xxzl.ianus.IanusListener;
import com.dortefen.xxzl.ianus.ui.IanusCheckActivity;
import com.dortefen.xxzl.ianus.ui.IanusTelecomActivity;

public class VerifyManager {
    private IanusListener listener;
    private ViewConfig viewConfig;
    private TextConfig textConfig;

    private String token;
    private String sessionId;

    private int errorCode;

    /**
     * The holder class creates the singleton on the first getInstance call.
     */
    private static class VerifyManagerHolder {

        private static VerifyManager INSTANCE = new VerifyManager();
    }

    public static VerifyManager getInstance() {
        return VerifyManagerHolder.INSTANCE;
    }

    private void startFlow(final Context context, final int errorCode) {
        // Start time for the elapsed-time reports below; a success 2500 ms after this point
        // reports time "2500".
        final long startTime = System.currentTimeMillis();
        // The anonymous callback overrides every AuthCallback method and turns each LoginManager
        // outcome into either a screen or a listener call.
        LoginManager.getInstance(context).startLogin(new AuthCallback() {

            @Override
            public void onSimVerified() {
                super.onSimVerified();
                SessionStore session = SessionStore.getInstance(context);
                // With a SIM available, the flow reports channel "1" as ended and falls back to
                // the SMS-code screen; without one, it fails with CODE_FAILED.
                if (session.isSimAvailable()) {
                    StatisticsReporter.reportChannelEnd("1", String.valueOf(System.currentTimeMillis()));
                    Intent intent = new Intent(context, IanusCheckActivity.class);
                    intent.putExtra("SHOW_MODE","VER_CODE_CHECK");
                    context.startActivity(intent);
                } else {
                    VerifyManager.this.listener.onFailed(FinishCode.CODE_FAILED, "检测SIMI卡失败");
                }
            }

            @Override
            public void onFailed(int code, String resultDesc, String successChannel) {
                VerifyManager.this.listener.onFailed(code, resultDesc);
            }

            @Override
            public void onSuccess(int code, String accessCode, String successChannel, String phone) {
                StatisticsReporter.reportShowTime(String.valueOf(errorCode), String.valueOf(System.currentTimeMillis() - startTime));
                // The listener gets the stored sessionId and the carrier token; code, channel and
                // phone are dropped.
                VerifyManager.this.listener.onSuccess(VerifyManager.this.sessionId, accessCode);
            }

            @Override
            public void onPhoneResult(boolean isHasNum, String result) {
                super.onPhoneResult(isHasNum, result);
                if (!isHasNum) {
                    if (SessionStore.getInstance(context).isSimAvailable()) {
                        StatisticsReporter.reportChannelEnd("1", String.valueOf(System.currentTimeMillis()));
                        Intent intent = new Intent(context, IanusCheckActivity.class);
                        intent.putExtra("SHOW_MODE","VER_CODE_CHECK");
                        context.startActivity(intent);
                    } else {
                        VerifyManager.this.listener.onFailed(FinishCode.CODE_FAILED, "获取手机号失败");
                    }
                } else {
                    // A masked number was found, and the screen receives it as the "phone" extra.
                    Intent intent = new Intent(context, IanusTelecomActivity.class);
                    intent.putExtra("phone",result);
                    context.startActivity(intent);
                }
            }

            @Override
            public void onAccessCodeSuccess(int code, final String result, final String successChannel, String phone) {
                super.onAccessCodeSuccess(code, result, successChannel, phone);
                StatisticsReporter.reportShowTime(String.valueOf(errorCode), String.valueOf(System.currentTimeMillis() - startTime));
                // The null context reuses the one stored earlier by RequestDispatcher.getInstance.
                // appId is empty here, and phone is what LoginManager's handler passes for this
                // event, an empty string.
                RequestDispatcher dispatcher = RequestDispatcher.getInstance(null);
                dispatcher.verifyCode(sessionId, "", phone, successChannel, result, new CheckApi.CheckCallback() {
                    @Override
                    public void onResult(int code, String message, String successToken) {
                        // On server code 1 the listener receives the carrier access code, result,
                        // not the successToken that the check returned.
                        if(1 == code){
                            VerifyManager.this.listener.onSuccess(VerifyManager.this.sessionId, result);
                        } else {
                            VerifyManager.this.listener.onFailed(code, message);
                        }
                    }
                });
            }
        });
    }


    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Passes a failure straight through; start must have set the listener first.
     */
    public void onFailed(int code, String fail) {
        listener.onFailed(code, fail);
    }

    /**
     * Only accessCode is forwarded, with the stored sessionId; every other argument is ignored.
     */
    public void notifySuccess(int code, String accessCode, String channel, String phone, String message) {
        VerifyManager.this.listener.onSuccess(VerifyManager.this.sessionId, accessCode);
    }

    public void start(final Context context, int errorCode, int cardType, ViewConfig viewConfig, TextConfig textConfig, IanusListener listener) {
        this.errorCode = errorCode;
        this.listener = listener;
        this.viewConfig = viewConfig;
        this.textConfig = textConfig;
        // An errorCode other than 440, 410 or 450, or a cardType other than 201 or 202, opens
        // nothing and never calls the listener.
        if (errorCode == 440) {
            startFlow(context, errorCode);
        } else if (errorCode == 410) {
            if (cardType == 201) {
                // cardType 201 opens IanusCheckActivity, and 202 shows SafetyPhoneDialog instead;
                // SHOW_MODE and setCheckType pass the same mode name.
                Intent intent = new Intent(context, IanusCheckActivity.class);
                intent.putExtra("SHOW_MODE","VER_CODE_CHECK");
                context.startActivity(intent);
            } else if(cardType == 202) {
                // Posting to the main Looper creates and shows the dialog on the main thread,
                // whichever thread calls start.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new SafetyPhoneDialog.Builder(context).setCheckType("VER_CODE_CHECK").create().show();
                    }
                });
            }
        } else if (errorCode == 450) {
            if (cardType == 201) {
                Intent intent = new Intent(context, IanusCheckActivity.class);
                intent.putExtra("SHOW_MODE","PHONE_CHECK");
                context.startActivity(intent);
            } else if(cardType == 202) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new SafetyPhoneDialog.Builder(context).setCheckType("PHONE_CHECK").create().show();
                    }
                });
            }
        }
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * The boolean flag, channel and phone are ignored; only success is forwarded, with the stored
     * sessionId.
     */
    public void onSuccessWithFlag(boolean code, String success, String successChannel, String phone) {
        listener.onSuccess(this.sessionId, success);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * Logs the call, then forwards accessCode with the stored sessionId; the listener must already
     * be set.
     */
    public void onTokenSuccess(String accessCode) {
        Logger.log("jdxx", "调用成功");
        VerifyManager.this.listener.onSuccess(this.sessionId, accessCode);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public ViewConfig getViewConfig() {
        return viewConfig;
    }

    public TextConfig getTextConfig() {
        return textConfig;
    }
}
