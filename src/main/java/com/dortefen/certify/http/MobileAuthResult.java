package com.dortefen.certify.http;

import org.json.JSONObject;

/** The pay order that the server makes for the payment SDK. */
public class MobileAuthResult extends JsonWrapper {
    public MobileAuthResult(JSONObject object) {
        super(object);
    }

    public String getStarttime() {
        return optString("starttime");
    }

    public String getEndtime() {
        return optString("endtime");
    }

    public String getAccountType() {
        return optString("accountType");
    }

    public String getPayfrom() {
        return optString("payfrom");
    }

    public String getBuyAccountId() {
        return optString("buyAccountId");
    }

    public String getMerId() {
        return optString("merId");
    }

    public String getSign() {
        return optString("sign");
    }

    public String getOrderId() {
        return optString("orderId");
    }

    public String getOrderMoney() {
        return optString("orderMoney");
    }

    public String getValidPayTime() {
        return optString("validPayTime");
    }

    public String getProductName() {
        return optString("productName");
    }

    public String getProductDesc() {
        return optString("productDesc");
    }

    public String getNotifyUrl() {
        return optString("notifyUrl");
    }

    public String getName() {
        return optString("name");
    }

    public String getIdentityCard() {
        return optString("identityCard");
    }
}
