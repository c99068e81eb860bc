/*
 * Runs file uploads to the WOS service through a lazily created singleton. init must be called
 * first. It selects the environment, copies the app and bucket ids from manifest meta-data into
 * the static UploadConfig, and sets the slice size. uploadAsync checks a WFilePathInfo, returns
 * the id of an uploader already running for that file key, or starts a new WUploader and stores it
 * with its UploadTask under the returned task id. Finished uploaders are pruned after each new
 * start. Cancellation removes only the uploader entries. The public methods are synchronized on
 * the instance, so the two maps are only read and changed under that lock.
 */
package com.dortefen.wos;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.dortefen.wos.api.UploadConfig;
import com.dortefen.wos.api.WUploader;
import com.dortefen.wos.model.UploadTask;
import com.dortefen.wos.util.UploadUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * WOS上送服务客户端单例对象
 */
public class WUploadManager {

	private static final String TAG = "[WUpload]";
	/**
	 * volatile makes the double-checked locking in get() publish a fully built instance.
	 */
	private static volatile WUploadManager mInstance;
	/**
	 * Static and set only at the end of a completed init; until then uploadAsync throws.
	 */
	private static boolean sIsInit = false;

	/**
	 * Entries here are pruned by cancel and by cleanUploaderIfNeed.
	 */
	private HashMap<String, WUploader> mUploaders = new HashMap<>();

	/**
	 * Neither cancel nor cleanup removes entries here, so a later upload under the same key can
	 * reuse its UploadTask.
	 */
	private HashMap<String, UploadTask> mUploadTaskInfo = new HashMap<>();


	private WUploadManager() {
	}


	public static WUploadManager get() {
		if (mInstance == null) {
			synchronized (WUploadManager.class) {
				if (mInstance == null) {
					mInstance = new WUploadManager();
				}
			}
		}
		return mInstance;
	}


	/**
	 * WOS服务初始化方法
	 * 在manifest.xml里配置下面的属性以提供appId, bucketId
	 * <meta-data
	 * android:name="WOS_APP_ID"
	 * android:value="您的AppId" />
	 * <meta-data
	 * android:name="WOS_BUCKET_ID"
	 * android:value="您的BucketId" />
	 *
	 * @param context   上下文
	 * @param onlineEnv true:正式环境，false：测试环境
	 */
	public synchronized void init(Context context, boolean onlineEnv) {
		if (context == null) {
			throw new IllegalStateException("context不能为空！");
		}

		// Applied before the meta-data checks, so the environment stays changed even if init then
		// throws.
		setOnlineServer(onlineEnv);

		Bundle metaData = null;
		ApplicationInfo info;
		try {
			info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package cannot be found, the context's own ApplicationInfo is used instead.
			info = context.getApplicationInfo();
		}
		// Missing meta-data is only logged in debug mode, and init still completes, leaving the
		// UploadConfig ids as they were.
		if (info != null && info.metaData != null) {
			metaData = info.metaData;
			String appId = metaData.getString("WOS_APP_ID");
			String bucketId = metaData.getString("WOS_BUCKET_ID");

			if (TextUtils.isEmpty(appId)) {
				throw new IllegalArgumentException("请在AndroidManifest.xml里配置你的WOS_APP_ID");
			}
			if (TextUtils.isEmpty(bucketId)) {
				throw new IllegalArgumentException("请在AndroidManifest.xml里配置你的WOS_BUCKET_ID");
			}
			// WOS_APP_ID goes to UploadConfig.channel and WOS_BUCKET_ID to UploadConfig.appId;
			// WFilePathInfo reads them back in that same crossed way.
			UploadConfig.channel = appId;
			UploadConfig.appId = bucketId;
		} else if (UploadConfig.isDebugEnabled()) {
			Log.w(TAG, "初始化出现异常，info == null || info.metaData == null!!");
		}

		UploadConfig.appContext = context.getApplicationContext();
		UploadConfig.maxChunkSize = UploadUtils.getSliceSize();

		sIsInit = true;
	}


	/**
	 * 上送文件方法
	 *
	 * @param filePathInfo           文件信息
	 * @param onUploadListener       上送结果回调
	 * @param uploadProgressListener 上送进度回调
	 * @return 上送任务 taskId
	 */
	public synchronized String uploadAsync(WFilePathInfo filePathInfo,
	                                       OnUploadListener onUploadListener,
	                                       OnUploadProgressListener uploadProgressListener) {
		if (!sIsInit)
			throw new IllegalStateException("请务必参照文档，先调用init方法！！！");

		// An invalid or null file info returns null instead of throwing, so callers must check for
		// a null task id.
		if (filePathInfo == null || !filePathInfo.checkValid()) {
			return null;
		}
		String fileKey = UploadTask.buildFileKey(filePathInfo);
		// Both maps are read here by fileKey and written below by the id from start(), so an
		// uploader or task is found only when those two strings match.
		WUploader uploader = mUploaders.get(fileKey);

		if (uploader != null && uploader.isRunning()) {
			if (UploadConfig.debugEnabled) {
				Log.d(TAG, "上传任务已存在，返回已存在的任务id");
			}
			return uploader.getTaskId();
		} else {

			UploadTask uploadTask = mUploadTaskInfo.get(fileKey);
			// A reused task gets the new file info, so a retry picks up a fresh token or expiry.
			if (uploadTask != null) {
				//更新filePathInfo
				uploadTask.setFilePathInfo(filePathInfo);
			} else {
				uploadTask = new UploadTask(filePathInfo);
			}

			WUploader newUploader = new WUploader(uploadTask, onUploadListener, uploadProgressListener);
			// The uploader starts before it is stored; its returned id is the map key and the
			// value handed back to the caller.
			String newTaskId = newUploader.start();
			mUploaders.put(newTaskId, newUploader);
			mUploadTaskInfo.put(newTaskId, uploadTask);

			// Pruning happens only here, so finished uploaders stay in the map until the next new
			// upload.
			cleanUploaderIfNeed();
			return newTaskId;
		}
	}


	/**
	 * 取消上送任务
	 */
	public synchronized boolean cancelUploader(String taskId) {
		// Returns false for an empty or unknown id. A found entry is removed whatever cancel()
		// reports.
		boolean isCancelSuccess = false;
		if (!TextUtils.isEmpty(taskId)) {
			WUploader uploader = getUploader(taskId);
			if (uploader != null) {
				isCancelSuccess = uploader.cancel();
				mUploaders.remove(taskId);
			}
		}

		return isCancelSuccess;
	}


	/**
	 * 取消所有任务
	 */
	public synchronized void cancelAll() {
		// cancel() results are ignored, and the task info map is left intact.
		if (mUploaders != null && !mUploaders.isEmpty()) {
			for (WUploader uploader : mUploaders.values()) {
				if (uploader != null) {
					uploader.cancel();
				}
			}

			mUploaders.clear();
		}
	}

	/**
	 * 判断是否是取消上送的异常
	 */
	public synchronized boolean isCancelStatusError(WError error) {
		// The error must not be null; the check compares only the error code.
		return error.getErrorCode() == -1002;
	}

	/**
	 * 判断是否是刷新Token的错误
	 */
	public synchronized boolean isTokenExpireError(WError error) {
		return error.getErrorCode() == -20;
	}

	/**
	 * 获取指定的上送任务
	 */
	public synchronized WUploader getUploader(String taskId) {
		return mUploaders.get(taskId);
	}

	/**
	 * 设置访问线上环境
	 *
	 * @param productionEnvironment 是否为线上环境
	 */
	private static void setOnlineServer(boolean productionEnvironment) {
		UploadConfig.setProductionEnvironment(productionEnvironment);
	}


	/**
	 * 设置是否打印日志，正式环境请设置为false
	 *
	 * @param enable 是否启用Debug功能
	 */
	public static void setOpenLog(boolean enable) {
		UploadConfig.setDebugEnabled(enable);
	}


	/**
	 * 设置全局上送host
	 *
	 * @param apiHost 上送服务地址，需以http://或https://开头
	 */
	public static void setGlobalApiHost(String apiHost) {
		// Null or blank hosts are rejected with a warning, leaving the previous base URL in place.
		if (apiHost == null || "".equals(apiHost.trim())) {
			Log.w(TAG, "设置apiHost失败：传入的apiHost不能为空");
			return;
		}
		if (apiHost.startsWith("http://") || apiHost.startsWith("https://")) {
			if (!apiHost.endsWith("/")) {
				apiHost = apiHost + "/";
			}
			UploadConfig.baseUrl = apiHost;
		} else {
			Log.w(TAG, "设置apiHost失败：apiHost必须以http://或https://开头");
		}
	}


	/**
	 * Plain int status codes; nothing in this class reads them.
	 */
	public static class UploadTaskStatus {
		public static final int INVALID = -1;

		public static final int START = 1;

		public static final int CANCEL = 2;

		public static final int FINISH = 3;

		public static final int FAIL = 4;
	}


	public interface OnUploadListener {
		void onUploadSuccess(String taskId, WosUrl wosUrl);

		void onUploadFailed(String taskId, WError error);
	}


	public interface OnUploadProgressListener {
		void onUploadProgress(String taskId, long current, long max);
	}


	/**
	 * Removes only entries whose uploader reports its task as over, and keeps null entries.
	 * iterator.remove avoids a ConcurrentModificationException while iterating; the caller already
	 * holds the instance lock.
	 */
	private void cleanUploaderIfNeed() {
		String taskId;
		WUploader uploader;
		Map.Entry<String, WUploader> entry;
		Iterator<Map.Entry<String, WUploader>> iterator = mUploaders.entrySet().iterator();

		while (iterator.hasNext()) {
			entry = iterator.next();

			uploader = entry.getValue();

			if (uploader == null || !uploader.isTaskOver()) {
				continue;
			}

			taskId = entry.getKey();

			if (UploadConfig.debugEnabled) {
				Log.d(TAG, "移除已经结束的任务,taskId:" + taskId);
			}

			iterator.remove();
		}
	}


	/**
	 * WOS上送服务的上送文件URL
	 */
	public static class WosUrl {


		private String url;

		private String accessUrl;


		public WosUrl() {

		}


		public WosUrl(String url, String accessUrl) {
			this.url = url;
			this.accessUrl = accessUrl;
		}


		public String getUrl() {
			return url;
		}


		/**
		 * True when either URL starts with http or https. An object made with the no-argument
		 * constructor has both null and returns false.
		 */
		public boolean isValidUrl() {
			return URLUtil.isNetworkUrl(this.url) || URLUtil.isNetworkUrl(this.accessUrl);
		}


		public String getAccessUrl() {
			return accessUrl;
		}


		@Override
		public String toString() {
			return "url:" + url + ";accessUrl:" + accessUrl;
		}
	}
}
