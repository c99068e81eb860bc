package com.dortefen.certify;

/**
 * Result codes of the certification flows. They are both the result codes that CertifyActivity and
 * TransActivity hand back (request 23000) and the statuses that the certification server answers.
 */
public enum ErrorCode {
    SUCCESS(0, "认证成功"),
    CERTIFING(1, "认证中"),
    CANCEL(2, "取消认证"),
    faceauth_error(3, "人脸认证失败"),
    legalauth_error(4, "法人认证失败"),
    pay_error(5, "支付失败"),
    idcard_more_error(600001, "该身份证已认证过其他账号");

    private final int code;
    private final String msg;

    ErrorCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
