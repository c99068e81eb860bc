/*
 * Abstract base for chat message payloads. Each subclass fills its fields from a JSON object in
 * decode, writes them back in encode for storage or in encodeForSending for the wire, and may
 * override prepareSendMessage and checkDataValidity. The message field points back to the wrapping
 * Message and is transient, so Java serialization skips it.
 */
package com.common.gmacs.msg;

import com.common.gmacs.core.ClientManager;
import com.common.gmacs.parse.message.Message;

import org.json.JSONObject;

/**
 * 消息基类
 */
public abstract class IMMessage {
    /**
     * 消息对应的类型
     */
    public String showType;
    public String extra;
    public String chatTimeStyle;
    public transient Message message;
    private boolean notice = true;

    public IMMessage(String type) {
        this.showType = type;
    }

    public boolean isNotice() {
        return notice;
    }

    public void setNotice(boolean notice) {
        this.notice = notice;
    }

    abstract public void decode(JSONObject msgDataObj);

    abstract public String getPlainText();

    abstract public void encode(JSONObject msgDataObj);

    abstract public void encodeForSending(JSONObject msgDataObj);

    /**
     * With nothing to upload, the default reports success at once (code 0, null message), and a
     * null callback is ignored.
     */
    public void prepareSendMessage(ClientManager.CallBack callBack) {
        if (callBack != null) {
            callBack.done(0, null);
        }
    }

    abstract public boolean isShowSenderName();

    public boolean checkDataValidity() {
        return true;
    }
}
