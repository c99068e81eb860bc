package com.dortefen.wmdalite.net;

import android.content.Context;

import com.dortefen.wmdalite.error.ErrorInfo;

import org.json.JSONObject;

/**
 * The event upload's view of NetRequester.
 */
public class HttpClient {
	public interface PostCallback {
		void onFailure(ErrorInfo error);

		void onSuccess(JSONObject result);
	}

	public static void postAsync(Context context, String url, final PostCallback callback, JSONObject body,
								 String headerName, String headerValue) {
		NetRequester.postAsync(context, url, new NetRequester.PostCallback() {
			@Override
			public void onFailure(com.dortefen.wmdalite.model.ErrorInfo error) {
				callback.onFailure(new ErrorInfo(error.code, error.message));
			}

			@Override
			public void onSuccess(JSONObject result) {
				callback.onSuccess(result);
			}
		}, body, headerName, headerValue);
	}
}
