package com.dortefen.xxzl.dayu.protocol;

import android.annotation.SuppressLint;

import com.dortefen.xxzl.dayu.net.ResultHandler;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class ProtocolDataReceiver implements ResultHandler {
	private ByteArrayOutputStream buffer = null;
	private HttpError error = null;
	private JSONObject result = null;
	private Ciphers.Cipher2 cipher;

	@Override
	public void begin() {
		if (buffer == null) {
			buffer = new ByteArrayOutputStream(1024);
		}
		buffer.reset();
	}

	@Override
	public void write(byte[] data, int len) {
		buffer.write(data, 0, len);

	}

	@Override
	public void end() {

	}

	public byte[] getRawBytes() {
		return buffer.toByteArray();
	}

	public JSONObject getJson() {
		return result;
	}

	public JSONObject getResult2() {
		return getJson();
	}

	@Override
	public void commit() {
		ResponseParser parser = new ResponseParser();
		byte[] rawBytes = getRawBytes();
		cipher = rawBytes.length > 0 ? Ciphers.create(rawBytes[0]) : Ciphers
				.createDefault();
		parser.parse(cipher.decode(rawBytes));
		result = parser.getJson();
		error = parser.getError();
	}

	@Override
	public HttpError getError() {
		return error;
	}

	@Override
	public Object getResult() {
		return getResult2();
	}

	@Override
	@SuppressLint("DefaultLocale")
	public String toString() {
		int error_code = (error != null) ? error.code : 0;
		String error_description = (error != null) ? error.description : "";
		String result_str = (result != null) ? result.toString() : "";

		return String
				.format("<ProtocolDataReceiver: error_code = %s, error_description = %s, \n  result = %s>",
						error_code, error_description, result_str);
	}
}
