package com.rentafen.gmacs.Message;

import com.common.gmacs.msg.IMMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Received rich content card: image, title, description and a link.
 */
public class RichContent1Card extends IMMessage {
    public String img;
    public String title;
    public String desc;
    public String url;

    public static final String contentType = "rentafen_richcontent1";

    public RichContent1Card() {
        super(contentType);
    }

    @Override
    public void decode(JSONObject object) {
        img = object.optString("img");
        title = object.optString("title");
        desc = object.optString("desc");
        url = object.optString("url");
        this.extra = object.optString("extra");
    }

    @Override
    public String getPlainText() {
        return title;
    }

    @Override
    public void encode(JSONObject object) {
        if (object != null) {
            try {
                object.put("img", img);
                object.put("title", title);
                object.put("desc", desc);
                object.put("url", url);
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
