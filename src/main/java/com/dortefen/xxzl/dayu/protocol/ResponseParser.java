package com.dortefen.xxzl.dayu.protocol;

import android.text.TextUtils;

import com.dortefen.xxzl.dayu.util.Logger;

import org.json.JSONObject;

public class ResponseParser {
	public HttpError error = null;

	private JSONObject json = null;

	private JSONObject parseJson(byte[] rawbytes) {
		try {
			return (JSONObject) com.dortefen.xxzl.dayu.util.ResponseParser.parseResponse(rawbytes, "utf-8");
		} catch (Exception e) {
			Logger.logException(e);
		}
		return null;
	}

	private boolean checkCode() {
		String errorCode = json.optString("code", null);

		if (TextUtils.isEmpty(errorCode)) {
			setError(HttpError.create(-4, ""));
			return false;
		}

		int code = 0;

		try {
			code = Integer.parseInt(errorCode);
		} catch (NumberFormatException e) {
			setError(HttpError.create(-4, ""));
			return false;
		}

		String msg = json.optString("msg", null);

		setError(HttpError.create(code, msg));

		if (code != 0) {
			return false;
		}

		return true;
	}

	public HttpError getError() {
		return error;
	}

	public void setError(HttpError error) {
		this.error = error;
	}

	public boolean parse(byte[] rawBytes) {
		json = parseJson(rawBytes);
		if (json == null) {
			setError(HttpError.create(-4, "json decode error"));
			return false;
		}

		return checkCode();
	}

	public JSONObject getJson() {
		return json;
	}
}
