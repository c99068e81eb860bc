package com.android.gmacs.msg.view;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMUniversalCard4Msg;

import org.json.JSONObject;

/**
 * Universal card 4: a card with a picture whose content is a list of items, one line each.
 */
public class IMUniversalCard4MsgView extends IMUniversalCardMsgView {
    public IMUniversalCard4MsgView(IMMessage imMessage) {
        super(imMessage);
    }

    @Override
    public void setDataForView(IMMessage imMessage) {
        super.setDataForView(imMessage);
        IMUniversalCard4Msg card = (IMUniversalCard4Msg) imMessage;
        StringBuilder content = new StringBuilder();
        for (int i = 0; card.cardContentItems != null && i < card.cardContentItems.length(); i++) {
            Object item = card.cardContentItems.opt(i);
            // An item is a line of text, or an object with a title and a content.
            String line = item instanceof JSONObject ? ((JSONObject) item).optString("title") + " " + ((JSONObject) item).optString("content") : String.valueOf(item);
            content.append(i == 0 ? "" : "\n").append(line.trim());
        }
        showCard(card.cardTitle, card.cardPictureUrl, content, null, card.cardPlace, card.cardPrice, card.cardActionUrl);
    }
}
