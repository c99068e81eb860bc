package com.dortefen.wbpush.parameter.bean;

public class VersionInfo {
  public int version;
  public String appid;
}
