package com.common.gmacs.msg.data;

import android.text.TextUtils;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.MsgContentType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tip line shown in the middle of the talk.
 */
public class IMTipMsg extends IMMessage {
    public CharSequence mText;

    public IMTipMsg() {
        super(MsgContentType.TYPE_TIP);
    }

    @Override
    public void decode(JSONObject msgDataObj) {
        mText = msgDataObj.optString("text");
        extra = msgDataObj.optString("extra");
    }

    @Override
    public String getPlainText() {
        return mText == null ? "" : mText.toString();
    }

    @Override
    public void encode(JSONObject msgDataObj) {
        try {
            msgDataObj.put("text", mText == null ? null : mText.toString());
            msgDataObj.put("extra", extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encodeForSending(JSONObject msgDataObj) {
        encode(msgDataObj);
    }

    @Override
    public boolean checkDataValidity() {
        return !TextUtils.isEmpty(mText);
    }

    @Override
    public boolean isShowSenderName() {
        return false;
    }
}
