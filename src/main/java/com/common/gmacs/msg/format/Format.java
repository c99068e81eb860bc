package com.common.gmacs.msg.format;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Rich text of a message, carried in its extra as {"format_text": "..."}; plain text otherwise.
 */
public class Format {

    /** The formatted text in extra, or null when there is none. */
    public static CharSequence getFormattedText(String extra) {
        if (TextUtils.isEmpty(extra)) {
            return null;
        }
        try {
            String text = new JSONObject(extra).optString("format_text");
            return TextUtils.isEmpty(text) ? null : text;
        } catch (Exception e) {
            return null;
        }
    }
}
