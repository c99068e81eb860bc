package com.dortefen.certify.http;

import android.content.Context;
import android.widget.Toast;

/**
 * Takes a parsed ApiResponse (see JsonResponseParser): HTTP 200 with status 0 goes to onSuccess,
 * any other status or a failed call to onError with the status (or HTTP/failure code) and the
 * server's message.
 */
public abstract class ApiCallback extends ResponseListener {

    protected final Context context;

    public ApiCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onResponse(HttpRequest request, HttpRequest.HttpResult response) {
        onResult(request, response);
    }

    public void onResult(HttpRequest request, HttpRequest.HttpResult result) {
        if (result.code == 200 && result.body instanceof ApiResponse) {
            ApiResponse<?> response = (ApiResponse<?>) result.body;
            if (response.getStatus() == 0) {
                onSuccess(response);
            } else {
                onError(response.getStatus(), response.getMsg());
            }
        } else {
            onError(result.code, "网络异常，请稍后重试");
        }
    }

    protected abstract void onSuccess(ApiResponse<?> response);

    /** Shows the message. */
    protected void onError(int code, String msg) {
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
