package com.dortefen.wbpush.parameter.bean;

import com.dortefen.wbpush.Push;

import java.util.Map;

/** A message that reached no listener, kept until UnCallbackMessageTask hands it on. */
public class UnCallBackMessage {
  public String userid;
  public String messageid;
  public String messagecontent;
  public Push.MessageType messagetype;
  public Map<String, String> messageoinfos;
  public boolean passThrough;
  public String messageTitle;
  public String messageDesc;
  public int messageContentType;

  public UnCallBackMessage(Push.PushMessage message, String userid, boolean show, String pushType, String imei) {
    this(userid, message.messageID, message.messageContent, message.messageType, message.messageInfos,
        message.messageType == Push.MessageType.PassThrough, null, null, message.messageContentType);
  }

  public UnCallBackMessage(String userid, String messageid, String messagecontent, Push.MessageType messagetype,
                           Map<String, String> messageoinfos, boolean passThrough, String messageTitle,
                           String messageDesc, int messageContentType) {
    this.userid = userid;
    this.messageid = messageid;
    this.messagecontent = messagecontent;
    this.messagetype = messagetype;
    this.messageoinfos = messageoinfos;
    this.passThrough = passThrough;
    this.messageTitle = messageTitle;
    this.messageDesc = messageDesc;
    this.messageContentType = messageContentType;
  }
}
