package com.dortefen.wbpush.parameter.bean;

public class UserIDParameter {
  public String appid;
  public int version;
  public String devid;
  public UserInfo userInfo;

  public UserIDParameter() {
  }

  public UserIDParameter(DeviceIDInfo deviceIDInfo, UserInfo userInfo) {
    this(deviceIDInfo.appid, deviceIDInfo.version, deviceIDInfo.devid, userInfo);
  }

  public UserIDParameter(String appid, int version, String devid, UserInfo userInfo) {
    this.appid = appid;
    this.version = version;
    this.devid = devid;
    this.userInfo = userInfo;
  }
}
