package com.dortefen.wbpush.parameter.bean;

public class HistoryMessage {
  public String msgid;
  public String customer;
  public boolean passthrough;
  public long receivertime;// 收到时间

  public HistoryMessage(String msgid, String customer, boolean passthrough, long receivertime) {
    this.msgid = msgid;
    this.customer = customer;
    this.passthrough = passthrough;
    this.receivertime = receivertime;
  }
}
