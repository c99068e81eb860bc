package com.dortefen.xxzl.ianus;

/**
 * Codes that the verification fails with.
 */
public class FinishCode {
    public static final int CODE_FAILED = 1000;
    public static final int CODE_CANCEL = 1001;
}
