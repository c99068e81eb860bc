/*
 * Defines the actions the verify screen asks of its presenter, in addition to attach and detach.
 */
package com.dortefen.xxzl.ianus.safety;

public interface VerifyPresenter extends Presenter<VerifyView> {
    void switchCheckMode(String mode);

    void submitCode(String phone, String code);

    void requestVerifyCode(String phone);

    void requestToken(String phone);
}
