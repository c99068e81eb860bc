package com.android.gmacs.msg.view;

import com.common.gmacs.msg.IMMessage;

/**
 * A location message, shown by its text (the app has no map).
 */
public class IMLocationMsgView extends IMTextMsgView {
    public IMLocationMsgView(IMMessage imMessage) {
        super(imMessage);
    }
}
