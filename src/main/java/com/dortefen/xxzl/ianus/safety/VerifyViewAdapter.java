/*
 * Implements VerifyView with an empty body for every method. A screen can extend it and override
 * only the results it handles; any callback it does not override is ignored.
 */
package com.dortefen.xxzl.ianus.safety;

public class VerifyViewAdapter implements VerifyView {
    @Override
    public void showVerCodeCheck() {

    }

    @Override
    public void showPhoneCheck() {

    }

    @Override
    public void showFailure(int code, String mes) {

    }

    @Override
    public void showError(int code, String message) {

    }

    @Override
    public void showSessionResult(String result, String phone) {

    }

    @Override
    public void showSuccess(String result, String message) {

    }

    /**
     * Without an override, the countdown in VerifyPresenterImpl changes nothing on screen.
     */
    @Override
    public void updateResendButton(String text, boolean enable) {

    }

    @Override
    public void onVerifyFailed(int code, String message, String successChannel) {

    }

    @Override
    public void onVerifySuccess(int code, String result, String successChannel, String phone) {

    }
}
