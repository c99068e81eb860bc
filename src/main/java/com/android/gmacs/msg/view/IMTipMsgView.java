package com.android.gmacs.msg.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.gmacs.R;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMTipMsg;

/**
 * A tip in the middle of the list, in small grey text.
 */
public class IMTipMsgView extends IMMessageView {
    protected TextView mTip;

    public IMTipMsgView(IMMessage imMessage) {
        super(imMessage);
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup parentView, int maxWidth) {
        mContentView = inflater.inflate(R.layout.gmacs_tip_msg, parentView, false);
        mTip = (TextView) mContentView.findViewById(R.id.tip_text);
        mTip.setMaxWidth(maxWidth);
        return mContentView;
    }

    @Override
    public void setDataForView(IMMessage imMessage) {
        super.setDataForView(imMessage);
        mTip.setText(imMessage instanceof IMTipMsg ? ((IMTipMsg) imMessage).mText : imMessage.getPlainText());
    }
}
