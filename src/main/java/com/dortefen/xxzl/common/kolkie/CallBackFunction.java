package com.dortefen.xxzl.common.kolkie;

/**
 * Hands a plugin's answer back to the page.
 */
public interface CallBackFunction {
    void onCallBack(String data);
}
