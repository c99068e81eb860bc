/*
 * Card payload with a picture, text fields and labels, mapped onto card_* JSON keys. Picture width
 * and height are kept as strings, so a numeric 300 decodes as "300". Labels are held twice:
 * mCardLabels keeps the raw array from decode, while mLabelsList holds the parsed strings and is
 * the only one encode writes from. Missing keys decode as "", and encode drops null fields because
 * org.json's put removes null values.
 */
package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.MsgContentType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMUniversalCard2Msg extends IMMessage {

    public String mCardTitle;
    public String mCardPictureUrl;
    public String mCardPictureWidth;
    public String mCardPictureHeight;
    public String mCardContent;
    public String mCardVersion;
    public String mCardSource;
    public String mCardActionUrl;
    public String mCardActionPCUrl;
    public String mCardExtend;
    public String mCardPrice;
    public String mCardPlace;
    public JSONArray mCardLabels;
    /**
     * Starts as an empty list, so encode writes card_labels as [] even when no labels were
     * decoded. For example, decoding {} leaves mCardLabels null and mLabelsList empty.
     */
    public List<String> mLabelsList = new ArrayList<>();

    public IMUniversalCard2Msg() {
        super(MsgContentType.TYPE_UNIVERSAL_CARD2);
    }

    @Override
    public void decode(JSONObject msgDataObj) {
        mCardTitle = msgDataObj.optString("card_title");
        mCardPictureUrl = msgDataObj.optString("card_picture_url");
        mCardPictureWidth = msgDataObj.optString("card_picture_w");
        mCardPictureHeight = msgDataObj.optString("card_picture_h");
        mCardContent = msgDataObj.optString("card_content");
        mCardVersion = msgDataObj.optString("card_version");
        mCardSource = msgDataObj.optString("card_source");
        mCardActionUrl = msgDataObj.optString("card_action_url");
        mCardActionPCUrl = msgDataObj.optString("card_action_pc_url");
        mCardExtend = msgDataObj.optString("card_extend");
        mCardPrice = msgDataObj.optString("card_price");
        mCardPlace = msgDataObj.optString("card_place");
        mCardLabels = msgDataObj.optJSONArray("card_labels");
        // The return value is ignored, since parseLabels works by appending to mLabelsList.
        parseLabels(mCardLabels);
    }

    @Override
    public String getPlainText() {
        return "[卡片消息]";
    }

    @Override
    public void encode(JSONObject msgDataObj) {
        try {
            msgDataObj.put("card_title", mCardTitle);
            msgDataObj.put("card_picture_url", mCardPictureUrl);
            msgDataObj.put("card_picture_w", mCardPictureWidth);
            msgDataObj.put("card_picture_h", mCardPictureHeight);
            msgDataObj.put("card_content", mCardContent);
            msgDataObj.put("card_version", mCardVersion);
            msgDataObj.put("card_source", mCardSource);
            msgDataObj.put("card_action_url", mCardActionUrl);
            msgDataObj.put("card_action_pc_url", mCardActionPCUrl);
            msgDataObj.put("card_extend", mCardExtend);
            msgDataObj.put("card_price", mCardPrice);
            msgDataObj.put("card_place", mCardPlace);
            // Changes made to mCardLabels after decode are not written out, because only
            // mLabelsList is.
            JSONArray labelsArray = toLabelsArray(mLabelsList);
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
        // A null or empty array adds nothing, returns null and leaves mLabelsList as it was.
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Each element is cast to String. A JSONException or a non-string element, such as
                // the number 5, is skipped and the loop goes on.
                mLabelsList.add((String) jsonArray.get(i));
            } catch (JSONException | ClassCastException e) {
                e.printStackTrace();
            }
        }
        return mLabelsList;
    }

    private JSONArray toLabelsArray(List<String> labels) {
        // labels is null only if mLabelsList was set to null from outside, and put then drops
        // card_labels.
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
