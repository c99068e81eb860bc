package com.dortefen.certify.http;

import android.content.Context;
import android.widget.Toast;

/**
 * Takes a parsed ApiResponse (see JsonResponseParser): HTTP 200 with status 0 goes to onSuccess.
 * Any other status, or a failed call (HTTP or failure code, no response), goes to onFail, which by
 * default hands on to onFailure and that to onError; a page overrides the one it needs.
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
                onFail(response.getStatus(), response);
            }
        } else {
            onFail(result.code, null);
        }
    }

    protected void onFail(int code, ApiResponse<?> response) {
        onFailure(code, response == null ? "网络异常，请稍后重试" : response.getMsg());
    }

    protected void onFailure(int code, String msg) {
        onError(code, msg);
    }

    protected abstract void onSuccess(ApiResponse<?> response);

    /** Shows the message. */
    protected void onError(int code, String msg) {
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
