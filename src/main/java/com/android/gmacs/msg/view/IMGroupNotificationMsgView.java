package com.android.gmacs.msg.view;

import com.common.gmacs.msg.IMMessage;

/**
 * A group notice (someone joined, left, renamed the group), shown as a tip.
 */
public class IMGroupNotificationMsgView extends IMTipMsgView {
    public IMGroupNotificationMsgView(IMMessage imMessage) {
        super(imMessage);
    }
}
