package com.dortefen.xxzl.dayu.protocol;

import android.content.Context;
import android.os.Build;

import com.dortefen.xxzl.dayu.util.AppUtils;
import com.dortefen.xxzl.dayu.util.DeviceUtils;
import com.dortefen.xxzl.dayu.util.Logger;
import com.dortefen.xxzl.dayu.util.NetUtils;

import java.util.HashMap;

public class DeviceInfo2 {


	public static HashMap<String, String> buildDeviceInfo(
			Context context) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("c0", "3");
		params.put("c1", String.valueOf(System.currentTimeMillis()));
		params.put("a1", AppUtils.getAppName());
		params.put("a2", AppUtils.getAppVersion());
		params.put("e1", Build.MODEL);
		params.put("e2", Build.SERIAL);
		params.put("e4", "");
		int width = DeviceUtils.getScreenWidth(context);
		int height = DeviceUtils.getScreenHeight(context);
		params.put("e3", String.valueOf(width) + "*" + String.valueOf(height));
		String mac = DeviceUtils.getMacAddress(context);
		params.put("e5", mac);
		String wifiSsid = DeviceUtils.getWifiSsid();
		params.put("e6", wifiSsid);
		String nettype = NetUtils.getNetworkType();
		params.put("e7", String.valueOf(nettype));
		String androidId = DeviceUtils.getAndroidId(context);
		params.put("e8", androidId);
		String deviceId = DeviceUtils.getDeviceId(context);
		params.put("e9", deviceId);
		String subscriberId = DeviceUtils.getSimSubscriberId(context);
		params.put("e10", subscriberId);
		params.put("e11", "");
		
		Logger.logObject(params);

		return params;
	}

	public static void noop() {

	}
}
