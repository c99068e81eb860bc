/*
 * Presenter behind the SMS-code and phone check screens. On attach it reads sessionId, appId and
 * SIM state from SessionStore. It sends requests through RequestDispatcher and LoginManager and
 * reports results to the attached VerifyView. requestToken asks the server for an SMS and starts a
 * resend countdown, and its response id becomes the appId that submitCode and submitVerify later
 * send. requestVerifyCode runs the carrier path in LoginManager and forwards the resulting token
 * to the server check. Request callbacks check that a view is still attached, because detach
 * clears it while requests may still be running.
 */
package com.dortefen.xxzl.ianus.safety;

import android.content.Context;
import android.os.CountDownTimer;

public class VerifyPresenterImpl implements VerifyPresenter {
    private VerifyView view;
    private CountDownTimer countDownTimer;
    private Context context;
    private String sessionId;
    private String appId;
    private boolean simAvailable;


    public VerifyPresenterImpl(Context context) {
        this.context = context;
        // Counts down 4000 ms in 1000 ms steps. onTick shows whole seconds left by integer
        // division, so 2999 ms gives "2S重新获取", and onFinish re-enables the button.
        countDownTimer = new CountDownTimer(4000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                view.updateResendButton(millisUntilFinished / 1000 + "S重新获取", false);
            }

            @Override
            public void onFinish() {
                view.updateResendButton("重新获取", true);
            }
        };
    }

    @Override
    public void detach() {
        // Cancelling first stops the ticks before view becomes null, because the timer callbacks
        // use view without a check.
        countDownTimer.cancel();
        view = null;
    }

    @Override
    public void attach(VerifyView view) {
        this.view = view;
        // These values are read once per attach; later changes in SessionStore are seen only
        // through requestToken updating appId itself.
        sessionId = SessionStore.getInstance(context).getSessionId();
        appId = SessionStore.getInstance(context).getAppId();
        simAvailable = SessionStore.getInstance(context).isSimAvailable();
    }

    @Override
    public void switchCheckMode(String mode) {
        // A mode other than these two names changes nothing; a view must be attached.
        if ("VER_CODE_CHECK".equals(mode)) {
            view.showVerCodeCheck();
        } else if ("PHONE_CHECK".equals(mode)) {
            view.showPhoneCheck();
        }
    }

    @Override
    public void submitCode(final String phone, String code) {
        RequestDispatcher dispatcher = RequestDispatcher.getInstance(context);
        dispatcher.verifySms(sessionId, appId, phone, code, new CheckApi.CheckCallback() {
            @Override
            public void onResult(int code, String message, String successToken) {
                if (view == null) {
                    return;
                }
                // Server code 1 means success, and the view gets the successToken together with
                // the phone that was submitted.
                if (1 == code) {
                    view.showSessionResult(successToken, phone);
                } else {
                    view.showFailure(code, message);
                }
            }
        });
    }

    @Override
    public void requestVerifyCode(final String phone) {
        // Both carrier success callbacks feed submitVerify with the phone the user typed and
        // ignore the phone from LoginManager. onPhoneResult and onSimVerified keep AuthCallback's
        // empty bodies.
        LoginManager.getInstance(context).fetchVerifyCode(new AuthCallback() {
            @Override
            public void onFailed(int code, String resultDesc, String successChannel) {
                if (view == null) {
                    return;
                }
                view.onVerifyFailed(code, resultDesc, successChannel);
            }

            @Override
            public void onSuccess(int code, String accessCode, String successChannel, String phone1) {
                submitVerify(code, phone, successChannel, accessCode);
            }

            @Override
            public void onAccessCodeSuccess(int code, final String accessCode, String successChannel, String phone1) {
                submitVerify(code, phone, successChannel, accessCode);
            }
        });
    }

    @Override
    public void requestToken(String phone) {
        // The countdown starts before the request, so the resend button is disabled whether or not
        // the request succeeds.
        countDownTimer.start();
        Logger.log("jd", "=======" + sessionId);
        RequestDispatcher.getInstance(context).fetchToken(sessionId, phone, new SmsRequestApi.SmsRequestCallback() {
            @Override
            public void onResult(int code, String message, String responseId) {
                if (1 == code) {
                    // The response id replaces appId both here and in SessionStore, so later
                    // checks in this presenter and later attaches use it.
                    appId = responseId;
                    SessionStore.getInstance(context).setAppId(responseId);
                    if (view != null) {
                        view.showSuccess(responseId, message);
                    }
                } else if (view != null) {
                    view.showError(code, message);
                }
            }
        });
    }

    /**
     * Shared by both carrier success paths; sends the carrier token to the server check with the
     * current sessionId and appId.
     */
    private void submitVerify(final int code, final String phoneNum, final String successChannel, final String token) {
        Logger.log("jdxx", "注册view检测信息获取到的sessionId" + sessionId);
        Logger.log("jdxx", "code==" + code + "phoneNum===" + phoneNum + "successChannel===" + successChannel);

        RequestDispatcher dispatcher = RequestDispatcher.getInstance(context);
        dispatcher.verifyCode(sessionId, appId, phoneNum, successChannel, token, new CheckApi.CheckCallback() {
            @Override
            public void onResult(int resultCode, String message, String successToken) {
                // The view gets the code of the carrier step, not the check result code
                if (view == null) {
                    return;
                }
                if(1 == resultCode){
                    view.onVerifySuccess(code, successToken, successChannel, phoneNum);
                } else {
                    view.onVerifyFailed(code, message, successChannel);
                }
            }
        });
    }
}
