/*
 * Handles the server's reply to an event upload started by an EventManager.SendTask.EventTask,
 * reaching that manager's lock, context and handler through the owner. On failure it resets
 * Logger.eventSending under the manager's syncLock and clears the "send_data_point" flag in
 * MultiInstanceSync. On success it saves the pending events and reads "msgcode". Any code other
 * than "2" posts message 7 to the manager's handler with the batch info. A "2" code, or an error
 * while parsing the reply, resets the same two markers as a failure does.
 */
package com.dortefen.wmdalite.manager;

import android.os.Message;

import com.dortefen.wmdalite.Logger;
import com.dortefen.wmdalite.logic.MultiInstanceSync;
import com.dortefen.wmdalite.datastruct.DeviceStore;
import com.dortefen.wmdalite.datastruct.bean.LastDataInfo;
import com.dortefen.wmdalite.net.HttpClient;
import com.dortefen.wmdalite.error.ErrorInfo;

import org.json.JSONObject;

/**
 * 事件上传回调
 */
class EventPostCallback implements HttpClient.PostCallback {

	/**
	 * Passed on as the message payload so the handler knows which batch the reply belongs to.
	 */
	final LastDataInfo lastInfo;
	final EventManager.SendTask.EventTask owner;

	EventPostCallback(EventManager.SendTask.EventTask owner, LastDataInfo info) {
		this.owner = owner;
		this.lastInfo = info;
	}

	/**
	 * 上传事件数据失败
	 */
	@Override
	public void onFailure(ErrorInfo error) {
		synchronized (owner.outerTask.eventManager.syncLock) {
			Logger.eventSending = 0;
		}
		Logger.info("HandleMessage", "sendEventsData postAsyn fail:" + error.toString());
		MultiInstanceSync.getInstance(owner.outerTask.eventManager.mContext).setAccessed("send_data_point", false);
	}

	/**
	 * 上传事件数据成功
	 */
	@Override
	public synchronized void onSuccess(JSONObject json) {
		// A null reply returns without touching eventSending or the "send_data_point" flag.
		if (json == null) {
			return;
		}

		try {
			Logger.info("HandleMessage", "sendEventsData postAsyn success:" + Logger.logSuffix);
			// Runs before msgcode is checked, so the pending events are saved even when the server
			// answers "2".
			DeviceStore.getInstance(owner.outerTask.eventManager.mContext).saveEvents(Logger.pendingEvents());
			synchronized (owner.outerTask.eventManager.syncLock) {
				// getString throws when "msgcode" is missing; the catch below then resets the
				// sending markers.
				String res = json.getString("msgcode");
				if (!"2".equalsIgnoreCase(res)) {//发送的数据是正确的
					Logger.info("HandleMessage", "the send Data format is correct" + json.toString() +
							Logger.logSuffix);
					Message msg = Message.obtain();
					// This branch leaves eventSending as it is and only posts the message with the
					// batch info.
					msg.what = 7;
					msg.obj = this.lastInfo;
					owner.outerTask.eventManager.handler.sendMessage(msg);
				} else {//发送的数据不正确
					Logger.info("HandleMessage", "the send Data format is not correct" + json +
							Logger.logSuffix);
					Logger.eventSending = 0;
					MultiInstanceSync.getInstance(owner.outerTask.eventManager.mContext).setAccessed("send_data_point", false);
				}
			}
		} catch (Exception e) {
			Logger.error("HandleMessage", "send event data,parse response exception:" + e.toString());
			try {
				synchronized (owner.outerTask.eventManager.syncLock) {
					Logger.eventSending = 0;
				}
				MultiInstanceSync.getInstance(owner.outerTask.eventManager.mContext).setAccessed("send_data_point", false);
			} catch (Exception e1) {
				Logger.error("HandleMessage", e1.toString());
			}
		}
	}
}
