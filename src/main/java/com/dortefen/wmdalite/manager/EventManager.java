package com.dortefen.wmdalite.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dortefen.wmdalite.Logger;
import com.dortefen.wmdalite.datastruct.DeviceStore;
import com.dortefen.wmdalite.datastruct.bean.FullHeader;
import com.dortefen.wmdalite.datastruct.bean.LastDataInfo;
import com.dortefen.wmdalite.datastruct.bean.UpdateAppUsedInfo;
import com.dortefen.wmdalite.logic.BusinessLogic;
import com.dortefen.wmdalite.logic.MultiInstanceSync;
import com.dortefen.wmdalite.net.HttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the events and the usage counts, and sends them in batches to the analytics server.
 */
public class EventManager {
	private static final Map<Context, EventManager> instances = new HashMap<>();
	final Object syncLock = new Object();
	final Context mContext;
	final Handler handler;
	/** opens, used seconds, page views and page times since the last accepted batch */
	private JSONObject stats = newStats();
	/** the counts that went out with the batch now on its way */
	private JSONObject sentStats;

	private EventManager(Context context) {
		mContext = context.getApplicationContext();
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 7) {
					onBatchAccepted((LastDataInfo) msg.obj);
				}
			}
		};
	}

	public static EventManager getInstance(Context context) {
		synchronized (instances) {
			Context key = context.getApplicationContext();
			EventManager manager = instances.get(key);
			if (manager == null) {
				manager = new EventManager(key);
				instances.put(key, manager);
			}
			return manager;
		}
	}

	/** Stores an event; a send follows when it is time for one. */
	public void saveEvent(String json) {
		if (Logger.optOut) {
			return;
		}
		synchronized (syncLock) {
			DeviceStore store = DeviceStore.getInstance(mContext);
			store.saveEvents(store.getEvents().put(json).toString());
			if (Logger.eventSending != 0) {
				Logger.addPendingEvent(json);
			}
		}
		if (BusinessLogic.getInstance(mContext).shouldSendEvent()) {
			sendEvents(0L);
		}
	}

	public int getEventCount() {
		return DeviceStore.getInstance(mContext).getEvents().length();
	}

	/** Adds a NetStat or an UpdateAppUsedInfo to the counts. */
	public void update(Object change) {
		try {
			synchronized (syncLock) {
				if (change instanceof FullHeader.NetStat) {
					FullHeader.NetStat net = (FullHeader.NetStat) change;
					stats.getJSONArray("net").put(new JSONObject().put("page", net.page).put("duration", net.duration));
				} else if (change instanceof UpdateAppUsedInfo) {
					UpdateAppUsedInfo used = (UpdateAppUsedInfo) change;
					stats.put("open", stats.getInt("open") + (used.open ? 1 : 0));
					stats.put("used", stats.getLong("used") + used.used);
					stats.put("pv", stats.getInt("pv") + (used.pageView ? 1 : 0));
				}
			}
		} catch (Exception e) {
			Logger.error("EventManager", "update exception: " + e.toString());
		}
	}

	/** Sends the stored events after delay milliseconds. */
	public void sendEvents(long delay) {
		handler.postDelayed(new SendTask(this), delay);
	}

	private void onBatchAccepted(LastDataInfo info) {
		DeviceStore.getInstance(mContext).setLastSendTime(info.sendTime);
		synchronized (syncLock) {
			Logger.eventSending = 0;
			stats = remainingStats(stats, sentStats);
		}
		MultiInstanceSync.getInstance(mContext).setAccessed("send_data_point", false);
		Logger.info("EventManager", "sent " + info.eventCount + " events" + Logger.logSuffix);
	}

	private static JSONObject newStats() {
		try {
			return new JSONObject().put("open", 0).put("used", 0L).put("pv", 0).put("net", new JSONArray());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject remainingStats(JSONObject current, JSONObject sent) {
		JSONObject rest = newStats();
		if (sent == null) {
			return rest;
		}
		try {
			rest.put("open", current.getInt("open") - sent.getInt("open"));
			rest.put("used", current.getLong("used") - sent.getLong("used"));
			rest.put("pv", current.getInt("pv") - sent.getInt("pv"));
			JSONArray net = current.getJSONArray("net");
			for (int i = sent.getJSONArray("net").length(); i < net.length(); i++) {
				rest.getJSONArray("net").put(net.get(i));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return rest;
	}

	/** One send: takes the stored events unless a send is on its way already. */
	static class SendTask implements Runnable {
		final EventManager eventManager;

		SendTask(EventManager eventManager) {
			this.eventManager = eventManager;
		}

		@Override
		public void run() {
			DeviceStore store = DeviceStore.getInstance(eventManager.mContext);
			if (Logger.OFFLINE || !store.isSendEnabled() || store.getDeviceId().isEmpty()) {
				return;
			}
			JSONObject body;
			JSONArray events;
			try {
				synchronized (eventManager.syncLock) {
					events = store.getEvents();
					if (Logger.eventSending != 0 || events.length() == 0) {
						return;
					}
					Logger.eventSending = 1;
					Logger.pendingEvents();
					JSONArray parsed = new JSONArray();
					for (int i = 0; i < events.length(); i++) {
						parsed.put(new JSONObject(events.getString(i)));
					}
					eventManager.sentStats = new JSONObject(eventManager.stats.toString());
					body = new JSONObject().put("devid", store.getDeviceId()).put("appid", store.getAppId())
							.put("cid", store.getCid()).put("userid", store.getUserId())
							.put("stats", eventManager.sentStats).put("events", parsed);
				}
			} catch (Exception e) {
				Logger.error("EventManager", "build events exception: " + e.toString());
				Logger.eventSending = 0;
				return;
			}
			MultiInstanceSync.getInstance(eventManager.mContext).setAccessed("send_data_point", true);
			new EventTask(this).post(body, new LastDataInfo(events.length(), Logger.currentSeconds()));
		}

		/** The upload of one batch. */
		static class EventTask {
			final SendTask outerTask;

			EventTask(SendTask outerTask) {
				this.outerTask = outerTask;
			}

			void post(JSONObject body, LastDataInfo info) {
				Context context = outerTask.eventManager.mContext;
				HttpClient.postAsync(context, Logger.REPORT_URL, new EventPostCallback(this, info), body,
						"Authorization", DeviceStore.getInstance(context).getAuthorization());
			}
		}
	}
}
