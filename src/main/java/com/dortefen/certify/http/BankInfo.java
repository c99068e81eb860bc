package com.dortefen.certify.http;

import org.json.JSONObject;

/** The corporate account as the form sends it and the server keeps it. */
public class BankInfo extends JsonWrapper {
    public BankInfo(JSONObject object) {
        super(object);
    }

    public String getBankName() {
        return optString("bankName");
    }

    public String getBankId() {
        return optString("bankId");
    }

    public String getCityId() {
        return optString("cityId");
    }

    public String getNumber() {
        return optString("number");
    }

    public String getBankBranchName() {
        return optString("bankBranchName");
    }

    public String getCityName() {
        return optString("cityName");
    }

    public String getAccountNumber() {
        return optString("accountNumber");
    }

    public String getAccountName() {
        return optString("accountName");
    }
}
