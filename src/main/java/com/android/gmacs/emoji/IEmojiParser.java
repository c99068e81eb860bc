package com.android.gmacs.emoji;

import android.content.Context;

/**
 * Turns the emoji codes in a message text into what the chat screen shows.
 */
public interface IEmojiParser {
    CharSequence getExpressionString(Context context, CharSequence text);
}
