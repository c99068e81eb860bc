/*
 * Audio message payload holding a remote or local url, an optional local path and a duration.
 * encode stores all of these plus extra, while encodeForSending leaves out local_path.
 * prepareSendMessage uploads a local file through MediaToolManager and replaces mUrl with the
 * returned url, so the url sent is remote only if encodeForSending runs after its callback reports
 * success.
 */
package com.common.gmacs.msg.data;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.MediaToolManager;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.MsgContentType;

import org.json.JSONException;
import org.json.JSONObject;

public class IMAudioMsg extends IMMessage {

    public String mUrl;
    public String mLocalUrl;
    public long mDuration;

    public IMAudioMsg() {
        super(MsgContentType.TYPE_AUDIO);
    }

    /**
     * url must be non-null because startsWith is called on it. A path starting with "/" is also
     * kept as mLocalUrl, while a remote url leaves mLocalUrl null.
     */
    public IMAudioMsg(String url, long duration, String extra) {
        super(MsgContentType.TYPE_AUDIO);
        mUrl = url;
        if (url.startsWith("/")) {
            mLocalUrl = url;
        }
        mDuration = duration;
        this.extra = extra;
    }

    @Override
    public void decode(JSONObject msgDataObj) {
        mUrl = msgDataObj.optString("url");
        mDuration = msgDataObj.optLong("duration");
        // optString gives "" for a missing key, so decoded messages without local_path get an
        // empty mLocalUrl rather than null.
        mLocalUrl = msgDataObj.optString("local_path");
        extra = msgDataObj.optString("extra");
    }

    @Override
    public String getPlainText() {
        return "[语音]";
    }

    @Override
    public void encode(JSONObject msgDataObj) {
        try {
            msgDataObj.put("url", mUrl);
            msgDataObj.put("duration", mDuration);
            msgDataObj.put("local_path", mLocalUrl);
            msgDataObj.put("extra", extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encodeForSending(JSONObject msgDataObj) {
        try {
            msgDataObj.put("url", mUrl);
            msgDataObj.put("duration", mDuration);
            msgDataObj.put("extra", extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void prepareSendMessage(@NonNull final ClientManager.CallBack callBack) {
        // With an empty mUrl the callback reports an invalid path.
        if (!TextUtils.isEmpty(mUrl)) {
            // A path starting with "/" is uploaded first. mUrl is replaced only when the error
            // code is 0, and the callback gets the upload result either way.
            if (mUrl.startsWith("/")) {
                MediaToolManager.getInstance().uploadAudioFile(mUrl, new MediaToolManager.UploadListener() {
                    @Override
                    public void done(int errorCode, String errorMessage, String url) {
                        if (errorCode == 0) {
                            mUrl = url;
                        }
                        callBack.done(errorCode, errorMessage);
                    }
                });
            } else if (mUrl.regionMatches(true, 0, "http", 0, 4)) {
                callBack.done(0, "");
            } else {
                callBack.done(Gmacs.Error.ERROR_INVALID_LOCAL_PATH.getErrorCode(),
                        Gmacs.Error.ERROR_INVALID_LOCAL_PATH.getErrorMessage());
            }
        } else {
            callBack.done(Gmacs.Error.ERROR_INVALID_LOCAL_PATH.getErrorCode(),
                    Gmacs.Error.ERROR_INVALID_LOCAL_PATH.getErrorMessage());
        }
    }

    @Override
    public boolean checkDataValidity() {
        // Needs both a url and a positive duration, so a duration of 0 fails even when a url is
        // set.
        return !TextUtils.isEmpty(mUrl) && mDuration > 0;
    }

    @Override
    public boolean isShowSenderName() {
        return true;
    }
}
