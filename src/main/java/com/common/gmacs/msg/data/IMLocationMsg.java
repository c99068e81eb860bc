package com.common.gmacs.msg.data;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.MsgContentType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 位置消息: a place by its latitude, longitude and address.
 */
public class IMLocationMsg extends IMMessage {
    public double mLatitude;
    public double mLongitude;
    public String mAddress;

    public IMLocationMsg() {
        super(MsgContentType.TYPE_LOCATION);
    }

    public IMLocationMsg(double latitude, double longitude, String address) {
        super(MsgContentType.TYPE_LOCATION);
        mLatitude = latitude;
        mLongitude = longitude;
        mAddress = address;
    }

    @Override
    public void decode(JSONObject msgDataObj) {
        mLatitude = msgDataObj.optDouble("latitude");
        mLongitude = msgDataObj.optDouble("longitude");
        mAddress = msgDataObj.optString("address");
        extra = msgDataObj.optString("extra");
    }

    @Override
    public String getPlainText() {
        return "[位置]";
    }

    @Override
    public void encode(JSONObject msgDataObj) {
        try {
            msgDataObj.put("latitude", mLatitude);
            msgDataObj.put("longitude", mLongitude);
            msgDataObj.put("address", mAddress);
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
        return true;
    }
}
