package com.android.gmacs.msg.view;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMLocationMsg;

/**
 * A location message, shown by its address (the app has no map).
 */
public class IMLocationMsgView extends IMTextMsgView {
    public IMLocationMsgView(IMMessage imMessage) {
        super(imMessage);
    }

    @Override
    public void setDataForView(IMMessage imMessage) {
        super.setDataForView(imMessage);
        mText.setText(((IMLocationMsg) imMessage).mAddress);
    }
}
