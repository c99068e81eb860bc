/*
 * Describes a device and its app install as plain public fields. It has a log-friendly toString
 * and a comparison that decides whether two snapshots come from the same phone and app build.
 */
package com.dortefen.wbpush.parameter.bean;

import android.text.TextUtils;

import com.dortefen.wbpush.PushLog;

public class DeviceInfo {
  public String bt_mac; // 蓝牙mac地址
  public String brand; // 手机品牌
  public String imei; // 国际移动设备识别码
  public String mac; // mac地址
  public String pn; // 包名
  public String appid; // appid
  public String appver; // app版本
  public String devtmodel; // 设备型号
  public String osver; // 系统版本
  public String android_id; // android唯一码
  public String ip; // 手机IP地址
  public String sdkversion; // 推送sdk版本
  public String pseudo_unique_id; // 伪造的标识

  public Location location; // 地理位置

  @Override
  public String toString() {
    // The text leaves out bt_mac, android_id, sdkversion and pseudo_unique_id. Coordinates are
    // appended only when location is set.
    String deviceInfo = "brand:" + brand + " IMEI:" + imei + " MAC:" + mac
        + " appID:" + appid + " appVersion:" + appver + " devModel:" + devtmodel + " osVersion:" + osver
        + " pn:" + pn + " ip:" + ip;
    if (location != null) {
      deviceInfo = deviceInfo + " lat:" + location.lat + " lon:" + location.lon;
    }
    return deviceInfo;
  }

  /**
   * This overload takes a DeviceInfo and does not override Object.equals, so hash-based
   * collections do not use it. It returns false if any of this object's brand, appver, appid,
   * devtmodel, osver or pn is null. Every string comparison ignores case.
   */
  public boolean equals(DeviceInfo obj) {
    if (brand == null
        || appver == null
        || appid == null
        || devtmodel == null
        || osver == null
        || pn == null) {
      PushLog.info("DeviceInfo", "some is null ");
      return false;
    }
    // A null mac or imei on this side skips its check. Any other value, empty included, must match
    // the other object's value, so the test below adds only the six required fields.
    if (mac != null && !mac.equalsIgnoreCase(obj.mac)) return false;
    if (imei != null && !imei.equalsIgnoreCase(obj.imei)) return false;
    //判断手机标识
    if ((brand.equalsIgnoreCase(obj.brand) && (TextUtils.isEmpty(imei) || imei.equalsIgnoreCase(obj.imei)))
        && ((TextUtils.isEmpty(mac) || mac.equalsIgnoreCase(obj.mac)) && appver.equalsIgnoreCase(obj.appver))
        && (appid.equalsIgnoreCase(obj.appid) && devtmodel.equalsIgnoreCase(obj.devtmodel))
        && (osver.equalsIgnoreCase(obj.osver) && pn.equalsIgnoreCase(obj.pn))) {
      return true;
    }

    return false;
  }

  public static class Location {

    public String lon; // 经度
    public String lat; // 纬度
  }
}
