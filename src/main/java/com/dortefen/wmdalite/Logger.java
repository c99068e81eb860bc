package com.dortefen.wmdalite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.json.JSONArray;

/**
 * Settings, logging and small helpers of the analytics SDK.
 */
public class Logger {
	public static boolean DEBUG = false;
	/** Builds requests but sends none. */
	public static boolean OFFLINE = false;
	/** Every activity counts as a page. */
	public static boolean AUTO_PAGE_TRACK = true;
	public static boolean optOut = false;
	public static String DEVICE_ID_URL;
	public static String REPORT_URL;
	public static String logSuffix = "";
	/** 1 while a batch of events is on its way to the server. */
	public static int eventSending = 0;

	private static final String PREFERENCES = "wmdalite";
	private static final JSONArray pending = new JSONArray();
	private static long lastDid;

	public static void debug(String tag, String msg) {
		if (DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void info(String tag, String msg) {
		if (DEBUG) {
			Log.i(tag, msg);
		}
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void initContext(Context context) {
		DEVICE_ID_URL = context.getString(R.string.wmdalite_get_device_id_url);
		REPORT_URL = context.getString(R.string.wmdalite_report_url);
		logSuffix = " [" + context.getPackageName() + "]";
	}

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static long currentSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** A new id for an event: the time in milliseconds, made unique. */
	public static synchronized String getDid() {
		lastDid = Math.max(lastDid + 1, System.currentTimeMillis());
		return String.valueOf(lastDid);
	}

	public static String getTimestamp() {
		return getDid();
	}

	/** An activity's class name, else the context's. */
	public static String getContextName(Context context) {
		return context instanceof Activity ? context.getClass().getName() : context.getApplicationContext().getClass().getName();
	}

	/** Keeps an event that was saved while a batch was being sent. */
	public static void addPendingEvent(String event) {
		synchronized (pending) {
			pending.put(event);
		}
	}

	/** The events saved during the last send, as a JSON array of event texts; the list is emptied. */
	public static String pendingEvents() {
		synchronized (pending) {
			String events = pending.toString();
			while (pending.length() > 0) {
				pending.remove(0);
			}
			return events;
		}
	}
}
