package com.dortefen.certify.thrid.parsefull.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.dortefen.certify.http.HttpRequest;
import com.dortefen.certify.http.RequestListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Shows a loading dialog while one of its requests is in flight (on an activity's context only).
 */
public class ErrorHandler extends RequestListener {

    private final Context context;
    private final Set<HttpRequest> requests = new HashSet<>();
    private ProgressDialog dialog;

    public ErrorHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onStart(HttpRequest request) {
        register(request);
    }

    @Override
    public void onEnd(HttpRequest request) {
        unregister(request);
    }

    public void register(HttpRequest request) {
        requests.add(request);
        if (dialog == null && context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog = ProgressDialog.show(context, null, "请稍候…", true, false);
        }
    }

    public void unregister(HttpRequest request) {
        requests.remove(request);
        if (requests.isEmpty() && dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
