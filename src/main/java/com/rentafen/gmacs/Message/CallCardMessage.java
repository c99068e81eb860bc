/*
 * Chat message type for a call invitation card, tagged with contentType. Its fields come from a
 * HashMap, from a React Native ReadableMap converted to one, or from JSON through decode. encode
 * and encodeForSending write the same keys back, plus jsonVersion. getPlainText returns send_title
 * as the message's text form.
 */
package com.rentafen.gmacs.Message;

import com.common.gmacs.msg.IMMessage;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CallCardMessage extends IMMessage {
    public String send_title;
    public String send_tip;
    public String receive_title;
    public String receive_tip;
    public String button;
    public String jsonVersion = "1";

    public static final String contentType = "rentafen_invitecallcard";

    public CallCardMessage() {
        super(contentType);
    }

    public CallCardMessage(HashMap messageObject) {
        super(contentType);
        // Each value is cast to String, so a non-string value throws ClassCastException and a
        // missing key leaves the field null.
        this.send_title = (String) messageObject.get("send_title");
        this.send_tip = (String) messageObject.get("send_tip");
        this.receive_title = (String) messageObject.get("receive_title");
        this.receive_tip = (String) messageObject.get("receive_tip");
        this.button = (String) messageObject.get("button");
    }

    public CallCardMessage(ReadableMap messageObject) {
         // The bridge map is turned into a HashMap so both constructors share one set of key
         // reads.
         this(messageObject.toHashMap());
    }

    @Override
    public void decode(JSONObject object) {
        // optString turns a missing key into an empty string; jsonVersion is not read, so it keeps
        // its default of "1".
        send_title = object.optString("send_title");
        send_tip = object.optString("send_tip");
        receive_title = object.optString("receive_title");
        receive_tip = object.optString("receive_tip");
        button = object.optString("button");
        this.extra = object.optString("extra");
    }

    @Override
    public String getPlainText() {
        return send_title;
    }

    @Override
    public void encode(JSONObject object) {
        try {
            // With org.json, putting a null value removes the key, so a null field is simply left
            // out of the output.
            object.put("send_title", send_title);
            object.put("send_tip", send_tip);
            object.put("receive_title", receive_title);
            object.put("receive_tip", receive_tip);
            object.put("button", button);
            object.put("jsonVersion", jsonVersion);
            object.put("extra", extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encodeForSending(JSONObject object) {
        try {
            // Writes exactly the keys encode writes, so the stored and sent forms match.
            object.put("send_title", send_title);
            object.put("send_tip", send_tip);
            object.put("receive_title", receive_title);
            object.put("receive_tip", receive_tip);
            object.put("button", button);
            object.put("jsonVersion", jsonVersion);
            object.put("extra", extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isShowSenderName() {
        return true;
    }

}
