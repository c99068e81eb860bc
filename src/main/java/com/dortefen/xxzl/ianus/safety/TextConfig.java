/*
 * Holds text and style values for the verify screens: headline, message, button, input hint,
 * resend text and error text, each with a color and size where it has them. The class exposes only
 * getters. Any field left unassigned reads as the Java default, which is null for strings and 0
 * for sizes and colors, and a color int of 0 is fully transparent on Android.
 */
package com.dortefen.xxzl.ianus.safety;

public class TextConfig {

    private String headline;

    private String message;
    private float messageSize;
    private int messageColor;

    private float buttonTextSize;
    private int buttonTextColor;
    private String buttonText;

    private String hint;
    private int hintColor;

    private int resendColor;
    private float resendSize;

    private int errorColor;
    private float errorSize;

    public String getHeadline() {
        return headline;
    }

    public String getMessage() {
        return message;
    }

    public float getMessageSize() {
        return messageSize;
    }

    public int getMessageColor() {
        return messageColor;
    }

    public float getButtonTextSize() {
        return buttonTextSize;
    }

    public int getButtonTextColor() {
        return buttonTextColor;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getHint() {
        return hint;
    }

    public int getHintColor() {
        return hintColor;
    }

    public int getResendColor() {
        return resendColor;
    }

    public float getResendSize() {
        return resendSize;
    }

    public int getErrorColor() {
        return errorColor;
    }

    public float getErrorSize() {
        return errorSize;
    }
}
