package com.zenvelor.core.other;

/**
 * 带错误码的异常。
 */
public class CodeMessageException extends Exception {
    private final int code;

    public CodeMessageException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
