package com.dortefen.certify.http;

/**
 * Valid once the trimmed text has at least the given number of characters (2 for a name, 4 for a
 * code).
 */
public class MaxLengthWatcher extends InputValidator {

    private final int length;

    public MaxLengthWatcher(int length) {
        this.length = length;
    }

    @Override
    protected boolean check(String value) {
        return value.length() >= length;
    }
}
