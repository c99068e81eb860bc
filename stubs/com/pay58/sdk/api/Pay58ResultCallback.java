/* Stands in for the pay58 payment SDK's result callback. */
package com.pay58.sdk.api;

import com.pay58.sdk.common.PayResult;

public interface Pay58ResultCallback {
    void pay58ResultCallback(PayResult payResult);
}
