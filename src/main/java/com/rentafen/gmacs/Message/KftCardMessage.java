/*
 * Chat message type for a card with a tip, content, title and loupanid. It is built from a React
 * Native ReadableMap, filled by decode, or set directly. encode and encodeForSending write the
 * same five keys including extra, and jsonVersion is neither read nor written. getPlainText
 * returns title.
 */
package com.rentafen.gmacs.Message;

import com.common.gmacs.msg.IMMessage;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KftCardMessage extends IMMessage {
    public String tip;
    public String content;
    public String title;
    public String loupanid;
    public String jsonVersion = "1";

    public static final String contentType = "rentafen_agentkft";

    public KftCardMessage() {
        super(contentType);
    }

    public KftCardMessage(ReadableMap messageObject) {
        super(contentType);
        // Values are read with ReadableMap.getString, so each entry is expected to hold a string.
        this.tip = messageObject.getString("tip");
        this.content = messageObject.getString("content");
        this.title = messageObject.getString("title");
        this.loupanid = messageObject.getString("loupanid");
    }

    @Override
    public void decode(JSONObject object) {
        // Missing JSON keys decode to empty strings.
        tip = object.optString("tip");
        content = object.optString("content");
        title = object.optString("title");
        loupanid = object.optString("loupanid");
        this.extra = object.optString("extra");
    }

    @Override
    public String getPlainText() {
        return title;
    }

    @Override
    public void encode(JSONObject object) {
        // A null object is skipped.
        if(object != null){
            try {
                object.put("tip", tip);
                object.put("title", title);
                object.put("content", content);
                object.put("loupanid", loupanid);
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
                // Same keys as encode, so the stored and sent forms match.
                object.put("tip", tip);
                object.put("title", title);
                object.put("content", content);
                object.put("loupanid", loupanid);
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
