package com.android.gmacs.emoji;

import android.content.Context;
import android.text.SpannableString;

/**
 * The app's emoji parser. The app ships no emoji images, so codes stay as their text.
 */
public class FaceConversionUtil implements IEmojiParser {
    @Override
    public CharSequence getExpressionString(Context context, CharSequence text) {
        return new SpannableString(text == null ? "" : text);
    }
}
