/*
 * Screen callbacks that the presenter drives: switching between the SMS-code and phone check
 * layouts, the resend-button state, and the outcomes of SMS sending, code checks and carrier
 * verification.
 */
package com.dortefen.xxzl.ianus.safety;

public interface VerifyView extends BaseView {
    void showVerCodeCheck();

    void showPhoneCheck();

    void showFailure(int code, String mes);

    void showError(int code, String message);

    void showSessionResult(String result, String phone);

    void showSuccess(String result, String message);

    void updateResendButton(String text, boolean enable);

    void onVerifyFailed(int code, String message, String successChannel);

    void onVerifySuccess(int code, String result, String successChannel, String phone);

}
