/*
 * Performs an HTTP request described by JSON args on behalf of the page and reports the outcome
 * through the callback as a JSON object with "code" and "data". handleCommand reads the method,
 * URL, retry count, headers and, for POST, the form fields. It then builds an HttpTask with a
 * ResponseParser, sets its retry count and completion callback, and starts it. The method returns
 * an empty string at once because the result arrives asynchronously.
 */
package com.dortefen.xxzl.common.kolkie.plugin;

import android.text.TextUtils;

import com.dortefen.xxzl.common.net.http.FormBody;
import com.dortefen.xxzl.common.net.http.HttpResponse;
import com.dortefen.xxzl.common.net.task.HttpTask;
import com.dortefen.xxzl.common.net.http.ResponseParser;
import com.dortefen.xxzl.common.net.request.BridgeCallback;
import com.dortefen.xxzl.common.net.request.HttpRequest;
import com.dortefen.xxzl.common.kolkie.CallBackFunction;
import com.dortefen.xxzl.common.kolkie.Engine;
import com.dortefen.xxzl.common.kolkie.PageInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class JsFetch extends BasePlugin {


    public JsFetch(Engine webEngine, PageInterface gapInterface) {
        super(webEngine, gapInterface);
    }

    @Override
    public String getName() {
        return "NetWork";
    }

    /**
     * Wraps a result as JSON, e.g. code 200 and data "ok" give {"code":200,"data":"ok"}; with a
     * null function the result is dropped.
     */
    private void callBack(CallBackFunction function, int code, String data) {
        if (function != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("code", code);
                jsonObject.put("data", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            function.onCallBack(jsonObject.toString());
        }
    }

    @Override
    public String handleCommand(String action, JSONObject args, final CallBackFunction callbackContext) {

        // args is read directly, so the command needs a non-empty valid JSON args string; defaults
        // are method "get" and one retry.
        String method = args.optString("http_method", "get");

        String url = args.optString("http_url", "");
        int retryCount = args.optInt("http_retry", 1);
        // A missing or empty URL is answered with code 404 and empty data, and no request is made.
        if (TextUtils.isEmpty(url)) {
            callBack(callbackContext, 404, "");
        } else {
            JSONObject headers = args.optJSONObject("http_header");
            FormBody formBody = null;
            // Only a case-insensitive "post" gets a body; for any other method http_post is
            // ignored.
            if (method.equalsIgnoreCase("post")) {
                formBody = new FormBody(args.optJSONObject("http_post"));
            }

            HttpTask newTask = new HttpTask(new HttpRequest(url, method, formBody, headers), new ResponseParser());
            // retryCount and callback are public fields that must be set before execute starts the
            // task.
            newTask.retryCount = retryCount;
            newTask.callback = new BridgeCallback() {

                @Override
                public void onComplete(HttpTask task, HttpResponse httpResponse, Object response) {
                    // A real HttpResponse passes its own status and body through unchanged.
                    if (httpResponse != null) {
                        callBack(callbackContext, httpResponse.code, httpResponse.data);
                    } else {
                        // Without an HttpResponse the parsed response is reported as code 200,
                        // using its toString or "" when it is null too.
                        callBack(callbackContext, 200, response != null ? response.toString() : "");
                    }

                }
            };
            newTask.execute();
        }
        return "";

    }


}
