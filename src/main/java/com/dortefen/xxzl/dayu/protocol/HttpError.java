package com.dortefen.xxzl.dayu.protocol;

public class HttpError {
	public int code = 0;
	public String description = "";

	public static HttpError create(int code, String description) {
		HttpError result = new HttpError();

		result.code = code;

		if (description != null)
			result.description = description;

		return result;
	}

	@Override
	public String toString() {
		return "HttpError:<code:" + code + ", description " + description + ">";
	}
}
