package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.MsgContentType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Universal card 4: a picture card with a list of content items.
 */
public class IMUniversalCard4Msg extends IMMessage {
    public String cardTitle;
    public String cardPictureUrl;
    public int cardPictureWidth;
    public int cardPictureHeight;
    public String cardSource;
    public JSONArray cardContentItems;
    public String cardVersion;
    public String cardActionUrl;
    public String cardActionPcUrl;
    public String cardExtend;
    public String cardPrice;
    public String cardPlace;

    public IMUniversalCard4Msg() {
        super(MsgContentType.TYPE_UNIVERSAL_CARD4);
    }

    @Override
    public void decode(JSONObject msgDataObj) {
        cardTitle = msgDataObj.optString("card_title");
        cardPictureUrl = msgDataObj.optString("card_picture_url");
        cardPictureWidth = msgDataObj.optInt("card_picture_w");
        cardPictureHeight = msgDataObj.optInt("card_picture_h");
        cardSource = msgDataObj.optString("card_source");
        cardContentItems = msgDataObj.optJSONArray("card_content_items");
        cardVersion = msgDataObj.optString("card_version");
        cardActionUrl = msgDataObj.optString("card_action_url");
        cardActionPcUrl = msgDataObj.optString("card_action_pc_url");
        cardExtend = msgDataObj.optString("card_extend");
        cardPrice = msgDataObj.optString("card_price");
        cardPlace = msgDataObj.optString("card_place");
        extra = msgDataObj.optString("extra");
    }

    @Override
    public String getPlainText() {
        return "[卡片消息]";
    }

    @Override
    public void encode(JSONObject msgDataObj) {
        try {
            msgDataObj.put("card_title", cardTitle);
            msgDataObj.put("card_picture_url", cardPictureUrl);
            msgDataObj.put("card_picture_w", cardPictureWidth);
            msgDataObj.put("card_picture_h", cardPictureHeight);
            msgDataObj.put("card_source", cardSource);
            msgDataObj.put("card_content_items", cardContentItems);
            msgDataObj.put("card_version", cardVersion);
            msgDataObj.put("card_action_url", cardActionUrl);
            msgDataObj.put("card_action_pc_url", cardActionPcUrl);
            msgDataObj.put("card_extend", cardExtend);
            msgDataObj.put("card_price", cardPrice);
            msgDataObj.put("card_place", cardPlace);
            msgDataObj.put("extra", extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encodeForSending(JSONObject msgDataObj) {
        encode(msgDataObj);
    }

    @Override
    public boolean isShowSenderName() {
        return false;
    }
}
