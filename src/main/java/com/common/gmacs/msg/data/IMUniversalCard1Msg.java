/*
 * Card payload with text fields and a list of string labels, each mapped to a card_* JSON key.
 * decode reads every text key with optString, so a missing key gives "". encode writes the fields
 * back, and because org.json's put removes a key whose value is null, null fields are left out of
 * the output. encodeForSending is the same as encode.
 */
package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.MsgContentType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMUniversalCard1Msg extends IMMessage {

    public String mCardTitle;
    public String mCardContent;
    public String mCardVersion;
    public String mCardSource;
    public String mCardActionUrl;
    public String mCardActionPCUrl;
    public String mCardExtend;
    public String mCardPrice;
    public String mCardPlace;
    public List<String> mCardLabels;

    public IMUniversalCard1Msg() {
        super(MsgContentType.TYPE_UNIVERSAL_CARD1);
    }

    @Override
    public void decode(JSONObject msgDataObj) {
        mCardTitle = msgDataObj.optString("card_title");
        mCardContent = msgDataObj.optString("card_content");
        mCardVersion = msgDataObj.optString("card_version");
        mCardSource = msgDataObj.optString("card_source");
        mCardActionUrl = msgDataObj.optString("card_action_url");
        mCardActionPCUrl = msgDataObj.optString("card_action_pc_url");
        mCardExtend = msgDataObj.optString("card_extend");
        mCardPrice = msgDataObj.optString("card_price");
        mCardPlace = msgDataObj.optString("card_place");
        JSONArray labelsArray = msgDataObj.optJSONArray("card_labels");
        // parseLabels fills mCardLabels itself and also returns it, and a missing or empty
        // card_labels array leaves mCardLabels null.
        mCardLabels = parseLabels(labelsArray);
    }

    @Override
    public String getPlainText() {
        return "[卡片消息]";
    }

    @Override
    public void encode(JSONObject msgDataObj) {
        try {
            msgDataObj.put("card_title", mCardTitle);
            msgDataObj.put("card_content", mCardContent);
            msgDataObj.put("card_version", mCardVersion);
            msgDataObj.put("card_source", mCardSource);
            msgDataObj.put("card_action_url", mCardActionUrl);
            msgDataObj.put("card_action_pc_url", mCardActionPCUrl);
            msgDataObj.put("card_extend", mCardExtend);
            msgDataObj.put("card_price", mCardPrice);
            msgDataObj.put("card_place", mCardPlace);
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
        return true;
    }

    private List<String> parseLabels(JSONArray jsonArray) {
        // Null and empty arrays both give null, so an empty list encoded as [] decodes back as
        // null.
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }
        // Elements are appended to the existing list if there is one, otherwise to a new
        // ArrayList.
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
        // Null labels give null, and put then drops card_labels from the output. An empty list
        // gives [].
        if (labels == null) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < labels.size(); i++) {
            jsonArray.put(labels.get(i));
        }
        return jsonArray;
    }

}
