/*
 * Stands in for the pay58 payment SDK (billing). It takes the order and answers unpaid on the main
 * thread: no payment is made here. Only a test may answer paid, by code among the tests.
 */
package com.pay58.sdk.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.pay58.sdk.common.PayResult;
import com.pay58.sdk.order.Order;

import java.util.HashMap;
import java.util.Map;

public class Pay58 {

    static Pay58 instance = new Pay58();

    /** The channels enabled for the next payment. */
    final Map<String, Boolean> enabled = new HashMap<>();

    public static Pay58 getInstance() {
        return instance;
    }

    public void setPayEnable(String channel, boolean enable) {
        enabled.put(channel, enable);
    }

    public void setRechargeEditable(boolean editable) {
    }

    public void setAccountInformationAvailable(boolean available) {
    }

    public void setBalanceType(String type) {
    }

    public void pay58(Activity activity, final Order order, final Pay58ResultCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.pay58ResultCallback(answer(order));
            }
        });
    }

    /** Unpaid: the order stays open. */
    PayResult answer(Order order) {
        PayResult result = new PayResult();
        result.result = -1;
        result.message = "订单" + order.getParameter("orderId") + "未支付";
        return result;
    }
}
