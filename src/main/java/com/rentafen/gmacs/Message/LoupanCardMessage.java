package com.rentafen.gmacs.Message;

import com.common.gmacs.msg.IMMessage;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card for a building (loupan): image, name, region, price, tip and a link.
 */
public class LoupanCardMessage extends IMMessage {
    public String url;
    public String region;
    public String img;
    public String name;
    public String loupanid;
    public String tip;
    public String price;
    public String jsonVersion = "1";

    public static final String contentType = "rentafen_agentloupan";

    public LoupanCardMessage() {
        super(contentType);
    }

    /**
     * Reads the card's JSON keys; a missing key becomes "".
     */
    public LoupanCardMessage(JSONObject messageObject) {
        super(contentType);
        if (messageObject != null) {
            decode(messageObject);
        }
    }

    public LoupanCardMessage(ReadableMap messageObject) {
        this(new JSONObject(messageObject.toHashMap()));
    }

    @Override
    public void decode(JSONObject object) {
        url = object.optString("url");
        region = object.optString("region");
        img = object.optString("img");
        name = object.optString("name");
        loupanid = object.optString("loupanid");
        tip = object.optString("tip");
        price = object.optString("price");
        this.extra = object.optString("extra");
    }

    @Override
    public String getPlainText() {
        return name;
    }

    @Override
    public void encode(JSONObject object) {
        if (object != null) {
            try {
                object.put("url", url);
                object.put("region", region);
                object.put("img", img);
                object.put("name", name);
                object.put("loupanid", loupanid);
                object.put("tip", tip);
                object.put("price", price);
                object.put("extra", extra);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void encodeForSending(JSONObject object) {
        encode(object);
    }

    @Override
    public boolean isShowSenderName() {
        return true;
    }
}
