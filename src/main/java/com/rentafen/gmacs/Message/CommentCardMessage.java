/*
 * Chat message type for a comment invitation card with title, desc, text, tip and img. It is built
 * from a React Native ReadableMap or a HashMap, or restored from JSON by decode. encode and
 * encodeForSending write it back with the same five keys plus extra. Unlike the call card,
 * jsonVersion is neither written nor read.
 */
package com.rentafen.gmacs.Message;

import com.common.gmacs.msg.IMMessage;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentCardMessage extends IMMessage {
    public String title;
    public String desc;
    public String text;
    public String tip;
    public String img;
    public String jsonVersion = "1";

    public static final String contentType = "rentafen_invitecommentcard";

    public CommentCardMessage() {
        super(contentType);
    }

    public CommentCardMessage(ReadableMap messageObject) {
        super(contentType);
        this.desc = messageObject.getString("desc");
        this.img = messageObject.getString("img");
        this.text = messageObject.getString("text");
        this.tip = messageObject.getString("tip");
        this.title = messageObject.getString("title");
    }

    public CommentCardMessage(HashMap messageObject) {
        super(contentType);
        // toString is called on each value, so all five keys must be present or a
        // NullPointerException is thrown; non-string values are stored in string form, for example
        // an Integer 5 becomes "5".
        this.desc = messageObject.get("desc").toString();
        this.img = messageObject.get("img").toString();
        this.text = messageObject.get("text").toString();
        this.tip = messageObject.get("tip").toString();
        this.title = messageObject.get("title").toString();
    }

    @Override
    public void decode(JSONObject object) {
            // Missing JSON keys decode to empty strings rather than null.
            desc = object.optString("desc");
            img = object.optString("img");
            text = object.optString("text");
            tip = object.optString("tip");
            title = object.optString("title");
            this.extra = object.optString("extra");
    }

    @Override
    public String getPlainText() {
        // The title serves as the text form of the message.
        return title;
    }

    @Override
    public void encode(JSONObject object) {
        try {
            object.put("desc", desc);
            object.put("img", img);
            object.put("text", text);
            object.put("tip", tip);
            object.put("title", title);
            object.put("extra", extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encodeForSending(JSONObject object) {
        try {
            // Same keys as encode, so the stored and sent JSON match.
            object.put("desc", desc);
            object.put("img", img);
            object.put("text", text);
            object.put("tip", tip);
            object.put("title", title);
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
