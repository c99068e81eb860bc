/*
 * Helpers for upload requests. They parse JSON results and errors shaped as "code" and "message",
 * add the headers that make HttpClient.doPost send multipart, and manage a slice size kept in
 * default shared preferences. getSliceSize returns the stored size at once and starts a background
 * task, so any newer size takes effect only on later calls.
 */
package com.dortefen.wos.util;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.dortefen.wos.WError;
import com.dortefen.wos.api.UploadConfig;
import com.dortefen.wos.model.BaseResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadUtils {

	private static final String TAG = "[WUpload]";

	/**
	 * Leaves resp unchanged for a null obj; a missing "code" throws JSONException, while a missing
	 * "message" gives an empty string.
	 */
	public static void fillResult(BaseResponse resp, JSONObject obj) throws JSONException {
	
		if (obj != null) {
			resp.errorCode = obj.getInt("code");
			resp.errorMsg = obj.optString("message");
		} 

	}
	
	public static void addAuthHeaders(Map<String, String> headers, String token) {

		headers.put("Authorization", token);
		// This exact value is what HttpClient.isMultipart checks, so the two must change together.
		headers.put("Content-Type", "multipart/form-data; boundary=-----------------------------GMACSv5v5v5v5");

	}
	

	/**
	 * Returns null for an empty message, for text that is not JSON, or for JSON without an integer
	 * "code".
	 */
	public static WError parseError(String errMsg) {
		
		WError error = null;
		
		if (!TextUtils.isEmpty(errMsg)) {
			
			try {
				JSONObject obj = new JSONObject(errMsg);

				int code = obj.getInt("code");
				String msg = obj.optString("message");
				
				error = new WError(code, msg);

			} catch (JSONException e) {
				if (UploadConfig.isDebugEnabled()) {
					e.printStackTrace();
				}
			}
		}
		
		
		return error;
	}
	

	/**
	 * 读取本地保存的分片大小，并异步请求配置接口更新
	 * @return 服务端返回的分片大小 ; 默认4M
	 */
	public static int getSliceSize() {
		// 4194304 is 4 << 20 bytes, the default until a size has been saved; this call needs
		// UploadConfig.appContext to be set.
		int sliceSize = PreferenceManager.getDefaultSharedPreferences(UploadConfig.appContext)
						.getInt("pref_wos_slice_size", 4194304);
		// 启动新的线程去请求配置接口
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			AsyncTask.execute(new SliceSizeTask());
		} else {
			new Thread(new SliceSizeRunnable()).start();
		}
		
		return sliceSize;
	}
	
	/**
	 * 服务端分片配置接口
	 */
	static void fetchSliceSize() {
		// appid and bucket are appended without URL encoding. A SUCCESS body must have the shape
		// {"data": {"slice_size": n}}; anything else is only logged.
		StringBuilder url = new StringBuilder(UploadConfig.getBaseUrl());
		url.append("get_slicesize?")
			.append("appid=").append(UploadConfig.appId)
			.append("&bucket=").append(UploadConfig.bucket);
		HttpClient.Response2 resp = HttpClient.get(UploadConfig.appContext, url.toString());
		if (resp.status == HttpClient.Response2.Status.SUCCESS) {
			JSONObject obj;
			try {
				obj = new JSONObject(resp.body);
				obj = obj.getJSONObject("data");
				int newSize = obj.getInt("slice_size");
				saveSliceSize(newSize);			
			} catch (JSONException e) {
				if (UploadConfig.isDebugEnabled()) {
					Log.w(TAG, "获取配置接口解析失败", e);
				}
			}
		} else {
			if (UploadConfig.isDebugEnabled()) {
				Log.w(TAG, "获取配置接口请求失败!" + resp.toString());
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static void saveSliceSize(int newSize) {
		// Only sizes from 1048576 to 4194304 bytes inclusive are stored, so 2097152 is saved and
		// 8388608 is rejected; apply writes asynchronously.
		if (newSize >= (1<<20) && newSize <= (4 << 20)) { // 1M <= newsize <= 4M
			PreferenceManager.getDefaultSharedPreferences(UploadConfig.appContext).edit()
				.putInt("pref_wos_slice_size", newSize).apply();
			if (UploadConfig.isDebugEnabled()) {
				Log.d(TAG, "保存分片大小成功.size:" + newSize);
			}
		} else {
			if (UploadConfig.isDebugEnabled()) {
				Log.w(TAG, "分片配置接口返回的大小异常！size:" +  newSize);
			}
		}		
	}
}
