/*
 * Receives the outcomes of carrier login and verification. Every method has an empty body, so
 * subclasses override only the events they need, and any event they skip is ignored.
 */
package com.dortefen.xxzl.ianus.safety;

public abstract class AuthCallback {
    public void onSimVerified(){

    }

    public void onFailed(int code, String resultDesc, String successChannel){

    }

    public void onSuccess(int code, String accessCode, String successChannel, String phone) {

    }

    public void onPhoneResult(boolean isHasNum, String result){

    }

    public void onAccessCodeSuccess(int code, final String accessCode, String successChannel, String phone) {
    }
}
