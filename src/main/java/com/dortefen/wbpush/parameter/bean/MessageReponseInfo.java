package com.dortefen.wbpush.parameter.bean;

public class MessageReponseInfo {
  public int msgCode;
  public String msgdesc;
  public String data;
}
