package com.dortefen.wmdalite.api;

import android.content.Context;

import com.dortefen.wmdalite.manager.MdaManager;

import java.util.Map;

/**
 * The analytics SDK's entry for other modules. The first call starts the SDK for the app.
 */
public class WmdaLiteAPI {
	public static final String APP_ID = "YOUR_WMDA_APP_ID";
	public static final String CHANNEL_ID = "YOUR_WMDA_CHANNEL";
	/** The application the SDK was started for. */
	private static Context initialized;

	public static synchronized void init(Context context) {
		if (context != null && initialized != context.getApplicationContext()) {
			initialized = context.getApplicationContext();
			MdaManager.getInstance(initialized).init(CHANNEL_ID, APP_ID, "", false, true);
		}
	}

	/** Saves an event with its fields; it is sent with the next batch. */
	public static void trackEvent(Context context, String eventId, Map<String, String> kv) {
		if (context == null) {
			return;
		}
		init(context);
		MdaManager.getInstance(context.getApplicationContext()).trackEvent(eventId, kv);
	}
}
