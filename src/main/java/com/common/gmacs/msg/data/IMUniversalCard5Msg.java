package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.MsgContentType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Universal card 5: a list of sub-items, each with title, content, picture, link and labels.
 */
public class IMUniversalCard5Msg extends IMMessage {
    public List<CardContentItem> mCardContentItems;
    public String mCardListUrl;
    public String mCardExtend;

    public static class CardContentItem {
        public String cardSubTitle;
        public String cardSubContent;
        public String cardSubPictureUrl;
        public String cardSubActionUrl;
        public List<String> mLabelsList;
    }

    public IMUniversalCard5Msg() {
        super(MsgContentType.TYPE_UNIVERSAL_CARD5);
    }

    @Override
    public void decode(JSONObject msgDataObj) {
        mCardListUrl = msgDataObj.optString("card_list_url");
        mCardExtend = msgDataObj.optString("card_extend");
        extra = msgDataObj.optString("extra");
        JSONArray items = msgDataObj.optJSONArray("card_content_items");
        mCardContentItems = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject object = items.optJSONObject(i);
            CardContentItem item = new CardContentItem();
            item.cardSubTitle = object.optString("card_sub_title");
            item.cardSubContent = object.optString("card_sub_content");
            item.cardSubPictureUrl = object.optString("card_sub_picture_url");
            item.cardSubActionUrl = object.optString("card_sub_action_url");
            item.mLabelsList = new ArrayList<>();
            JSONArray labels = object.optJSONArray("card_sub_labels");
            for (int j = 0; labels != null && j < labels.length(); j++) {
                item.mLabelsList.add(labels.optString(j));
            }
            mCardContentItems.add(item);
        }
    }

    @Override
    public String getPlainText() {
        return "[卡片消息]";
    }

    @Override
    public void encode(JSONObject msgDataObj) {
        try {
            msgDataObj.put("card_list_url", mCardListUrl);
            msgDataObj.put("card_extend", mCardExtend);
            msgDataObj.put("extra", extra);
            if (mCardContentItems != null) {
                JSONArray items = new JSONArray();
                for (CardContentItem item : mCardContentItems) {
                    items.put(new JSONObject().put("card_sub_title", item.cardSubTitle)
                            .put("card_sub_content", item.cardSubContent)
                            .put("card_sub_picture_url", item.cardSubPictureUrl)
                            .put("card_sub_action_url", item.cardSubActionUrl)
                            .put("card_sub_labels", item.mLabelsList == null ? null : new JSONArray(item.mLabelsList)));
                }
                msgDataObj.put("card_content_items", items);
            }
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
