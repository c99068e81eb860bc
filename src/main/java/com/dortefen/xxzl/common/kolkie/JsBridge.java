/*
 * Two-way message channel between Java plugins and the page's JavaScript. Outgoing messages are
 * serialized by KolkieMessage, escaped, and run as bridge._handleMessageFromNative on the UI
 * thread. The page calls back through the "AndBridge" interface, whose handle() either completes a
 * pending Java callback by responseId or routes a request to PluginManager with a callback that
 * answers by the request's callbackId. Until attachWebView runs, dispatched messages are dropped.
 */
package com.dortefen.xxzl.common.kolkie;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsBridge {

    private PluginManager pluginManager;

    private WebView webView;

    private List<KolkieMessage> messageQueue;

    public JsBridge(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    private void enqueueMessage(KolkieMessage message) {
        // With no queue, the message is delivered at once.
        if (messageQueue != null) {
            messageQueue.add(message);
        } else {
            dispatchMessage(message);
        }
    }

    private void dispatchMessage(KolkieMessage message) {
        String messageJson = message.toJson();
        //escape special characters for json string
        messageJson = messageJson.replaceAll("(\\\\)([^utrn])", "\\\\\\\\$1$2");
        // Unescaped double and single quotes gain a backslash so they cannot end the '%s' literal,
        // e.g. {"a":"b"} becomes {\"a\":\"b\"}.
        messageJson = messageJson.replaceAll("(?<=[^\\\\])(\")", "\\\\\"");
        messageJson = messageJson.replaceAll("(?<=[^\\\\])(')", "\\\\'");
        final String javascriptCommand =
                String.format("javascript:bridge._handleMessageFromNative('%s');", messageJson);

        if (webView != null) {
            // WebView must be used on its UI thread, while replies can come from the JavaScript
            // interface thread or from plugins.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because destroy() may clear the field between post and run.
                    if (webView != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            webView.evaluateJavascript(javascriptCommand, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {

                                }
                            });
                        } else {
                            webView.loadUrl(javascriptCommand);
                        }
                    }
                }
            });
        }
    }

    public void destroy() {
        try {
            // The WebView is detached from its parent before being destroyed. Any exception,
            // including one from a repeat call after webView is null, is swallowed.
            ViewGroup parent = ((ViewGroup) webView.getParent());
            if (parent != null)
                parent.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        } catch (Exception e) {
        }
    }

    public void attachWebView(WebView webView) {
        this.webView = webView;
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isSameOrigin(view.getUrl(), url)) {
                    view.loadUrl(url);
                    return true;
                }
                // Any other URL is handed to an external app. A failure such as no matching
                // activity is ignored, and returning true keeps the WebView from loading it
                // itself.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.getContext().startActivity(intent);
                } catch (Exception e) {
                }
                return true;

            }
        });
        this.webView.addJavascriptInterface(new JsInterface(), "AndBridge");
        this.webView.setWebChromeClient(new KolkieChromeClient(this.webView.getContext()));
    }

    private static boolean isSameOrigin(String current, String target) {
        if (current == null || target == null) {
            return false;
        }
        Uri a = Uri.parse(current);
        Uri b = Uri.parse(target);
        return TextUtils.equals(a.getScheme(), b.getScheme())
                && TextUtils.equals(a.getHost(), b.getHost())
                && a.getPort() == b.getPort();
    }

    Map<String, CallBackFunction> callbacks = new HashMap<String, CallBackFunction>();

    private long uniqueId = 0;

    public void callHandler(KolkieMessage message, final CallBackFunction callBack) {
        if (callBack != null) {
            // The counter makes each id unique within this bridge. For example, the first call on
            // a thread with 1500 ms of CPU time gets "JAVA_CB_1_1500".
            String callbackId = String.format("JAVA_CB_%s", ++uniqueId + "_" + SystemClock.currentThreadTimeMillis());
            callbacks.put(callbackId, callBack);
            message.setCallbackId(callbackId);
        }
        enqueueMessage(message);
    }

    private class JsInterface {
        @JavascriptInterface
        public String asynGet(String message) {
            // This is the synchronous path: the plugin's return string goes straight back to
            // JavaScript, and no callback is passed.
            KolkieMessage msg = KolkieMessage.parse(message);
            String handlerName = msg.getHandlerName();
            String actionName = msg.getAction();
            String data = msg.getData();
            return pluginManager.dispatch(handlerName, actionName, data, null);
        }

        @JavascriptInterface
        public String handle(String message) {
            try {
                KolkieMessage msg = KolkieMessage.parse(message);
                String responseId = msg.getResponseId();
                // A responseId answers an earlier callHandler. The callback runs and is then
                // removed, so it fires only once.
                if (!TextUtils.isEmpty(responseId)) {
                    CallBackFunction callBackFunction = callbacks.get(responseId);
                    callBackFunction.onCallBack(msg.getResponseData());
                    callbacks.remove(responseId);
                } else {
                    String handlerName = msg.getHandlerName();
                    String actionName = msg.getAction();
                    final String callbackId = msg.getCallbackId();
                    String data = msg.getData();
                    CallBackFunction callBack;
                    // Requests without a callbackId get a no-op callback, so plugins can always
                    // call onCallBack.
                    if (!TextUtils.isEmpty(callbackId)) {
                        callBack = new CallBackFunction() {
                            @Override
                            public void onCallBack(String data) {
                                KolkieMessage message = new KolkieMessage();
                                message.setResponseId(callbackId);
                                message.setResponseData(data);
                                enqueueMessage(message);
                            }
                        };
                    } else {
                        callBack = new CallBackFunction() {
                            @Override
                            public void onCallBack(String data) {
                                return;
                            }
                        };
                    }
                    pluginManager.dispatch(handlerName, actionName, data, callBack);
                }
                return "success";
            } catch (Exception e) {
                // On any failure, such as an unregistered responseId, the page receives the
                // exception message instead of "success".
                return e.getMessage();
            }
        }
    }

}
