package com.android.gmacs.msg.view;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMUniversalCard1Msg;

/**
 * Universal card 1: a text card with labels.
 */
public class IMUniversalCard1MsgView extends IMUniversalCardMsgView {
    public IMUniversalCard1MsgView(IMMessage imMessage) {
        super(imMessage);
    }

    @Override
    public void setDataForView(IMMessage imMessage) {
        super.setDataForView(imMessage);
        IMUniversalCard1Msg card = (IMUniversalCard1Msg) imMessage;
        showCard(card.mCardTitle, null, card.mCardContent, card.mCardLabels, card.mCardPlace, card.mCardPrice, card.mCardActionUrl);
    }
}
