/*
 * Holds the string type codes that payload classes pass to IMMessage as showType, for example
 * "text" for IMTextMsg and "universal_card1" to "universal_card3" for the card classes.
 */
package com.common.gmacs.msg;

public class MsgContentType {
    /**
     * 文本类消息
     */
    public static final String TYPE_TEXT = "text";
    /**
     * 位置消息
     */
    public static final String TYPE_LOCATION = "location";
    /**
     * 图片消息
     */
    public static final String TYPE_IMAGE = "image";

    /**
     * 语音消息
     */
    public static final String TYPE_AUDIO = "audio";

    /**
     * 提示消息
     */
    public static final String TYPE_TIP = "tip";
    public static final String TYPE_CALL = "call";
    public static final String TYPE_REQ_FRIEND = "req_friend";

    /**
     * 通用卡片消息
     */
    public static final String TYPE_UNIVERSAL_CARD1 = "universal_card1";
    public static final String TYPE_UNIVERSAL_CARD2 = "universal_card2";
    public static final String TYPE_UNIVERSAL_CARD3 = "universal_card3";
    public static final String TYPE_UNIVERSAL_CARD4 = "universal_card4";
    public static final String TYPE_UNIVERSAL_CARD5 = "universal_card5";

    /**
     * 群组通知
     */
    public static final String TYPE_GROUP_NOTIFICATION = "operation_tip";
}
