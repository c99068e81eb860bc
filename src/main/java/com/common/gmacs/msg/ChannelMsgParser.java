package com.common.gmacs.msg;

/**
 * Makes the content of the app's own show types: the app hands in a parser that returns an empty
 * message of the class for each type it knows.
 */
public class ChannelMsgParser {

    private static final ChannelMsgParser instance = new ChannelMsgParser();
    private IMMessageParser parser;

    public interface IMMessageParser {
        IMMessage parseImMessage(String contentType);
    }

    public static ChannelMsgParser getInstance() {
        return instance;
    }

    public void init(IMMessageParser parser) {
        this.parser = parser;
    }

    /** Null for a type the app's parser does not know, or with no parser. */
    public IMMessage parse(String contentType) {
        return parser == null ? null : parser.parseImMessage(contentType);
    }
}
