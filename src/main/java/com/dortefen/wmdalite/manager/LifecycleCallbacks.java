package com.dortefen.wmdalite.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dortefen.wmdalite.logic.ActivityLifeLogic;

/**
 * Hands each activity's resume and pause to ActivityLifeLogic.
 */
class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
	private final Context mContext;

	LifecycleCallbacks(Context context) {
		mContext = context;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		ActivityLifeLogic.onActivityResumed(mContext, EventManager.getInstance(mContext), activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		ActivityLifeLogic.onActivityPaused(mContext, EventManager.getInstance(mContext), activity);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
