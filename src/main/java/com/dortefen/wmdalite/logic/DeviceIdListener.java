/*
 * Receives, on the poll timer's thread, the device id that another process wrote to shared
 * preferences, and uploads queued events if BusinessLogic.shouldSendEvent allows it.
 */
package com.dortefen.wmdalite.logic;

import com.dortefen.wmdalite.Logger;
import com.dortefen.wmdalite.manager.EventManager;

class DeviceIdListener implements MultiInstanceSync.Callback2 {

	 final BusinessLogic owner;

     DeviceIdListener(BusinessLogic logic){
    	owner = logic;
     }
     @Override
     public void onValue(Object value) {
    	 Logger.debug("BusinessLogic", "AvalibleListner onAvalible deviceID:" + (String)value);
    	 if(owner.shouldSendEvent()) {
 			EventManager.getInstance(owner.mContext).sendEvents(0L);
 		}
     }
     
}
