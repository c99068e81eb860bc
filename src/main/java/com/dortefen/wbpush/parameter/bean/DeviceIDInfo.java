package com.dortefen.wbpush.parameter.bean;

public class DeviceIDInfo {
  public int version;// 协议版本号
  public String appid;
  public String devid;// 设备ID

  public DeviceIDInfo(int version, String appid, String devid) {
    this.version = version;
    this.appid = appid;
    this.devid = devid;
  }
}
