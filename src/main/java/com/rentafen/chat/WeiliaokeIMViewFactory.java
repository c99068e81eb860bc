/*
 * Chooses the view object that renders each chat message. The base factory is asked first, and a
 * universal_card3 message is then forced to the paixianchang card view. Only when no view has been
 * chosen yet is the message's showType matched against the custom card strings. The chat adapter
 * assigns row types from the same showType values, so both mappings must change together.
 */
package com.rentafen.chat;

import com.android.gmacs.msg.IMViewFactory;
import com.android.gmacs.msg.view.IMMessageView;
import com.rentafen.chat.view.IMComentCardMsgView;
import com.rentafen.chat.view.IMCommentSuccessCardMsgView;
import com.rentafen.chat.view.IMFangyuanCardMsgView;
import com.rentafen.chat.view.IMHouseTypeCardMsgView;
import com.rentafen.chat.view.IMInviteCallCardMsgView;
import com.rentafen.chat.view.IMLoupanCardMsgView;
import com.rentafen.chat.view.IMPaixianchangCardMsgView;
import com.rentafen.chat.view.IMRichContentOneMsgView;
import com.common.gmacs.msg.IMMessage;

public class WeiliaokeIMViewFactory extends IMViewFactory {
    @Override
    public IMMessageView createItemView(IMMessage msgBean) {
        IMMessageView view = super.createItemView(msgBean);
        // Overrides whatever the base factory returned, because this check runs before the null
        // test below.
        if ("universal_card3".equals(msgBean.showType)) {
            view = new IMPaixianchangCardMsgView(msgBean);
        }
        // Reached only for messages the base factory did not recognize; a null showType here would
        // throw, as any String switch does.
        if (view == null) {
            switch (msgBean.showType) {
                case WeiliaokeMsgContentType.TYPE_RICH_CONTENT1:
                    view = new IMRichContentOneMsgView(msgBean);
                    break;
                case WeiliaokeMsgContentType.TYPE_FANGYUAN_CARD:
                    view = new IMFangyuanCardMsgView(msgBean);
                    break;
                case WeiliaokeMsgContentType.TYPE_COMMENT_SUCC_CARD:
                    view = new IMCommentSuccessCardMsgView(msgBean);
                    break;
                case WeiliaokeMsgContentType.TYPE_LOUPAN_CARD:
                    view = new IMLoupanCardMsgView(msgBean);
                    break;
                case WeiliaokeMsgContentType.TYPE_PAIXIANCHANG_CARD:
                    view = new IMPaixianchangCardMsgView(msgBean);
                    break;
                case WeiliaokeMsgContentType.TYPE_COMMENT_CARD:
                    view = new IMComentCardMsgView(msgBean);
                    break;
                case WeiliaokeMsgContentType.TYPE_HOUSE_TYPE_CARD:
                    view = new IMHouseTypeCardMsgView(msgBean);
                    break;
                case WeiliaokeMsgContentType.TYPE_INVITE_CALL_CARD:
                    view = new IMInviteCallCardMsgView(msgBean);
                    break;
                // Unknown custom types leave view null, and null is returned.
                default:
                    break;
            }
        }
        return view;
    }
}
