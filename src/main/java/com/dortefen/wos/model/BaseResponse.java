package com.dortefen.wos.model;

/**
 * The code and message that every upload server reply carries; code 0 is success.
 */
public class BaseResponse {

	public int errorCode;

	public String errorMsg;

	public boolean isSuccess() {
		return errorCode == 0;
	}
}
