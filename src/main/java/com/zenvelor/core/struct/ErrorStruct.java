package com.zenvelor.core.struct;

/**
 * 错误码与错误信息。
 */
public class ErrorStruct {
    public int code;
    public String msg;
}
