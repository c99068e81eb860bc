package com.android.gmacs.msg.view;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.gmacs.R;
import com.android.gmacs.view.NetworkImageView;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMImageMsg;

import java.io.File;

/**
 * An image message: the local file while it is there (own sends), else the uploaded picture.
 */
public class IMImageMsgView extends IMMessageView {
    private NetworkImageView mPic;

    public IMImageMsgView(IMMessage imMessage) {
        super(imMessage);
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup parentView, int maxWidth) {
        mContentView = inflater.inflate(R.layout.gmacs_image_msg, parentView, false);
        mPic = (NetworkImageView) mContentView;
        mPic.setMaxWidth(maxWidth);
        setDeleteOnLongClick();
        return mContentView;
    }

    @Override
    public void setDataForView(IMMessage imMessage) {
        super.setDataForView(imMessage);
        IMImageMsg image = (IMImageMsg) imMessage;
        String url = !TextUtils.isEmpty(image.mLocalUrl) && new File(image.mLocalUrl).exists()
                ? Uri.fromFile(new File(image.mLocalUrl)).toString() : image.mUrl;
        mPic.setDefaultImageResId(R.drawable.wchat_universal_card_img_default)
                .setErrorImageResId(R.drawable.wchat_universal_card_img_default)
                .setImageUrl(url);
    }
}
