/*
 * Holds the showType strings of custom card messages. The view factory and chat adapter switch on
 * them, which works only because each is a compile-time constant, and each must match a message's
 * showType exactly.
 */
package com.rentafen.chat;

public class WeiliaokeMsgContentType {

    public static final String TYPE_RICH_CONTENT1 = "rentafen_richcontent1";  //自定义消息类型1：click跳到某个页面、发电话
    public static final String TYPE_FANGYUAN_CARD = "rentafen_propertycardv2";  //自定义消息类型2：顾问或代理人的房源卡片
    public static final String TYPE_COMMENT_SUCC_CARD = "weiliaoke_evaluationsucceed";    //自定义消息类型3：评价成功后的卡片
    public static final String TYPE_LOUPAN_CARD = "rentafen_agentloupan";  //小区卡片
    public static final String TYPE_PAIXIANCHANG_CARD = "weiliaoke_paixianchang";   //拍线场卡片
    public static final String TYPE_COMMENT_CARD = "rentafen_invitecommentcard";   //顾问发送邀请评价卡片
    public static final String TYPE_HOUSE_TYPE_CARD = "rentafen_agenthousetype";   //顾问发送户型卡片
    public static final String TYPE_INVITE_CALL_CARD = "rentafen_invitecallcard";   //顾问发送邀请电话卡片
}
