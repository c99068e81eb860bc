package com.dortefen.wmdalite.error;

/**
 * The same failure under the name the event upload uses.
 */
public class ErrorInfo extends com.dortefen.wmdalite.model.ErrorInfo {
	public ErrorInfo(int code, String message) {
		super(code, message);
	}
}
