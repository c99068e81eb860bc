/*
 * Lets a web page report analytics events by calling prompt() with a marker message and a JSON
 * payload, while every other WebChromeClient callback goes to a wrapped client. onJsPrompt checks
 * the message: the two marker values are parsed and passed to MdaManager.trackEvent, and the
 * prompt is then confirmed. Any other prompt is handed to the delegate, whose answer is returned
 * unchanged. The remaining overrides only forward their arguments and results to the same
 * delegate. Because of this, installing the proxy keeps the caller's client behaviour apart from
 * the intercepted prompts.
 */
package com.dortefen.wmdalite.manager;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.dortefen.wmdalite.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebChromeClient代理：拦截页面发送的统计事件，其余调用转给原始的WebChromeClient
 */
final class ChromeClientProxy extends WebChromeClient {

	/**
	 * Only used to look up the shared MdaManager for the application when an event arrives.
	 */
	private Context mContext;

	/**
	 * Never null once the constructor has run, so the forwarding methods call it without a check.
	 */
	WebChromeClient delegate = null;

	public ChromeClientProxy(Context context, WebChromeClient delegate) {
		this.mContext = context;
		// A null client is replaced with a plain WebChromeClient, so forwarded calls fall back to
		// the platform's default behaviour.
		if (delegate == null) {
			delegate = new WebChromeClient();
		}
		this.delegate = delegate;
	}

	/**
	 * 拦截页面通过prompt发送的统计事件
	 *
	 * @param view    传入的webview
	 * @param url     当前页面的url
	 * @param message 事件类型：wmdalite_event 或 wmdalite_kvevent
	 * @param extra   事件的JSON数据，包含eventId及自定义键值对
	 * @param result  prompt的结果
	 * @return 是否已处理
	 */
	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String extra, JsPromptResult result) {
		// The match ignores case, so "WMDALITE_EVENT" is handled the same way. This branch sends
		// no custom fields, only the event id.
		if ("wmdalite_event".equalsIgnoreCase(message)) {
			try {
				JSONObject data = new JSONObject(extra);
				// optString returns an empty string when "eventId" is absent, so such a payload is
				// still tracked, with an empty id.
				String eventId = data.optString("eventId");
				MdaManager.getInstance(mContext).trackEvent(eventId, null);
			} catch (JSONException e) {
				// Malformed JSON is only logged; control still reaches the confirm below, so the
				// page's prompt call returns normally.
				Logger.error("WBWebChromeClient", "track webview simple event error: " + e.toString());
			}
		} else if ("wmdalite_kvevent".equalsIgnoreCase(message)) {
			//添加事件数据（自定义字段）
			try {
				JSONObject data = new JSONObject(extra);
				// The id is removed before the loop so it is not copied into the custom fields. A
				// non-string id fails this cast and lands in the generic catch below.
				String eventId = (String) data.remove("eventId");
				Logger.info("WBWebChromeClient", "onJsPrompt " + eventId);
				Map<String, String> map = new HashMap<String, String>();
				// Every remaining key becomes a field, and getString turns non-string values into
				// text. For example {"eventId":"buy","n":3} tracks "buy" with the map {n="3"}.
				Iterator<String> iter = data.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					String value = data.getString(key);
					map.put(key, value);
				}
				MdaManager.getInstance(mContext).trackEvent(eventId, map);
			} catch (JSONException e) {
				Logger.error("WBWebChromeClient", "track webview kvevent error: " + e.toString());
			} catch (Exception e) {
				// Covers anything other than a JSON error, such as the ClassCastException above;
				// it is logged and the prompt is still confirmed.
				Logger.error("WBWebChromeClient", "track webview kvevent error: " + e.toString());
			}
		} else {
			// Prompts that are not analytics events return the delegate's result directly and skip
			// the confirm below, so the wrapped client keeps full control of them.
			if (this.delegate != null) {
				return this.delegate.onJsPrompt(view, url, message, extra, result);
			}
		}
		// Both event types end here. Returning true tells WebView the prompt is handled, so no
		// dialog is shown and the page's script continues.
		result.confirm();
		return true;
	}

	/**
	 * This override and all those below pass their arguments to the delegate unchanged and return
	 * its result, if any, as is.
	 */
	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		return this.delegate.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
	}

	@Override
	public void onCloseWindow(WebView window) {
		this.delegate.onCloseWindow(window);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		return this.delegate.onJsAlert(view, url, message, result);
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		return this.delegate.onJsConfirm(view, url, message, result);
	}

	@Override
	public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
		return this.delegate.onJsBeforeUnload(view, url, message, result);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		this.delegate.onProgressChanged(view, newProgress);
	}

	@Override
	public void onReceivedIcon(WebView view, Bitmap icon) {
		this.delegate.onReceivedIcon(view, icon);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		this.delegate.onReceivedTitle(view, title);
	}

	@Override
	public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
		this.delegate.onReceivedTouchIconUrl(view, url, precomposed);
	}

	@Override
	public void onRequestFocus(WebView view) {
		this.delegate.onRequestFocus(view);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		this.delegate.onShowCustomView(view, callback);
	}

	@Override
	public void onHideCustomView() {
		this.delegate.onHideCustomView();
	}

	@Override
	public void onGeolocationPermissionsHidePrompt() {
		this.delegate.onGeolocationPermissionsHidePrompt();
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin,
	                                               GeolocationPermissions.Callback callback) {
		this.delegate.onGeolocationPermissionsShowPrompt(origin, callback);
	}

	/**
	 * TargetApi only silences lint for these newer callback types; WebView calls them only on
	 * platform levels that define them.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onPermissionRequestCanceled(PermissionRequest request) {
		this.delegate.onPermissionRequestCanceled(request);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onPermissionRequest(final PermissionRequest request) {
		this.delegate.onPermissionRequest(request);
	}

	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		this.delegate.onConsoleMessage(message, lineNumber, sourceID);
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		return this.delegate.onConsoleMessage(consoleMessage);
	}

	@Override
	public Bitmap getDefaultVideoPoster() {
		return this.delegate.getDefaultVideoPoster();
	}

	@Override
	public View getVideoLoadingProgressView() {
		return this.delegate.getVideoLoadingProgressView();
	}

	@Override
	public void getVisitedHistory(ValueCallback<String[]> callback) {
		this.delegate.getVisitedHistory(callback);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
		return this.delegate.onShowFileChooser(webView, filePathCallback, fileChooserParams);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onShowCustomView(View view, int requestedOrientation,
	                             CustomViewCallback callback) {
		this.delegate.onShowCustomView(view, requestedOrientation, callback);
	}

	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier,
	                                    long currentQuota, long estimatedSize, long totalUsedQuota,
	                                    WebStorage.QuotaUpdater quotaUpdater) {
		this.delegate.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize,
				totalUsedQuota, quotaUpdater);
	}

	@Override
	public void onReachedMaxAppCacheSize(long requiredStorage, long quota,
	                                     WebStorage.QuotaUpdater quotaUpdater) {
		this.delegate.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
	}

	@Override
	public boolean onJsTimeout() {
		return this.delegate.onJsTimeout();
	}
}
