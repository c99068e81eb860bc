/* Stands in for the pay58 payment SDK's result: 0 is paid. */
package com.pay58.sdk.common;

public class PayResult {
    public int result;
    public String message;
}
