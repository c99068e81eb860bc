/*
 * Chat message type for the card shown after an evaluation succeeds. Its content type uses a
 * different prefix from the other cards. Scalar fields round-trip through JSON as strings, while
 * comment is held as a React Native ReadableMap and converted with RNUtil on the way in and out.
 * encode and encodeForSending write the same keys, and both do nothing when given a null object.
 */
package com.rentafen.gmacs.Message;

import com.rentafen.utils.RNUtil;
import com.common.gmacs.msg.IMMessage;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentSuccessCardMessage extends IMMessage {
    public String title;
    public String tip;
    public String content;
    /**
     * Filled only by decode; the HashMap constructor sets neither this nor content.
     */
    public ReadableMap comment;
    public String consultant_uid;
    public String user_device_id;
    public String user_uid;
    public String jsonVersion = "1";

    public static final String contentType = "weiliaoke_evaluationsucceed";

    public CommentSuccessCardMessage() {
        super(contentType);
    }

    public CommentSuccessCardMessage(HashMap messageObject) {
        super(contentType);
        // Values are cast to String: a non-string value throws ClassCastException and a missing
        // key leaves the field null.
        this.tip = (String) messageObject.get("tip");
        this.title = (String) messageObject.get("title");
        this.consultant_uid = (String) messageObject.get("consultant_uid");
        this.user_device_id = (String) messageObject.get("user_device_id");
        this.user_uid = (String) messageObject.get("user_uid");
    }

    public CommentSuccessCardMessage(ReadableMap messageObject) {
        this(messageObject.toHashMap());
    }

    @Override
    public void decode(JSONObject object) {
        tip = object.optString("tip");
        title = object.optString("title");
        content = object.optString("content");
        user_device_id = object.optString("user_device_id");
        user_uid = object.optString("user_uid");
        consultant_uid = object.optString("consultant_uid");
        // optJSONObject gives null when the key is absent or not an object, and that value is what
        // RNUtil.jsonToWritableMap receives.
        comment = RNUtil.jsonToWritableMap(object.optJSONObject("comment"));
        this.extra = object.optString("extra");
    }

    @Override
    public String getPlainText() {
        return title;
    }

    @Override
    public void encode(JSONObject object) {
        if(object != null){
            try {
                object.put("tip", tip);
                object.put("title", title);
                object.put("content", content);
                object.put("user_device_id", user_device_id);
                object.put("user_uid", user_uid);
                object.put("consultant_uid", consultant_uid);
                // The ReadableMap is converted back to JSON through RNUtil before being stored
                // under "comment".
                object.put("comment", RNUtil.readableMapToJson(comment));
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
                object.put("tip", tip);
                object.put("title", title);
                object.put("content", content);
                object.put("user_device_id", user_device_id);
                object.put("user_uid", user_uid);
                object.put("consultant_uid", consultant_uid);
                // Same keys and the same comment conversion as encode.
                object.put("comment", RNUtil.readableMapToJson(comment));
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
