package com.dortefen.certify.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view of the certification pages. A page ends the flow by calling
 * certify.finish(result, msg) from its script; result 0 is success.
 */
public class CWebView extends WebView {

    public interface FinishListener {
        void onFinish(int result, String msg);
    }

    private FinishListener finishListener;

    @SuppressLint("SetJavaScriptEnabled")
    public CWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
        addJavascriptInterface(this, "certify");
    }

    public void setFinishListener(FinishListener finishListener) {
        this.finishListener = finishListener;
    }

    @JavascriptInterface
    public void finish(int result, String msg) {
        if (finishListener != null) {
            finishListener.onFinish(result, msg);
        }
    }
}
