/*
 * Coordinates several processes of one app through the shared preferences returned by
 * PushLog.getPreferences. setAccessed stamps a key with a flag, the current time in seconds and
 * the writing process's name, and isAccessed reads that stamp back from another process.
 * addPending registers a callback under a token and starts a timer. Every 3 seconds the timer
 * reads the preference named by each token, hands a non-empty value to that token's callback, and
 * stops once no callbacks remain. One instance exists per application context.
 */
package com.dortefen.wbpush.json;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dortefen.wbpush.PushLog;
import com.dortefen.wbpush.parameter.ParameterManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MultiInstanceSync {

	private static final String XG_SYNC_TAG = "MultiInstanceSyncLogic";

	private String processName = "unknown_process_name";
	private HashMap<String, String> pendingValues = new HashMap<String,String>();	
	private HashMap<String,Callback2> callbacks = new HashMap<String,Callback2>();
	private Context mContext;
	/**
	 * Keyed by application context, so every Context of one app shares one instance and its
	 * pending maps.
	 */
	private static final Map<Context,MultiInstanceSync> instances =
			  new HashMap<Context,MultiInstanceSync>();

	private Timer timer;
	private TimerTask timerTask;	
	/**
	 * Guards the callback maps, the scheduled flag and timer replacement; the timer thread takes
	 * it too.
	 */
	private Object lock = new Object();
	private boolean scheduled = false;
	
	private MultiInstanceSync(Context context){
		mContext = context;
		processName = getProcessName(context);
		initTimer();
	}
	
	public static synchronized MultiInstanceSync getInstance(Context context) {		
	    if (context == null) {
	    	return null;
	    }
	    synchronized(instances) {
    	  Context appContext = context.getApplicationContext();
		  MultiInstanceSync mi = instances.get(appContext);
	      if (mi == null) {
	        mi = new MultiInstanceSync(appContext);
	        instances.put(appContext,mi);
	      }
	      return mi;
	    } 		
	}
	
	// True only if another process marked the key as accessed within the given duration
	public synchronized boolean isAccessed(String key, long duration) {
        boolean isAccessed = false;
        try {
            if (mContext == null) {
                return false;
            }
            SharedPreferences pref = PushLog
                    .getPreferences(this.mContext);
            isAccessed = pref.getBoolean(
                    String.format("%s_accessed", key), false);
            long time = pref.getLong(String.format("%s_time", key), 0);
            String preProcess = pref.getString(String.format(
                    "%s_process_name", key), "unknown_process_name");
            // Example: stamped at 1000 with duration 60, the mark counts as stale once the clock
            // passes 1060, and the result becomes false.
            if (time + duration < ParameterManager.currentTimeSeconds()) {
                isAccessed = false;
                PushLog.info(XG_SYNC_TAG, "isAccessed key " + key + " is time out duration:" + duration);
            }
            // A mark written by this same process gives false even when fresh; two processes that
            // both fell back to the default name also count as the same process.
            if (preProcess.equals(processName)) {
                PushLog.info(XG_SYNC_TAG, "isAccessed key " + key + " is the same process,not sync:" + duration);
                return false;
            }
            return isAccessed;
        } catch (Exception e) {
            PushLog.error(XG_SYNC_TAG, "isAccessed exception: "
                    + e.toString());
        }
        return isAccessed;
	}
	
	public synchronized void setAccessed(String key, boolean value) {
		try {
			SharedPreferences pref = PushLog.getPreferences(this.mContext);		
			SharedPreferences.Editor editor = pref.edit();
			
			editor.putBoolean(String.format("%s_accessed", key), value);
			editor.putLong(String.format("%s_time", key), ParameterManager.currentTimeSeconds());
			editor.putString(String.format("%s_process_name", key), processName);
			// commit writes synchronously, so the stamp is stored before this method returns.
			editor.commit();
		} catch (Exception e) {
			PushLog.error(XG_SYNC_TAG, "setAccessed exception: " + e.toString());
		}	
	}
	
	private String getProcessName(Context context) {
		try {
			if (context == null) {
                return "unknown_process_name";
            }
			// Matches this process's pid against the running-process list; a null list or no match
			// gives the default name.
			int pid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
            	return "unknown_process_name";
            }
	        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	            if (appProcess.pid == pid) {
	                return appProcess.processName;
	            }
	        }
	    } catch (Exception e) {
	    	PushLog.error(XG_SYNC_TAG, "getProcessName exception: " + e.toString());
	    }	   		
		return "unknown_process_name";
	}

	public interface Callback2 {
		public void onResult(Object o);
	}	
		
	public synchronized void addPending(String key,String token,Callback2 callback) {
		synchronized(lock) {
			if(pendingValues != null) {
				pendingValues.put(key,token);	
			}	
			if(callbacks != null) {
				callbacks.put(token,callback);
			}			
		}
		// Schedules only once per polling round: the first poll runs 3 seconds after the first
		// pending token, then every 3 seconds until stopPolling resets the flag.
		synchronized(lock) {
			if(!scheduled) {
				timer.schedule(timerTask,3000,3000);
				scheduled = true;
			}
		}
	}
	
	// Cancels the running timer and prepares a fresh one for the next addPending; called under lock
	private void stopPolling() {
		// A cancelled Timer cannot schedule again, and a TimerTask cannot be scheduled twice, so
		// initTimer builds both anew for the next round.
		timer.cancel();
		initTimer();
		scheduled = false;
	}

	// Polls the preferences for pending keys and hands a found value to its callback
	private void initTimer() {
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				if(pendingValues == null || callbacks == null) {
					return ;	
				}
				synchronized(lock) {
					if(callbacks.size() == 0) {
						stopPolling();
					}
					Iterator<String> it = callbacks.keySet().iterator();
					while(it.hasNext()) {
						String key = it.next();
						// The callback's token is used as the preference key; empty text means no
						// value yet, so the callback stays registered.
						String value = PushLog.getPreferences(mContext).getString(key, "");
						if(!TextUtils.isEmpty(value)) {
							Callback2 callback = callbacks.get(key);
							// Runs on the timer thread while lock is held, and is removed through
							// the iterator afterwards, so each callback receives at most one
							// value.
							callback.onResult(value);
							it.remove();
							if(callbacks.isEmpty()) {
								stopPolling();
							}
						}
					}
				}	
			}
		};
		
	}
	
}
