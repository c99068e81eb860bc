package com.dortefen.xxzl.dayu.protocol;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Encodes parameters as a form body, k=v&..., URL-encoded in UTF-8.
 */
public class FormEncoder {

	private HashMap<String, String> params;

	public FormEncoder(HashMap<String, String> params) {
		this.params = params;
	}

	public byte[] encode() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		}
		return sb.toString().getBytes("UTF-8");
	}
}
