package com.dortefen.wbpush.parameter.bean;

public class AliasParamter {
  public String alias;// 别名
  public String appid;
  public String devid;
  public int version;

  public AliasParamter(DeviceIDInfo deviceIDInfo, String alias) {
    this.alias = alias;
    this.appid = deviceIDInfo.appid;
    this.devid = deviceIDInfo.devid;
    this.version = deviceIDInfo.version;
  }
}
