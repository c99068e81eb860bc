/*
 * Builds a flat record from one JSON object, copying snake_case keys into camelCase public fields.
 */
package com.rentafen.chat;

import org.json.JSONObject;

public class GrabUserInfo {
    public String loupanName;
    public String id;
    public String loupan;
    public String region;
    public int pushTime;
    public String status;
    public String title;
    public String deviceId;
    public String weiliaoId;
    public String price;
    public int userType;


    /**
     * The opt getters mean an absent key never throws: a missing string key becomes an empty
     * string and a missing numeric key becomes 0. The device id is read from the lowercase key
     * deviceid.
     */
    public GrabUserInfo(JSONObject jsonObject) {
        loupanName = jsonObject.optString("loupan_name");
        id = jsonObject.optString("id");
        loupan = jsonObject.optString("loupan");
        region = jsonObject.optString("region");
        pushTime = jsonObject.optInt("push_time");
        status = jsonObject.optString("status");
        title = jsonObject.optString("title");
        deviceId = jsonObject.optString("deviceid");
        weiliaoId = jsonObject.optString("weiliao_id");
        price = jsonObject.optString("price");
        userType = jsonObject.optInt("user_type");
    }
}
