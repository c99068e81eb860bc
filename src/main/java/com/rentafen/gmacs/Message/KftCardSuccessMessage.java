/*
 * Chat message type carrying tip, title, deviceid, phone, project and time, all kept as strings.
 * It has no map constructor, so fields are set directly or by decode. encode and encodeForSending
 * write the same seven keys including extra, and both skip a null object. jsonVersion is neither
 * read nor written, and getPlainText returns title.
 */
package com.rentafen.gmacs.Message;

import com.common.gmacs.msg.IMMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class KftCardSuccessMessage extends IMMessage {
    public String tip;
    public String title;
    public String deviceid;
    public String phone;
    public String project;
    public String time;
    public String jsonVersion = "1";

    /**
     * Passed to IMMessage by the constructor to tag this message kind.
     */
    public static final String contentType = "rentafen_signup_success";

    public KftCardSuccessMessage() {
        super(contentType);
    }

    @Override
    public void decode(JSONObject object) {
        // Missing keys decode to empty strings, and time is kept as text, not parsed.
        tip = object.optString("tip");
        title = object.optString("title");
        deviceid = object.optString("deviceid");
        phone = object.optString("phone");
        project = object.optString("project");
        time = object.optString("time");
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
                object.put("deviceid", deviceid);
                object.put("phone", phone);
                object.put("project", project);
                object.put("time", time);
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
                // Same keys as encode.
                object.put("tip", tip);
                object.put("title", title);
                object.put("deviceid", deviceid);
                object.put("phone", phone);
                object.put("project", project);
                object.put("time", time);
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
