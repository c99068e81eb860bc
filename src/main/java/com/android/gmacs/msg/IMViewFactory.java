/*
 * Maps an IM message to the view object that renders it, choosing the view class by the message's
 * showType string. Each call builds a new view bound to the given message, and an unrecognised
 * type yields null, so callers must handle that case.
 */
package com.android.gmacs.msg;

import com.android.gmacs.msg.view.IMAudioMsgView;
import com.android.gmacs.msg.view.IMCallMsgView;
import com.android.gmacs.msg.view.IMGroupNotificationMsgView;
import com.android.gmacs.msg.view.IMImageMsgView;
import com.android.gmacs.msg.view.IMLocationMsgView;
import com.android.gmacs.msg.view.IMMessageView;
import com.android.gmacs.msg.view.IMTextMsgView;
import com.android.gmacs.msg.view.IMTipMsgView;
import com.android.gmacs.msg.view.IMUniversalCard1MsgView;
import com.android.gmacs.msg.view.IMUniversalCard2MsgView;
import com.android.gmacs.msg.view.IMUniversalCard3MsgView;
import com.android.gmacs.msg.view.IMUniversalCard4MsgView;
import com.android.gmacs.msg.view.IMUniversalCard5MsgView;
import com.common.gmacs.msg.IMMessage;

public class IMViewFactory {

    /**
     * Returns a fresh view on every call; nothing is cached, so two calls with the same message
     * give two distinct view objects.
     */
    public IMMessageView createItemView(IMMessage message) {
        IMMessageView resultView = null;
        // A String switch matches with equals and is case-sensitive, so "Text" matches no case; a
        // null showType throws NullPointerException before any case is tried.
        switch (message.showType) {
            case "text":
                resultView = new IMTextMsgView(message);
                break;
            case "image":
                resultView = new IMImageMsgView(message);
                break;
            case "audio":
                resultView = new IMAudioMsgView(message);
                break;
            case "location":
                resultView = new IMLocationMsgView(message);
                break;
            case "tip":
                resultView = new IMTipMsgView(message);
                break;
            case "operation_tip":
                resultView = new IMGroupNotificationMsgView(message);
                break;
            case "call":
                resultView = new IMCallMsgView(message);
                break;
            case "universal_card1":
                resultView = new IMUniversalCard1MsgView(message);
                break;
            case "universal_card2":
                resultView = new IMUniversalCard2MsgView(message);
                break;
            case "universal_card3":
                resultView = new IMUniversalCard3MsgView(message);
                break;
            case "universal_card4":
                resultView = new IMUniversalCard4MsgView(message);
                break;
            case "universal_card5":
                resultView = new IMUniversalCard5MsgView(message);
                break;
        }
        // For example, showType "video" matches no case, leaves resultView at its initial null,
        // and null is returned here.
        return resultView;
    }

}
