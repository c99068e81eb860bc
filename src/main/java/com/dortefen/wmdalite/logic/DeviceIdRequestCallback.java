/*
 * Handles the device-id response for BusinessLogic.requestDeviceId: on success it stores the
 * returned id and triggers an upload if allowed; failures are only logged and not retried here.
 */
package com.dortefen.wmdalite.logic;

import com.dortefen.wmdalite.Logger;
import com.dortefen.wmdalite.datastruct.DeviceStore;
import com.dortefen.wmdalite.manager.EventManager;
import com.dortefen.wmdalite.model.ErrorInfo;
import com.dortefen.wmdalite.net.NetRequester;

import org.json.JSONObject;

class DeviceIdRequestCallback implements NetRequester.PostCallback {
	 final BusinessLogic owner;

     DeviceIdRequestCallback(BusinessLogic logic){
    	owner = logic;
     }
	@Override
	public void onFailure(ErrorInfo error) {
		Logger.error("BusinessLogic", "getDeviceID postAsyn fail: " + error.toString());
	}

	@Override
	public synchronized void onSuccess(JSONObject result) {
		if(result==null){
			return;
		}
		try {
			Logger.debug("BusinessLogic","getDeviceID postAsyn success:" + result.toString());
			// Only msgcode "0" is accepted; a missing msgcode or devid throws into the catch,
			// leaving the stored id unchanged.
			if("0".equalsIgnoreCase(result.getString("msgcode"))){
				String devID = result.getString("devid");
				DeviceStore.getInstance(owner.mContext).setDeviceId(devID);
				if(owner.shouldSendEvent()){
					EventManager.getInstance(owner.mContext).sendEvents(0L);
				}
			}
		} catch (Exception e) {
			Logger.error("BusinessLogic", "getDeviceID onResponse error: " + e.toString());
		}
	}

}
