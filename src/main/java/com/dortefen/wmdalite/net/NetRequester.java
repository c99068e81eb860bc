package com.dortefen.wmdalite.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dortefen.wmdalite.Logger;
import com.dortefen.wmdalite.R;
import com.dortefen.wmdalite.model.ErrorInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts JSON on a background thread; the JSON answer or the failure comes back on the main thread.
 */
public class NetRequester {
	public interface PostCallback {
		void onFailure(ErrorInfo error);

		void onSuccess(JSONObject result);
	}

	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void postAsync(final Context context, final String url, final PostCallback callback,
								 final JSONObject body, final String headerName, final String headerValue) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject result = null;
				ErrorInfo error;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("POST");
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
					if (headerName != null) {
						conn.setRequestProperty(headerName, headerValue);
					}
					OutputStream out = conn.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();
					int status = conn.getResponseCode();
					if (status == 200) {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						try {
							for (int n; (n = in.read(buffer)) != -1; ) {
								bytes.write(buffer, 0, n);
							}
						} finally {
							in.close();
						}
						result = new JSONObject(bytes.toString("UTF-8"));
						error = null;
					} else {
						error = new ErrorInfo(status, conn.getResponseMessage());
					}
				} catch (Exception e) {
					Logger.error("NetRequester", "post " + url + ": " + e.toString());
					error = new ErrorInfo(-1, context.getString(R.string.wmdalite_network_error));
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				final JSONObject finalResult = result;
				final ErrorInfo finalError = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (finalError != null) {
							callback.onFailure(finalError);
						} else {
							callback.onSuccess(finalResult);
						}
					}
				});
			}
		});
	}
}
