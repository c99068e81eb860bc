/*
 * Forwards activity resume and pause callbacks to the app-wide SaveDataLogic, which records
 * session timing and page views through the given EventManager.
 */
package com.dortefen.wmdalite.logic;

import android.app.Activity;
import android.content.Context;

import com.dortefen.wmdalite.Logger;
import com.dortefen.wmdalite.manager.EventManager;

public class ActivityLifeLogic {
	
	
	public static void onActivityResumed(Context aContext, EventManager aEventManager, Activity aActivity) {
		// Every activity of the app resolves to the same SaveDataLogic instance, so session state
		// carries across activities.
		SaveDataLogic.getInstance(aContext).onResume(aEventManager, aActivity);
		Logger.debug("ActivityLifeLogic", "onActivityResumed");
	}
	
	public static void onActivityPaused(Context aContext, EventManager aEventManager, Activity aActivity){
		
		SaveDataLogic.getInstance(aContext).onPause(aEventManager, aActivity);	
		
		Logger.debug("ActivityLifeLogic", "" + aActivity.toString() + "onActivityOnPause");
	}
	
}
