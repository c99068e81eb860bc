package com.android.gmacs.emoji;

/**
 * Holds the emoji parser that the app installs; text message views render through it.
 */
public class EmojiManager {
    private static final EmojiManager instance = new EmojiManager();
    private IEmojiParser mEmojiParser;

    public static EmojiManager getInstance() {
        return instance;
    }

    public void setEmojiPaser(IEmojiParser parser) {
        mEmojiParser = parser;
    }

    public IEmojiParser getEmojiParser() {
        return mEmojiParser;
    }
}
