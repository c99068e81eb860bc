/*
 * Decides when queued events are uploaded and obtains a device id when none is stored. With an id,
 * syncDeviceIdAndEvents uploads through EventManager once shouldSendEvent allows it. Without one,
 * it posts a device-id request whose DeviceIdRequestCallback stores the id and retries the upload.
 * If another process claimed that request in the last 300 seconds, it instead waits through
 * MultiInstanceSync for the id to appear in shared preferences.
 */
package com.dortefen.wmdalite.logic;

import android.content.Context;
import android.text.TextUtils;

import com.dortefen.wmdalite.Logger;
import com.dortefen.wmdalite.datastruct.DeviceStore;
import com.dortefen.wmdalite.manager.EventManager;
import com.dortefen.wmdalite.net.NetRequester;
import com.dortefen.wmdalite.util.JsonUtil2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BusinessLogic {
	/**
	 * One instance per application context, so every context of one app shares it; mContext keeps
	 * that application context.
	 */
	private static final Map<Context,BusinessLogic> instanceCache = new HashMap<Context,BusinessLogic>();
	final Context mContext;
	
	public static BusinessLogic getInstance(Context c){
		if(c == null)
			return null;
		synchronized(instanceCache){
			Context key = c.getApplicationContext();
			BusinessLogic ret = instanceCache.get(key);
			if(ret == null){
				ret = new BusinessLogic(key);
				instanceCache.put(key, ret);
			}
			return ret;
		}
	}
	
	private BusinessLogic(Context c){
		mContext = c;
	}
	
	/**
	 * 
	 * 有deviceID时判断上传事件的时机，否则获取deviceID
	 */
	public void syncDeviceIdAndEvents(){
		if(!TextUtils.isEmpty(DeviceStore.getInstance(mContext).getDeviceId())) {
			if(shouldSendEvent()) {
				EventManager.getInstance(mContext).sendEvents(0L);
			}
		}else {
			// Only one process should request the id: the claim expires after 300 seconds, and a
			// claim written by this same process reads as unset, so this process then requests
			// again itself.
			if(!MultiInstanceSync.getInstance(mContext).isAccessed("get_device_id_point", 300L)) {
				MultiInstanceSync.getInstance(mContext).setAccessed("get_device_id_point", true);
				requestDeviceId();
			}else {
				MultiInstanceSync.getInstance(mContext).waitForValue("get_device_id_point", "device_id", new DeviceIdListener(this));
			}
		}
	}
	
	/*
	 * 请求deviceID
	 * 
	 */
	private void requestDeviceId(){
		JSONObject jRequest = JsonUtil2.toJson(DeviceStore.getInstance(mContext).getDeviceInfo());
		Logger.debug("BusinessLogic", "getDeviceID string:" + jRequest.toString());
		if(!Logger.OFFLINE){
			// Skipped entirely in offline mode; the response is handled by
			// DeviceIdRequestCallback, which stores the returned id.
			NetRequester.postAsync(mContext,Logger.DEVICE_ID_URL, new DeviceIdRequestCallback(this), jRequest, "Authorization", DeviceStore.getInstance(mContext).getAuthorization());
		}
	}
	
	
	public boolean shouldSendEvent(){
		boolean ret = false;
		try {
			if(TextUtils.isEmpty(DeviceStore.getInstance(mContext).getDeviceId())){
				ret = false;
				Logger.debug("BusinessLogic", "isTimeForSendEvent device id is empty:" + ret);
			}else if(!Logger.isNetworkConnected(mContext)){//没有网络
				ret = false;
				Logger.debug("BusinessLogic", "isTimeForSendEvent network is not connected:" + ret);
			}else{
				long lastSendTime = DeviceStore.getInstance(mContext).getLastSendTime();
				// Upload when the last send is more than 1800 seconds away in either direction,
				// when more than 20 events are queued, or always in debug mode; e.g. a last send
				// 1000 s ago with 5 queued events gives false.
				if(Math.abs(Logger.currentSeconds() - lastSendTime) > 1800L
						|| EventManager.getInstance(mContext).getEventCount() > 20
						|| Logger.DEBUG){
					ret = true;
				}
			}
		} catch (Exception e) {
			Logger.error("BusinessLogic", "isTimeForSendEvent exception: " + e.toString());
		}
		return ret;
	}
}
