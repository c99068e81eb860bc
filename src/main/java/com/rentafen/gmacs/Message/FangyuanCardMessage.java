/*
 * Chat message type for a property card with three text lines, a bold line, an image, a trade
 * type, a link, a video flag and an info string. It has no map constructor, so fields are set
 * directly or by decode. encode and encodeForSending write the same ten keys, and jsonVersion is
 * neither read nor written. getPlainText shows text1.
 */
package com.rentafen.gmacs.Message;

import com.common.gmacs.msg.IMMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class FangyuanCardMessage extends IMMessage {
    public String text1;
    public String text2;
    public String text3;
    public String bold3;
    public String image;
    public String tradeType;
    public String url;
    /**
     * Held and sent as a string, not a boolean; decode reads it with optString, so a JSON true
     * becomes "true".
     */
    public String hasVideo;
    public String info;
    public String jsonVersion = "1";

    public static final String contentType = "rentafen_propertycardv2";

    public FangyuanCardMessage() {
        super(contentType);
    }

    @Override
    public void decode(JSONObject object) {
        // Each missing key decodes to an empty string.
        text1 = object.optString("text1");
        text2 = object.optString("text2");
        text3 = object.optString("text3");
        bold3 = object.optString("bold3");
        image = object.optString("image");
        tradeType = object.optString("tradeType");
        url = object.optString("url");
        hasVideo = object.optString("hasVideo");
        info = object.optString("info");

        // extra is the inherited field; it is stored and sent alongside the card fields.
        this.extra = object.optString("extra");
    }

    @Override
    public String getPlainText() {
        return text1;
    }

    @Override
    public void encode(JSONObject object) {
        // A null object is skipped rather than written to.
        if(object != null){
            try {
                object.put("text1", text1);
                object.put("text2", text2);
                object.put("text3", text3);
                object.put("bold3", bold3);
                object.put("image", image);
                object.put("tradeType", tradeType);
                object.put("url", url);
                object.put("hasVideo", hasVideo);
                object.put("info", info);
                object.put("extra", extra);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void encodeForSending(JSONObject object) {
        // Mirrors encode key for key.
        if(object != null){
            try {
                object.put("text1", text1);
                object.put("text2", text2);
                object.put("text3", text3);
                object.put("bold3", bold3);
                object.put("image", image);
                object.put("tradeType", tradeType);
                object.put("url", url);
                object.put("hasVideo", hasVideo);
                object.put("info", info);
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
