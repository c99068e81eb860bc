package com.dortefen.wmdalite.model;

/**
 * Why a request failed: an HTTP status or -1 for no answer, and a text.
 */
public class ErrorInfo {
	public final int code;
	public final String message;

	public ErrorInfo(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		return "code:" + code + " message:" + message;
	}
}
