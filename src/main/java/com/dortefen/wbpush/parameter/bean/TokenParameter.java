package com.dortefen.wbpush.parameter.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class TokenParameter {
  public String appid;
  public int version;
  public String devid;
  public boolean enablepush;// 通知是否可用
  public DeviceInfo info;
  public List<TokenInfo> token_list = new ArrayList<>();

  public static class TokenInfo {
    public String type;// 推送通道
    public String token;

    public TokenInfo(String type, String token) {
      this.type = type;
      this.token = token;
    }
  }

  /** The token of the bound channel: the client id for Getui, the push token otherwise. */
  public TokenParameter(DeviceIDInfo deviceIDInfo, DeviceInfo info, String pushToken, String clientId,
                        String bindType, boolean enablePush) {
    this.appid = deviceIDInfo.appid;
    this.version = deviceIDInfo.version;
    this.devid = deviceIDInfo.devid;
    this.info = info;
    this.enablepush = enablePush;
    if (bindType != null) {
      token_list.add(new TokenInfo(bindType, "gt".equalsIgnoreCase(bindType) ? clientId : pushToken));
    }
  }

  public TokenParameter(String appid, int version, String devid, String tokens, String brand, String imei,
                        String mac, String appver, String devtmodel, String osver, String pn) {
    this.appid = appid;
    this.version = version;
    this.devid = devid;
    try {
      JSONArray array = new JSONArray(tokens);
      for (int i = 0; i < array.length(); i++) {
        JSONObject object = array.getJSONObject(i);
        token_list.add(new TokenInfo(object.optString("type"), object.optString("token")));
      }
    } catch (Exception e) {
      // no stored tokens
    }
    info = new DeviceInfo();
    info.appid = appid;
    info.brand = brand;
    info.imei = imei;
    info.mac = mac;
    info.appver = appver;
    info.devtmodel = devtmodel;
    info.osver = osver;
    info.pn = pn;
  }
}
