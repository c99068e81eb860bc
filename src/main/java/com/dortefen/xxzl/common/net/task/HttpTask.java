package com.dortefen.xxzl.common.net.task;

import android.os.Handler;
import android.os.Looper;

import com.dortefen.xxzl.common.async.BackgroundTask;
import com.dortefen.xxzl.common.net.http.HttpResponse;
import com.dortefen.xxzl.common.net.request.BaseRequest;
import com.dortefen.xxzl.common.net.request.BridgeCallback;
import com.dortefen.xxzl.common.net.request.DataSink;
import com.dortefen.xxzl.common.utils.LogWritter;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

/**
 * Sends a request and writes the answer into a sink. Called on the main thread it runs in the
 * background and calls back on the main thread; on any other thread it runs at once.
 */
public class HttpTask {
    private static final String TAG = "HttpTask";

    public int retryCount = 1;

    public BridgeCallback callback;

    private BaseRequest request;

    private DataSink sink;

    private HttpResponse error;

    public HttpTask(BaseRequest request, DataSink sink) {
        this.request = request;
        this.sink = sink;
    }

    public Object getError() {
        return error;
    }

    public void execute() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            run();
            deliver();
            return;
        }
        new BackgroundTask() {
            @Override
            protected Object doInBackground() {
                run();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        deliver();
                    }
                });
                return null;
            }
        }.execute();
    }

    private void deliver() {
        if (callback != null) {
            callback.onComplete(this, error != null ? error : sink.getConfig(),
                    error == null ? sink.getResult() : null);
        }
    }

    private void run() {
        for (int attempt = 0; attempt < Math.max(1, retryCount); attempt++) {
            sink.open();
            try {
                error = send();
            } catch (IOException e) {
                LogWritter.d(TAG, request.getUrl() + " " + e);
                error = new HttpResponse(-1, e.toString());
            }
            if (error == null) {
                break;
            }
        }
        sink.close(error == null);
    }

    private HttpResponse send() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        String method = request.getMethod() == null ? "GET" : request.getMethod().toUpperCase();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        JSONObject headers = request.getJson();
        if (headers != null) {
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                connection.setRequestProperty(key, headers.optString(key));
            }
        }
        // a GET sends no body: writing one would turn it into a POST
        if (!"GET".equals(method)) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", request.getContentType());
            request.writeBody(connection);
        }
        int code = connection.getResponseCode();
        byte[] buffer = new byte[4096];
        if (code < 200 || code >= 300) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream err = connection.getErrorStream();
            for (int len; err != null && (len = err.read(buffer)) != -1; ) {
                body.write(buffer, 0, len);
            }
            return new HttpResponse(code, body.toString("UTF-8"));
        }
        InputStream in = connection.getInputStream();
        for (int len; (len = in.read(buffer)) != -1; ) {
            sink.write(buffer, len);
        }
        in.close();
        return null;
    }
}
