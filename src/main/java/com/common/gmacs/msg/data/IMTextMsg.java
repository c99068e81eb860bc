/*
 * Text message payload whose content is mMsg, a CharSequence so that styled text can be held.
 * encodeForSending writes exactly what encode writes: the "msg" and "extra" keys.
 */
package com.common.gmacs.msg.data;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.MsgContentType;
import com.common.gmacs.msg.format.Format;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文本消息
 */
public class IMTextMsg extends IMMessage {

    public CharSequence mMsg;
    public SpannableStringBuilder spannableString;

    public IMTextMsg() {
        super(MsgContentType.TYPE_TEXT);
    }

    public IMTextMsg(CharSequence mMsg, String extra) {
        super(MsgContentType.TYPE_TEXT);
        this.mMsg = mMsg;
        this.extra = extra;
    }

    @Override
    public void decode(JSONObject msgDataObj) {
        extra = msgDataObj.optString("extra");
        // Decoding prefers text rebuilt from extra by Format.getFormattedText. The plain "msg"
        // value is used only when that result is null or empty.
        mMsg = Format.getFormattedText(extra);
        if (TextUtils.isEmpty(mMsg)) {
            mMsg = msgDataObj.optString("msg");
        }
    }

    @Override
    public String getPlainText() {
        // A null mMsg gives "" instead of throwing.
        return mMsg == null ? "" : mMsg.toString();
    }

    @Override
    public void encode(JSONObject msgDataObj) {
        try {
            msgDataObj.put("msg", mMsg);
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
        // Null or empty text fails the check, so a message of "" is invalid.
        return !TextUtils.isEmpty(mMsg);
    }

    @Override
    public boolean isShowSenderName() {
        return true;
    }

    @Override
    public String toString() {
        return "IMTextMsg{" +
                "mMsg='" + mMsg + '\'' +
                '}';
    }
}
