/*
 * Serves as the public entry point of the analytics module and keeps one instance per application
 * context in a static map. init must run first. It sets logging, stores the device identity,
 * registers lifecycle tracking and, when sending is enabled, starts the TaskScheduler. trackEvent
 * and the page tag methods turn calls into records that SaveDataLogic stores through the shared
 * EventManager. enableJsEvents installs ChromeClientProxy on a WebView so page scripts can report
 * events through the same trackEvent path.
 */
package com.dortefen.wmdalite.manager;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dortefen.wmdalite.Logger;
import com.dortefen.wmdalite.logic.BusinessLogic;
import com.dortefen.wmdalite.logic.SaveDataLogic;
import com.dortefen.wmdalite.compat.LegacyInit;
import com.dortefen.wmdalite.datastruct.DeviceStore;
import com.dortefen.wmdalite.datastruct.bean.EventParameter;
import com.dortefen.wmdalite.datastruct.bean.FullHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 模块对外统一管理类
 */
public class MdaManager {
	private final Context mContext;
	private final EventManager sender;
	/**
	 * Keyed by application context, so every Context of one app shares one manager. Entries are
	 * never removed.
	 */
	private static final Map<Context, MdaManager> instances = new HashMap<>();

	/**
	 * 根据上下文创建一个MdaManager实例
	 *
	 * @param appContext 上下文
	 */
	public MdaManager(Context appContext) {
		// Calling this constructor directly bypasses the cache, giving an instance that
		// getInstance will not return.
		mContext = appContext;
		sender = EventManager.getInstance(appContext);
	}

	public static MdaManager getInstance(Context context) {
		if (context == null) {
			// A null context yields null rather than an exception, so callers must check the
			// result.
			return null;
		}
		synchronized (instances) {
			// Normalising to the application context before the lookup stops Activity contexts
			// from creating extra managers or being kept alive as map keys.
			Context applicationContext = context.getApplicationContext();
			MdaManager instance = instances.get(applicationContext);
			if (instance == null) {
				// The manager keeps the application context used as the key.
				instance = new MdaManager(applicationContext);
				instances.put(applicationContext, instance);
			}
			return instance;
		}
	}

	/**
	 * 添加事件点接口
	 *
	 * @param eventId 事件标识
	 * @param kv      自定义字段键值对
	 */
	public void trackEvent(String eventId, Map<String, String> kv) {
		// A null map gives an empty field list. Field order follows the map's iteration order.
		final ArrayList<FullHeader.KeyValue> kvlist = new ArrayList<>();
		if (kv != null) {
			for (String key : kv.keySet()) {
				kvlist.add(new FullHeader.KeyValue(key, kv.get(key)));
			}
		}
		EventParameter ep = new EventParameter(eventId, 1, Logger.getTimestamp(), kvlist);
		// The session is flushed before every event is saved, so each event is recorded after that
		// flush.
		SaveDataLogic.getInstance(mContext).flushSession(sender);

		//保存数据
		SaveDataLogic.getInstance(mContext).saveEventData(sender, ep);
	}

	/**
	 * 监控入口：在入口函数(基本在Appliction中)处调用此方法进行监控，完成初始化操作
	 *
	 * @param cid         渠道号
	 * @param appId       应用号
	 * @param device_id   用户设备号
	 * @param log_State   是否开启调试日志
	 * @param sendDataSit 是否启动数据发送
	 */
	public void init(String cid, String appId, String device_id, boolean log_State, boolean sendDataSit) {
		// Any exception stops the remaining steps and is only logged. For example, if
		// DeviceStore.init throws, no lifecycle callbacks are registered and the scheduler never
		// starts.
		try {
			Logger.DEBUG = log_State;
			Logger.initContext(mContext);
			DeviceStore.getInstance(mContext).init(cid, appId, device_id, sendDataSit);
			BusinessLogic.getInstance(mContext).syncDeviceIdAndEvents();
			// Each call to init registers another LifecycleCallbacks instance on this path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				((Application) this.mContext.getApplicationContext()).registerActivityLifecycleCallbacks(new LifecycleCallbacks(this.mContext));
			} else {
				LegacyInit.init(this.mContext);
			}

			// With sendDataSit false, events are still stored, but this method starts no upload
			// scheduler.
			if (sendDataSit) {
				TaskScheduler.getInstance(mContext.getApplicationContext()).start();
			}
		} catch (Exception e) {
			Logger.error("WBMdaManager", "init exception:" + e.toString());
		}
	}

	/**
	 * 页面监控，适合于大多数app
	 *
	 * @param pageTag ，若添加，必须手动移除
	 */
	public void addTag(String pageTag) {
		// Null tags and opted-out users are ignored. removeTag applies the same checks, so a tag
		// added here needs a matching removeTag call with an equal string.
		if (pageTag != null && Logger.optOut == false) {
			SaveDataLogic.getInstance(mContext).onPageStart(sender, pageTag);//记录
		}
	}

	/**
	 * 移除自定义的页面
	 * 注意：此pageTag必须与添加的addTag一致
	 *
	 * @param pageTag 页面标签
	 */
	public void removeTag(String pageTag) {
		if (pageTag != null && Logger.optOut == false) {
			SaveDataLogic.getInstance(mContext).onPageEnd(sender, pageTag);//停止该页面的记录
		}
	}

	/**
	 * 设置userId
	 *
	 * @param userId 用户id
	 */
	public void setUserId(String userId) {
		DeviceStore.getInstance(mContext).setUserId(userId);
	}

	/**
	 * 启用WBMDALite的javascript跟踪功能：开启WebView的JavaScript，
	 * 并设置一个代理WebChromeClient，其余方法均转调调用者的WebChromeClient对象
	 *
	 * @param view WebView实例
	 * @param cc   原始的需代理的WebChromeClient对象
	 */
	public void enableJsEvents(WebView view, WebChromeClient cc) {
		// Replaces whatever chrome client the view already had. Pass that client as cc to keep its
		// behaviour; a null cc falls back to the default client.
		WebSettings ws = view.getSettings();
		ws.setJavaScriptEnabled(true);
		ChromeClientProxy ccp = new ChromeClientProxy(mContext, cc);
		view.setWebChromeClient(ccp);
	}

}
