package com.android.gmacs.msg.view;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMUniversalCard3Msg;

/**
 * Universal card 3: a card with a picture, content, labels, place and price.
 */
public class IMUniversalCard3MsgView extends IMUniversalCardMsgView {
    public IMUniversalCard3MsgView(IMMessage imMessage) {
        super(imMessage);
    }

    @Override
    public void setDataForView(IMMessage imMessage) {
        super.setDataForView(imMessage);
        IMUniversalCard3Msg card = (IMUniversalCard3Msg) imMessage;
        showCard(card.cardTitle, card.cardPictureUrl, card.cardContent, card.mCardLabels, card.cardPlace, card.cardPrice, card.cardActionUrl);
    }
}
