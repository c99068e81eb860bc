package com.dortefen.xxzl.dayu;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Window;

import com.dortefen.xxzl.dayu.cipher.IdentityCipher;
import com.dortefen.xxzl.dayu.touch.TouchTracker;
import com.dortefen.xxzl.dayu.protocol.CollectConnection;
import com.dortefen.xxzl.dayu.protocol.HttpError;
import com.dortefen.xxzl.dayu.protocol.JsonCallback;
import com.dortefen.xxzl.dayu.protocol.ProtocolDataReceiver;
import com.dortefen.xxzl.dayu.net.HttpConnection;
import com.dortefen.xxzl.dayu.util.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 大禹SDK main entrance
 */
public class DaYu {
	private static final DaYu instance = new DaYu();
	private CollectConnection collectRequest = new CollectConnection(
			new IdentityCipher());
	private String token;
	private HttpConnection connection;
	private boolean initialized = false;
	private HashMap<Activity, TouchTracker> trackers = new HashMap<>();

	private Context context;

	private DaYu() {

	}

	private TouchTracker findTracker(Object obj) {
		Activity activity = resolveActivity(obj);
		return activity == null ? null : trackers.get(activity);
	}

	// 上报设备信息获取 token，失败时 5 秒后重试
	private void upload() {
		connection = new HttpConnection(collectRequest,
				new ProtocolDataReceiver());
		connection.callback = new JsonCallback() {
			@Override
			public void onResponse(HttpConnection connection, HttpError error,
					JSONObject result) {
				DaYu.this.connection = null;
				if (result != null) {
					String responseToken = result.optString("t");
					if (responseToken != null)
						token = responseToken.trim();
				} else {
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							upload();
						}
					}, 5000);
				}
			}
		};

		connection.start();
	}

	private void attachContext(Application application) {
		if (!initialized) {
			this.context = application;
			this.initialized = true;
		}
	}

	private Activity resolveActivity(Object obj) {
		if (obj == null)
			return null;

		if (obj instanceof Activity)
			return (Activity) obj;

		Activity activity = null;
		try {
			Method getActivityMethod = obj.getClass().getMethod("getActivity");
			activity = (Activity) getActivityMethod.invoke(obj);
		} catch (Exception e) {
			Logger.logException(e);
		}
		return activity;
	}

	public static DaYu getInstance() {
		return instance;
	}

	public static String getVersion() {
		return "1.0-release1";
	}

	public static void init(Application application) {
		DaYu.getInstance().attachContext(application);
		DaYu.getInstance().upload();
	}

	
	public void activityCreate(final Activity activity) {
		trackers.put(activity, new TouchTracker(activity));
		// hand the window's touches to onTouchEvent
		final Window.Callback callback = activity.getWindow().getCallback();
		activity.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
				new Class<?>[]{Window.Callback.class}, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if ("dispatchTouchEvent".equals(method.getName()))
							onTouchEvent(activity, (MotionEvent) args[0]);
						try {
							return method.invoke(callback, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				}));
	}

	
	public void activityDestroy(Activity activity) {
		TouchTracker tracker = trackers.remove(activity);
		if (tracker != null)
			tracker.stop(activity);
	}

	public Context getContext() {
		return context;
	}

	public String getEvents(Object obj) {
		TouchTracker tracker = findTracker(obj);
		return tracker == null ? "" : tracker.getEvents(obj);
	}

	public String getToken() {
		return token;
	}

	
	public void onTouchEvent(Activity activity, MotionEvent event) {
		TouchTracker tracker = findTracker(activity);
		if (tracker != null)
			tracker.onTouch(event);
	}

	
	public void startCollection(Object obj) {
		TouchTracker tracker = findTracker(obj);
		if (tracker != null)
			tracker.start(obj);
	}

	
	public void stopCollecction(Object obj) {
		TouchTracker tracker = findTracker(obj);
		if (tracker != null)
			tracker.stop(obj);
	}
}
