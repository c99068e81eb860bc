package com.android.gmacs.msg.view;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMUniversalCard2Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * Universal card 2: a card with a picture and labels.
 */
public class IMUniversalCard2MsgView extends IMUniversalCardMsgView {
    public IMUniversalCard2MsgView(IMMessage imMessage) {
        super(imMessage);
    }

    @Override
    public void setDataForView(IMMessage imMessage) {
        super.setDataForView(imMessage);
        IMUniversalCard2Msg card = (IMUniversalCard2Msg) imMessage;
        List<String> labels = new ArrayList<>();
        for (int i = 0; card.mCardLabels != null && i < card.mCardLabels.length(); i++) {
            labels.add(card.mCardLabels.optString(i));
        }
        showCard(card.mCardTitle, card.mCardPictureUrl, card.mCardContent, labels, card.mCardPlace, card.mCardPrice, card.mCardActionUrl);
    }
}
