package com.dortefen.xxzl.dayu.protocol;

import com.dortefen.xxzl.dayu.net.HttpRequest;
import com.dortefen.xxzl.dayu.util.AppUtils;
import com.dortefen.xxzl.dayu.util.CryptoUtils;

import java.util.HashMap;

public class CollectConnection extends HttpRequest {

	private Ciphers.Cipher2 cipher = null;

	public CollectConnection(Ciphers.Cipher2 cipher) {
		this.cipher = cipher;
	}

	@Override
	public String getUrl() {
		return "http://collector.example/app/collect";
	}

	@Override
	public byte[] getBody() {
		try {
			String paramsJson = new ParamsEncoder(buildParams()).toJson();
			String jsonString = CryptoUtils.aesEncrypt(
					"ENCRYPT_KEY_HERE", paramsJson);
			HashMap<String,String>httpParams=new HashMap<>();
			httpParams.put("key",jsonString);
			FormEncoder encoder = new FormEncoder(httpParams);
			return cipher.encode(encoder.encode());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public HashMap<String, String> getHeaders() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type",
				"application/x-www-form-urlencoded;charset=utf-8");
		return headers;
	}

	public HashMap<String, String> buildParams() {
		return DeviceInfo2.buildDeviceInfo(AppUtils
				.getContext());

	}

}
