/*
 * Card payload mapped onto card_* JSON keys like the other cards, except that picture width and
 * height are ints. They are read with optInt, so a missing or non-numeric value becomes 0 and a
 * string such as "300" is coerced to 300. encode writes the ints back as numbers and returns at
 * once for a null target. Labels go through parseLabels into mCardLabels. isShowSenderName returns
 * false here, while the text, image, audio and other card payloads return true.
 */
package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.MsgContentType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMUniversalCard3Msg extends IMMessage {

    public String cardTitle;
    public String cardPictureUrl;
    public int cardPictureWidth;
    public int cardPictureHeight;
    public String cardContent;
    public String cardVersion;
    public String cardSource;
    public String cardActionUrl;
    public String cardActionPcUrl;
    public String cardExtend;
    public String cardPrice;
    public String cardPlace;
    public List<String> mCardLabels;

    public IMUniversalCard3Msg() {
        super(MsgContentType.TYPE_UNIVERSAL_CARD3);
    }

    @Override
    public void decode(JSONObject msgDataObj) {
        cardTitle = msgDataObj.optString("card_title");
        cardPictureUrl = msgDataObj.optString("card_picture_url");
        // A result of 0 can be a real 0 or a missing key, and nothing here tells the two apart.
        cardPictureWidth = msgDataObj.optInt("card_picture_w");
        cardPictureHeight = msgDataObj.optInt("card_picture_h");
        cardContent = msgDataObj.optString("card_content");
        cardVersion = msgDataObj.optString("card_version");
        cardSource = msgDataObj.optString("card_source");
        cardActionUrl = msgDataObj.optString("card_action_url");
        cardActionPcUrl = msgDataObj.optString("card_action_pc_url");
        cardExtend = msgDataObj.optString("card_extend");
        cardPrice = msgDataObj.optString("card_price");
        cardPlace = msgDataObj.optString("card_place");
        JSONArray labelsArray = msgDataObj.optJSONArray("card_labels");
        mCardLabels = parseLabels(labelsArray);
    }

    @Override
    public String getPlainText() {
        return "[卡片消息]";
    }

    @Override
    public void encode(JSONObject msgDataObj) {
        // A null target is ignored here instead of causing a NullPointerException on put.
        if (msgDataObj == null) {
            return;
        }
        try {
            msgDataObj.put("card_title", cardTitle);
            msgDataObj.put("card_picture_url", cardPictureUrl);
            msgDataObj.put("card_picture_w", cardPictureWidth);
            msgDataObj.put("card_picture_h", cardPictureHeight);
            msgDataObj.put("card_content", cardContent);
            msgDataObj.put("card_version", cardVersion);
            msgDataObj.put("card_source", cardSource);
            msgDataObj.put("card_action_url", cardActionUrl);
            msgDataObj.put("card_action_pc_url", cardActionPcUrl);
            msgDataObj.put("card_extend", cardExtend);
            msgDataObj.put("card_price", cardPrice);
            msgDataObj.put("card_place", cardPlace);
            // When mCardLabels is null, put removes card_labels, so a card decoded without labels
            // is encoded without that key.
            JSONArray labelsArray = toLabelsArray(mCardLabels);
            msgDataObj.put("card_labels", labelsArray);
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

    private List<String> parseLabels(JSONArray jsonArray) {
        // Null or empty arrays return null, so decode sets mCardLabels to null and an empty []
        // does not survive a round trip.
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }
        // Parsed strings are appended to the existing list, or to a new ArrayList when there is
        // none.
        if (mCardLabels == null) {
            mCardLabels = new ArrayList<>();
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Each element is cast to String. A JSONException or a non-string element skips only that element.
                mCardLabels.add((String) jsonArray.get(i));
            } catch (JSONException | ClassCastException e) {
                e.printStackTrace();
            }
        }
        return mCardLabels;
    }

    private JSONArray toLabelsArray(List<String> labels) {
        // An empty list encodes as [], while null encodes as no key at all.
        if (labels == null) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for (String label : labels) {
            jsonArray.put(label);
        }
        return jsonArray;
    }
}
