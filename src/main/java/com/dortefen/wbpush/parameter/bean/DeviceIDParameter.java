package com.dortefen.wbpush.parameter.bean;

public class DeviceIDParameter {
  public int version;
  public String appid;
  public DeviceInfo info;// 设备信息

  public DeviceIDParameter(int version, String appid, DeviceInfo info) {
    this.version = version;
    this.appid = appid;
    this.info = info;
  }
}
