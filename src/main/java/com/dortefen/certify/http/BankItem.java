package com.dortefen.certify.http;

import org.json.JSONObject;

/** A bank of the corporate account's bank list: its name, its id (rid) and its index letter. */
public class BankItem extends JsonResponse {
    public BankItem(JSONObject object) {
        super(object);
    }

    public String getName() {
        return optString("name");
    }
}
