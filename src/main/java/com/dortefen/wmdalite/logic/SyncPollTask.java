/*
 * Runs on MultiInstanceSync's timer, checking shared preferences for each key that has a pending
 * callback; when a non-empty value appears, it invokes the callback and removes it.
 */
package com.dortefen.wmdalite.logic;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dortefen.wmdalite.Logger;

import java.util.ArrayList;
import java.util.Set;
import java.util.TimerTask;

/*
 * 轮询相关锁牵涉事件锁
 */

class SyncPollTask extends TimerTask {
	
	final MultiInstanceSync owner;

	SyncPollTask(MultiInstanceSync sync){
		owner = sync;
	}
	@Override
	public void run() {
		if(owner.pendingValues != null && owner.pendingCallbacks != null){
			synchronized(owner.lock){
				// With nothing pending, the timer is cancelled, which ends the polling.
				if(owner.pendingCallbacks.size() == 0){
					owner.timer.cancel();
				}
				Set<String> keys= owner.pendingCallbacks.keySet();
				// Iterates over a copy so that entries can be removed inside the loop.
				for(String key: new ArrayList<String>(keys)){
					SharedPreferences pref = Logger.getPreferences(owner.mContext);
					String value = pref.getString(key, "");
					if(!TextUtils.isEmpty(value)){
						MultiInstanceSync.Callback2 call = owner.pendingCallbacks.get(key);
						call.onValue(value);
						owner.timer.cancel();
						owner.pendingCallbacks.remove(key);
					}
				}
			}
		}
	}

	
}
