package com.android.gmacs.msg.view;

import com.common.gmacs.msg.IMMessage;

/**
 * A call record, shown by its text.
 */
public class IMCallMsgView extends IMTextMsgView {
    public IMCallMsgView(IMMessage imMessage) {
        super(imMessage);
    }
}
