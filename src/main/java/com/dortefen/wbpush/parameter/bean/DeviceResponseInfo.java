package com.dortefen.wbpush.parameter.bean;

import java.util.ArrayList;

public class DeviceResponseInfo {
  public int msgCode;
  public String msgdesc;
  public String devid;// 设备ID
  public String data;
  public boolean binduser;// 是否已绑定用户
  public ArrayList<AccessInfo> push;// 各推送通道的接入信息

  public static class AccessInfo {
    public String type;
    public String accessid;
    public String accesskey;

    public AccessInfo(String type, String accesskey, String accessid) {
      this.type = type;
      this.accesskey = accesskey;
      this.accessid = accessid;
    }
  }

  public DeviceResponseInfo() {
  }

  public DeviceResponseInfo(int msgCode, String msgdesc, String devid, boolean binduser, ArrayList<AccessInfo> push) {
    this.msgCode = msgCode;
    this.msgdesc = msgdesc;
    this.devid = devid;
    this.binduser = binduser;
    this.push = push;
  }
}
