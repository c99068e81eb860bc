/*
 * Holds a keep-alive report. It adds time, package name, app version, alias and device details to
 * the identity fields kept by UserIDParameter.
 */
package com.dortefen.wbpush.parameter.bean;

import com.dortefen.wbpush.PushLog;

public class AliveReportParameter extends UserIDParameter {
  public String time;// 当前时间
  public String brand;// 品牌
  public String osver;// 系统版本
  public String pn;// 包名
  public String appver;// app版本
  public String devtmodel;// 设备型号
  public String alias;// 别名

  public AliveReportParameter(DeviceIDInfo deviceIDInfo, UserInfo userInfo, String time, String pn, String appver, String alias) {
    super(deviceIDInfo, userInfo);
    this.time = time;
    // Brand, OS version and device model are read from PushLog, not passed in by the caller.
    this.brand = PushLog.getBrand();
    this.osver = PushLog.getOsVersion();
    this.pn = pn;
    this.appver = appver;
    this.devtmodel = PushLog.getDeviceModel();
    this.alias = alias;
  }

  /**
   * Sets only the identity fields and the time. The brand, osver, pn, appver, devtmodel and alias
   * fields stay null.
   */
  public AliveReportParameter(String deviceIDInfo, int deviceType, String userID, UserInfo userInfo, String time) {
    super(deviceIDInfo, deviceType, userID, userInfo);
    this.time = time;
  }
}
