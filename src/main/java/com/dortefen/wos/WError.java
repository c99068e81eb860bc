package com.dortefen.wos;

/**
 * WOS上送结果，错误码0表示成功
 */
public class WError {

	private int errorCode;

	private String errorMsg;

	public WError(int code, String msg) {
		this.errorCode = code;
		this.errorMsg = msg;
	}

	public static WError Success() {
		return new WError(0, "success");
	}

	public boolean isSuccess() {
		return errorCode == 0;
	}

	public boolean isFail() {
		return !isSuccess();
	}

	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public String toString() {
		return "code:" + errorCode + ";msg:" + errorMsg;
	}
}
