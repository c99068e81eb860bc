package com.dortefen.xxzl.dayu.protocol;

import com.dortefen.xxzl.dayu.net.HttpConnection;
import com.dortefen.xxzl.dayu.net.ResponseCallback;
import com.dortefen.xxzl.dayu.util.Logger;

import org.json.JSONObject;

public abstract class JsonCallback implements ResponseCallback {
    public abstract void onResponse(HttpConnection connection, HttpError error,
			JSONObject result);

	@Override
	public void onResult(HttpConnection connection, HttpError error,
			Object result) {
		JSONObject json = null;
		if (error.code == 2) {
			DeviceInfo2.noop();
		}
		if (result != null) {
			try {
				json = (JSONObject) result;
				Logger.logTagged("ProtocolJsonCallback", "connection callback: error = "+error.toString());
			} catch (Exception e) {
				Logger.logException(e);
			}
		} else {
			Logger.logTagged("ProtocolJsonCallback", "ADHttpConnection callback: error = "+error.toString());
		}
		this.onResponse(connection, error, json);
	}
}
