/*
 * Chat message type for a card carrying house and loupan identifiers, an image, a name, price,
 * tags, tips, a title and a link. Fields come from a HashMap, from a React Native ReadableMap
 * converted to one, or from JSON through decode. encode and encodeForSending write the same keys.
 * The map and the JSON use different key names for two fields, so a bridge map and a stored JSON
 * object are not interchangeable. getPlainText returns name.
 */
package com.rentafen.gmacs.Message;

import com.rentafen.utils.RNUtil;
import com.common.gmacs.msg.IMMessage;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HouseTypeMessage extends IMMessage {
    public String url;
    public String houseid;
    public String img;
    public String loupan;
    public String loupanid;
    public String name;
    public String price;
    public ArrayList<String> tags;
    public String tips;
    public String title;
    public boolean hasVideo = false;
    public String jsonVersion = "1";

    public static final String contentType = "rentafen_agenthousetype";

    public HouseTypeMessage() {
        super(contentType);
    }

    public HouseTypeMessage(HashMap messageObject) {
        super(contentType);
        // Map keys differ from the JSON ones: "house_url" fills url and "loupan_id" fills
        // loupanid, while decode and encode use "url" and "loupanid".
        this.url = (String) messageObject.get("house_url");
        this.houseid = (String) messageObject.get("houseid");
        this.img = (String) messageObject.get("img");
        this.loupan = (String) messageObject.get("loupan");
        this.loupanid = (String) messageObject.get("loupan_id");
        this.name = (String) messageObject.get("name");
        this.price = (String) messageObject.get("price");
        // Unchecked cast: the elements are not checked here, so a non-string element fails only
        // where it is read as a String.
        this.tags = (ArrayList<String>) messageObject.get("tags");
        this.tips = (String) messageObject.get("tips");
        this.title = (String) messageObject.get("title");
    }

    public HouseTypeMessage(ReadableMap messageObject) {
         this(messageObject.toHashMap());
    }

    @Override
    public void decode(JSONObject object) {
        url = object.optString("url");
        houseid = object.optString("houseid");
        img = object.optString("img");
        loupan = object.optString("loupan");
        loupanid = object.optString("loupanid");
        name = object.optString("name");
        price = object.optString("price");
        // optJSONArray yields null when the key is absent or not an array; that value goes to
        // RNUtil.getArray.
        tags = RNUtil.getArray(object.optJSONArray("tags"));
        tips = object.optString("tips");
        title = object.optString("title");
        this.extra = object.optString("extra");
    }

    @Override
    public String getPlainText() {
        return name;
    }

    @Override
    public void encode(JSONObject object) {
        // A null object is skipped.
        if(object != null){
            try {
                object.put("url", url);
                object.put("houseid", houseid);
                object.put("img", img);
                object.put("loupan", loupan);
                object.put("loupanid", loupanid);
                object.put("name", name);
                object.put("price", price);
                // The list is stored as a JSON array, as decode reads it. For example, a list of a
                // and b becomes ["a","b"].
                object.put("tags", new JSONArray(tags));
                object.put("tips", tips);
                object.put("title", title);
                object.put("extra", extra);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void encodeForSending(JSONObject object) {
        if(object != null){
            try {
                object.put("url", url);
                object.put("houseid", houseid);
                object.put("img", img);
                object.put("loupan", loupan);
                object.put("loupanid", loupanid);
                object.put("name", name);
                object.put("price", price);
                // Same JSON-array form as in encode.
                object.put("tags", new JSONArray(tags));
                object.put("tips", tips);
                object.put("title", title);
                object.put("extra", extra);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isShowSenderName() {
        return true;
    }

}
