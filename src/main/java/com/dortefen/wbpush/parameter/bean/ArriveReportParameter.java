package com.dortefen.wbpush.parameter.bean;

import com.dortefen.wbpush.PushLog;

public class ArriveReportParameter extends UserIDParameter {
  public String msgid;// 消息ID
  public String op;// 1 到达, 2 点击
  public String pushtype;// 推送通道
  public String time;// 当前时间
  public String brand;// 品牌
  public String osver;// 系统版本
  public String pn;// 包名
  public String appver;// app版本
  public String devtmodel;// 设备型号
  public String alias;// 别名

  public enum OperateType {
    ARRIVE, CLICK
  }

  public ArriveReportParameter() {
  }

  public ArriveReportParameter(DeviceIDInfo deviceIDInfo, UserInfo userInfo, String time, String pn, String appver,
                               String msgid, String op, String pushtype, String alias) {
    super(deviceIDInfo, userInfo);
    this.time = time;
    this.brand = PushLog.getBrand();
    this.osver = PushLog.getOsVersion();
    this.pn = pn;
    this.appver = appver;
    this.devtmodel = PushLog.getDeviceModel();
    this.msgid = msgid;
    this.op = op;
    this.pushtype = pushtype;
    this.alias = alias;
  }
}
