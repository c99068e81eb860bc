/*
 * Coordinates several processes of the app through shared preferences. setAccessed writes a flag
 * together with the current time and pid, and isAccessed reports whether another process set it
 * recently. waitForValue registers a callback that SyncPollTask fires once a preference value
 * appears, polling every 3 seconds. pendingValues and pendingCallbacks are shared with
 * SyncPollTask under lock.
 */
package com.dortefen.wmdalite.logic;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortefen.wmdalite.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/*
 * MutilInstance多应用数据同步，使用pollTask
 */

public class MultiInstanceSync {
	private static final Map<Context,MultiInstanceSync> instanceCache = new HashMap<Context,MultiInstanceSync>();

	Timer timer;
	private TimerTask pollTask;
	Context mContext;
	
	/**
	 * Guards both pending maps against the poll thread, which reads and removes entries under the
	 * same lock.
	 */
	Object lock = new Object();
	HashMap<String,String> pendingValues = new HashMap<String,String>();
	/**
	 * Keyed by the preference key whose value is awaited; a second wait on the same key replaces
	 * the earlier callback.
	 */
	HashMap<String,Callback2> pendingCallbacks = new HashMap<String,Callback2>();
	
	public interface Callback2 {
		public void onValue(Object value);
	}
	
	private MultiInstanceSync(Context c){
		mContext = c;
		initTimer();
	}
	
	public static synchronized MultiInstanceSync getInstance(Context c){
		if(c == null)
			return null;
		synchronized(instanceCache){
			Context key = c.getApplicationContext();
			MultiInstanceSync ret = instanceCache.get(key);
			if(ret == null){
				ret = new MultiInstanceSync(c);
				instanceCache.put(key, ret);
			}
			return ret;
		}
	}
	public synchronized boolean isAccessed(String key, long timeCheck){
		if(mContext == null)
			return false;
		
		boolean ret = false;
		try {
			SharedPreferences pref = Logger.getPreferences(mContext);
			ret = pref.getBoolean(key, false);
			
			long lastTime = pref.getLong(String.format("%s_time", key), 0);
			long lastPid = pref.getLong(String.format("%s_pid", key), 0);
			long currentPid = android.os.Process.myPid();
			
			// Example: a flag written at 1000 s with timeCheck 300 reads as unset from 1301 s on;
			// a flag from this same pid also reads as unset.
			if(lastTime + timeCheck < Logger.currentSeconds()){
				ret = false;
				Logger.debug("MultiInstanceSyncLogic", "isAccessed key " + key + " is time out" +
						" duration:" + timeCheck);
			}
			if(lastPid == currentPid){
				ret = false;
				Logger.debug("MultiInstanceSyncLogic", "isAccessed key " + key + " is the same pid,not sync:" + timeCheck);
			}
			
			return ret;
		} catch (Exception e) {
			Logger.error("MultiInstanceSyncLogic", "isAccessed exception: " + e.toString());
		}
		return ret;		
	}
	
	public synchronized void setAccessed(String key, boolean ac){
		try {
			SharedPreferences pref = Logger.getPreferences(mContext);
			SharedPreferences.Editor ed = pref.edit();
			ed.putBoolean(key, ac);
			ed.putLong(String.format("%s_time", key), Logger.currentSeconds());
			ed.putLong(String.format("%s_pid", key), android.os.Process.myPid());
			// commit writes synchronously, so the flag is stored before this method returns.
			ed.commit();
		} catch (Exception e) {
			Logger.error("MultiInstanceSyncLogic", "setAccessed exception: " + e.toString());
		}	
	}
	
	/*
	 * 等待其他实例写入valueKey对应的值
	 * 
	 */
	public synchronized void waitForValue(String key, String valueKey, Callback2 call) {
		synchronized(lock){
			if(pendingValues != null) {
				pendingValues.put(key, valueKey);
			}
			if(pendingCallbacks != null) {
				pendingCallbacks.put(valueKey, call);
			}
		}
		//轮询
		pollTask.cancel();
		// A cancelled Timer cannot be reused, so each wait discards the old timer and task and
		// schedules fresh ones with a 3-second delay and period.
		timer.cancel();
		initTimer();
		timer.schedule(pollTask, 3000L, 3000L);
	}
	
	private void initTimer(){
		timer = new Timer();
		pollTask = new SyncPollTask(this);
	}
	
	
	

}
