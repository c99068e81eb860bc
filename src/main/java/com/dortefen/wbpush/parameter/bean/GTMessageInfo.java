package com.dortefen.wbpush.parameter.bean;

public class GTMessageInfo {
  public String title;
  public String content;
  public MessageInfo custom_content;
}
