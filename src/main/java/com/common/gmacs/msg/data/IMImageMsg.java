/*
 * Image message payload that, before sending, may compress a local image, measures it, saves the
 * message through MessageManager if anything changed, and then uploads the file through
 * ImageToolManager. mLocalUrl keeps the original path, and mUrl first names the file to upload and
 * later the remote url. During upload, progress is copied into progress and pushed to the
 * UploadImageListener set with setUploadImageListener. After the upload the message is saved
 * again, and only then is the caller's callback run.
 */
package com.common.gmacs.msg.data;

import android.text.TextUtils;

import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.ImageToolManager;
import com.common.gmacs.core.MessageManager;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.MsgContentType;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.utils.BitmapUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class IMImageMsg extends IMMessage {

    public String mUrl;
    public String mLocalUrl;
    public String mWidth;
    public String mHeight;
    /**
     * Set from each onUploading report in uploadImage, and 0 until the first report.
     */
    public int progress = 0;
    /**
     * When true, the local file is uploaded as is: it is never compressed, and nothing is deleted
     * after the upload.
     */
    boolean sendRawImage;
    UploadImageListener uploadImageListener;

    public IMImageMsg() {
        super(MsgContentType.TYPE_IMAGE);
    }

    public IMImageMsg(String url, String extra, boolean sendRawImage) {
        super(MsgContentType.TYPE_IMAGE);
        this.mUrl = url;
        this.sendRawImage = sendRawImage;
        this.extra = extra;
    }

    @Override
    public void decode(final JSONObject msgDataObj) {
        mUrl = msgDataObj.optString("url");
        mLocalUrl = msgDataObj.optString("local_path");
        mWidth = msgDataObj.optString("image_width");
        mHeight = msgDataObj.optString("image_height");
        sendRawImage = msgDataObj.optBoolean("sendRawImage");
        extra = msgDataObj.optString("extra");
    }

    @Override
    public String getPlainText() {
        return "[图片]";
    }

    @Override
    public void encode(JSONObject msgDataObj) {
        try {
            msgDataObj.put("url", mUrl);
            msgDataObj.put("local_path", mLocalUrl);
            msgDataObj.put("image_width", mWidth);
            msgDataObj.put("image_height", mHeight);
            msgDataObj.put("extra", extra);
            msgDataObj.put("sendRawImage", sendRawImage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encodeForSending(JSONObject msgDataObj) {
        try {
            msgDataObj.put("url", mUrl);
            msgDataObj.put("image_width", mWidth);
            msgDataObj.put("image_height", mHeight);
            msgDataObj.put("extra", extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void prepareSendMessage(final ClientManager.CallBack callBack) {

        // The callback is used without a null check, so callers must pass one. An empty mUrl ends
        // here with ERROR_INVALID_PARAM.
        if (!checkDataValidity()) {
            callBack.done(Gmacs.Error.ERROR_INVALID_PARAM.getErrorCode(), Gmacs.Error.ERROR_INVALID_PARAM.getErrorMessage());
            return;
        }
        // Only local paths are compressed and uploaded. messageNeedUpdate records whether a field
        // changed, in which case the stored message must be rewritten before the upload.
        if (mUrl.startsWith("/")) {
            boolean messageNeedUpdate = false;
            if (!sendRawImage) {
                // No original is recorded yet (null, or "" after decode), so the source path moves
                // to mLocalUrl and mUrl takes the compressed path. If compressImage returns the
                // same path, nothing has changed.
                if (TextUtils.isEmpty(mLocalUrl)) {
                    mLocalUrl = mUrl;
                    mUrl = BitmapUtil.compressImage(mUrl);
                    if (!TextUtils.equals(mUrl, mLocalUrl))
                        messageNeedUpdate = true;
                } else if (TextUtils.equals(mLocalUrl, mUrl)) {
                    // mUrl still equals the original, for example when an earlier compression
                    // returned the same path, so compression is tried again.
                    mUrl = BitmapUtil.compressImage(mUrl);
                    if (!TextUtils.equals(mUrl, mLocalUrl))
                        messageNeedUpdate = true;
                } else if (!new File(mUrl).exists()) {
                    // mUrl names a compressed copy that is no longer on disk, so the copy is
                    // rebuilt from the original in mLocalUrl.
                    mUrl = BitmapUtil.compressImage(mLocalUrl);
                    messageNeedUpdate = true;
                }
            }
            // Size is measured on mUrl, which is the compressed file when compression ran, and is
            // stored as decimal strings such as "640" and "480".
            if (TextUtils.isEmpty(mWidth) || TextUtils.isEmpty(mHeight)) {
                int[] imageSize = BitmapUtil.imageSize(mUrl);
                mWidth = String.valueOf(imageSize[0]);
                mHeight = String.valueOf(imageSize[1]);
                messageNeedUpdate = true;
            }
            if (messageNeedUpdate) {//更新数据库
                // Saving first means the stored copy holds the new paths and size. If the save
                // fails, the send ends with that error and no upload is made.
                MessageManager.getInstance().updateMessage(message, new ClientManager.CallBack() {
                    @Override
                    public void done(int errorCode, String errorMessage) {
                        if (errorCode == 0) {
                            uploadImage(callBack);
                        } else {
                            callBack.done(errorCode, errorMessage);
                        }
                    }
                });
            } else {
                uploadImage(callBack);
            }
        } else if (mUrl.regionMatches(true, 0, "http", 0, 4)) {
            callBack.done(0, "");
        } else {
            callBack.done(Gmacs.Error.ERROR_INVALID_LOCAL_PATH.getErrorCode(),
                    Gmacs.Error.ERROR_INVALID_LOCAL_PATH.getErrorMessage());
        }
    }

    /**
     * Uploads mUrl. On success it deletes any compressed copy, points mUrl at the remote url and
     * saves again. The caller's callback then reports the result of that save, not of the upload.
     */
    final void uploadImage(final ClientManager.CallBack callBack) {
        ImageToolManager.getInstance().uploadImageFile(mUrl, new ImageToolManager.UploadImageListener() {
            @Override
            public void onUploading(int progress) {
                // Listeners receive the wrapping Message, not the number itself.
                IMImageMsg.this.progress = progress;
                //更新进度
                if (uploadImageListener != null) {
                    uploadImageListener.onUploading(message);
                }
            }

            @Override
            public void done(int errorCode, String errorMessage, final String url) {
                if (errorCode == 0) {
                    // The uploaded file is a compressed copy only when raw sending is off and
                    // mLocalUrl names a different file. In that case the copy is deleted and the
                    // original at mLocalUrl is kept.
                    if (!sendRawImage && !TextUtils.isEmpty(mLocalUrl) && !TextUtils.equals(mLocalUrl, mUrl)) {
                        File file = new File(mUrl);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    // With raw sending, mLocalUrl can still be empty here, so the uploaded path is
                    // kept as mLocalUrl before mUrl turns remote.
                    if (TextUtils.isEmpty(mLocalUrl)) {
                        mLocalUrl = mUrl;
                    }
                    mUrl = url;
                    //更新数据库
                    MessageManager.getInstance().updateMessage(message, new ClientManager.CallBack() {
                        @Override
                        public void done(int errorCode, String errorMessage) {
                            callBack.done(errorCode, errorMessage);
                        }
                    });
                } else {
                    callBack.done(errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public boolean checkDataValidity() {
        return !TextUtils.isEmpty(mUrl);
    }

    @Override
    public boolean isShowSenderName() {
        return true;
    }

    public void setUploadImageListener(UploadImageListener uploadImageListener) {
        this.uploadImageListener = uploadImageListener;
    }

    @Override
    public String toString() {
        return "IMImageMsg{" +
                ", mUrl='" + mUrl + '\'' +
                ", mWidth=" + mWidth +
                ", mHeight=" + mHeight +
                ", progress=" + progress +
                '}';
    }

    public interface UploadImageListener {
        void onUploading(Message message);
    }
}
