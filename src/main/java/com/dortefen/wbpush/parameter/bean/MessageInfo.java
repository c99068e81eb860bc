package com.dortefen.wbpush.parameter.bean;

public class MessageInfo {
  public String customer;// 消息内容
  public String msgid;
  public boolean passthrough;
  public String intent_uri;
  public String web_uri;
  public int custom_info_type;
  public String appid;
}
