package com.dortefen.wmdalite.datastruct;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.dortefen.wmdalite.Logger;
import com.dortefen.wmdalite.R;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's analytics identity (channel, app id, device id from the server, user) and the events
 * not yet sent, kept in Logger's preferences.
 */
public class DeviceStore {
	private static final Map<Context, DeviceStore> instances = new HashMap<>();
	private final Context mContext;
	private String cid = "";
	private String appId = "";
	private String userDeviceId = "";
	private String userId = "";
	private boolean send;

	private DeviceStore(Context context) {
		mContext = context.getApplicationContext();
	}

	public static DeviceStore getInstance(Context context) {
		synchronized (instances) {
			Context key = context.getApplicationContext();
			DeviceStore store = instances.get(key);
			if (store == null) {
				store = new DeviceStore(key);
				instances.put(key, store);
			}
			return store;
		}
	}

	public void init(String cid, String appId, String deviceId, boolean send) {
		this.cid = cid == null ? "" : cid;
		this.appId = appId == null ? "" : appId;
		this.userDeviceId = deviceId == null ? "" : deviceId;
		this.send = send;
	}

	private SharedPreferences prefs() {
		return Logger.getPreferences(mContext);
	}

	/** The id the server gave; "device_id" is what other processes wait for. */
	public String getDeviceId() {
		return prefs().getString("device_id", "");
	}

	public void setDeviceId(String deviceId) {
		prefs().edit().putString("device_id", deviceId).commit();
	}

	public void setUserId(String userId) {
		this.userId = userId == null ? "" : userId;
	}

	public String getUserId() {
		return userId;
	}

	public String getAppId() {
		return appId;
	}

	public String getCid() {
		return cid;
	}

	public boolean isSendEnabled() {
		return send;
	}

	public Object getDeviceInfo() {
		Map<String, String> info = new HashMap<>();
		info.put("appid", appId);
		info.put("cid", cid);
		info.put("udid", userDeviceId);
		info.put("android_id", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
		info.put("pn", mContext.getPackageName());
		info.put("brand", Build.BRAND);
		info.put("model", Build.MODEL);
		info.put("osver", Build.VERSION.RELEASE);
		return info;
	}

	public String getAuthorization() {
		return mContext.getString(R.string.wmdalite_key);
	}

	public long getLastSendTime() {
		return prefs().getLong("last_send_time", 0);
	}

	public void setLastSendTime(long seconds) {
		prefs().edit().putLong("last_send_time", seconds).commit();
	}

	/** The stored events, a JSON array of event texts. */
	public synchronized JSONArray getEvents() {
		try {
			return new JSONArray(prefs().getString("events", "[]"));
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	public synchronized void saveEvents(String events) {
		prefs().edit().putString("events", events).commit();
	}
}
