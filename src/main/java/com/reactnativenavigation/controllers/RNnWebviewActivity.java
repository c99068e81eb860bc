package com.reactnativenavigation.controllers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class RNnWebviewActivity extends AppCompatActivity {

    private  static  final  String TAG ="RNnWebviewActivity";

    /**
     * 标题
     */
    private String title;
    /**
     * 要加载的url
     */
    private String url;

    /**
     * webView控件
     */
    private WebView webView;
    /**
     * 加载进度条
     */
    private ProgressBar progressBar;


    /**
     * Set to true in onPageFinished once a page has loaded while the activity is still alive.
     */
    private boolean isPageFinished;
    private ValueCallback<Uri[]> valueCallbackAboveLOLLIPOP;


    private MenuInflater inflater;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initIntentExtras();
        // TextUtils.isEmpty is true for both null and "", so a missing extra finishes the activity
        // before any view exists; the null check on webView in onDestroy covers that path.
        if (TextUtils.isEmpty(url)) {
            finish();
        } else {
            //封装参数，初始化控件
            initView();
            //初始化webview配置
            initWebView();
            //封装url
            addExtraForUrl();
            //加载url
            loadUrl();
        }
    }

    /**
     * 初始化参数
     */
    protected void initIntentExtras() {
        Intent intent = getIntent();
        title = intent.getStringExtra("extra_title");
        //需要加载的url
        url = intent.getStringExtra("extra_url");
    }


    /**
     * 封装参数，初始化控件
     */
    private void initView() {
        //设置标题
        setTitle(title);
        //获取标题加载进度的容器布局
        FrameLayout contentFl = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        //创建进度条
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        //创建webview
        webView = new WebView(this);
        // Both views go into the content FrameLayout, and the progress bar is added second so it
        // draws on top of the WebView's upper edge.
        contentFl.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        //添加到容器中
        contentFl.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        //获取menuinflater
        inflater = getMenuInflater();
    }

    /**
     * 初始化webView配置
     */
    protected void initWebView() {
        WebSettings webSettings = webView.getSettings();
        //是否缩放
        webSettings.setSupportZoom(true);
        //是否显示缩放组件
        webSettings.setBuiltInZoomControls(true);
        //影藏缩放工具
        webSettings.setDisplayZoomControls(false);
        //开启Storage
        webSettings.setDomStorageEnabled(true);
        //是否允许访问文件
        webSettings.setAllowFileAccess(true);
        //是否支持AppCache
        webSettings.setAppCacheEnabled(true);
        //是否开启数据库
        webSettings.setDatabaseEnabled(true);
        // 自适应屏幕大小
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // The default user agent is kept and a suffix is appended, so servers see both the normal
        // WebView string and this marker.
        String ua = webSettings.getUserAgentString();
        Log.d(TAG,"getUserAgentString = "+ua);
        webSettings.setUserAgentString(ua + ";ajk-broker-android");

        // setMixedContentMode exists only from Lollipop on; compatibility mode lets an https page
        // load some http resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //设置混合内容模式，是否允许https加载http资源
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setJavaScriptEnabled(true);
        // Exposes JSObject to page scripts as window.javascript; only methods annotated with
        // @JavascriptInterface can be called from the page.
        webView.addJavascriptInterface(new JSObject(this), "javascript");
        //WebViewClient的主要作用：处理各种通知、请求事件的
        webView.setWebViewClient(new MyWebViewClient());
        //WebChromeClient的主要作用：辅助WebView处理 JavaScript的对话框、网站图标、网站标题、加载进度条 等信息
        webView.setWebChromeClient(new MyWebChromeClient());
    }

    public boolean isDestroyedOrFinishing(){
        // The fragment manager reports destroyed after onDestroy, and isFinishing is true once
        // finish() was called; either one stops the script call in onPageFinished.
        return getSupportFragmentManager().isDestroyed() || isFinishing();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // WebView documentation asks that the view be removed from the view hierarchy before
            // destroy() is called.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * url扩展
     */
    protected void addExtraForUrl() {
        if (!url.startsWith("file")) {
            if (!url.startsWith("http")) {
                url = "http://" + url;
            }
            //拼装通用参数
            url = addCommParams(url);
        }
    }

    private String addCommParams(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (checkTouchWebPrefix(url)) {//带anjuke的域名
            if (url.lastIndexOf("?") < 0) {
                url += "?app=a-ajk";
            } else {
                url += "&app=a-ajk";
            }
        }

        return url;
    }


    private boolean checkTouchWebPrefix(String url) {
        // indexOf > 0 needs the substring after position 0; the URLs that reach here begin with
        // http, so a match anywhere in the host or path counts.
        if (url.indexOf("rentafen") > 0) {
            return true;
        }
        return false;
    }

    /**
     * 加载url
     */
    protected void loadUrl() {
        // The header map is empty, so this load sends no headers beyond the WebView's own.
        Map<String, String> additionalHttpHeaders = new HashMap<>();
        webView.loadUrl(url,additionalHttpHeaders);
        Log.d(TAG, "url---" + url);
    }

    /**
     * WebChromeClient的主要作用：辅助WebView处理 JavaScript的对话框、网站图标、网站标题、加载进度条 等信息
     */
    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress runs 0 to 100; the bar is hidden at 100 and shown again as soon as a later
            // load reports less.
            progressBar.setProgress(newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            //判断webView是否能够后退
            if (view.canGoBack()) {
                //webView 标题未加载完成
                if (TextUtils.isEmpty(title)) {
                    //设置页面标题
                    title = TextUtils.isEmpty(RNnWebviewActivity.this.title) ? "" : RNnWebviewActivity.this.title;
                }
                RNnWebviewActivity.this.setTitle(title);
            } else {
                //判断webView网页 init时定义的title是否有值
                if (TextUtils.isEmpty(RNnWebviewActivity.this.title)) {
                    RNnWebviewActivity.this.setTitle(title);
                } else {
                    RNnWebviewActivity.this.setTitle(RNnWebviewActivity.this.title);
                }
            }

        }
    }


    protected class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished---" + url);
            try {
                //添加判断 不存在时不允许进行jsbridge操作
                if (!isDestroyedOrFinishing()) {
                    //通过js代码获取界面分享所需的内容
                    view.loadUrl("javascript:window.javascript.setShareContent(getShareContents())");
                    isPageFinished = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG,"shouldOverrideUrlLoading:"+url);
            // tel: links open the dialer with the number filled in and return true, so the WebView
            // does not try to load them; a missing dialer is only logged. Every other URL returns
            // false, so the WebView loads it itself.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend,
                                       Message resend) {
            // Sends the form data again without asking whenever a page that came from a POST is
            // reloaded.
            resend.sendToTarget();
        }

    }


    private class JSObject {

        private RNnWebviewActivity webViewActivity;

        JSObject(RNnWebviewActivity webViewActivity) {
            this.webViewActivity = webViewActivity;
        }

        /**
         * 关闭当前页面。
         */
        @JavascriptInterface
        public void closeCurrentWebView() {
            // Bridge methods are invoked on the WebView's JavaScript thread rather than the main
            // thread.
            webViewActivity.finish();
        }


        /**
         * 设置当前页面的标题。
         *
         * @param titleJson json字符串 格式为{"title":"标题"}
         */
        @JavascriptInterface
        public void setCurrentWebViewTitle(String titleJson) {
            if (!TextUtils.isEmpty(titleJson)) {
                // Only the "title" key is read, and the title change is posted with runOnUiThread
                // because this method runs on the bridge thread.
                JSONObject obj = JSON.parseObject(titleJson);
                final String title = obj.getString("title");
                RNnWebviewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webViewActivity.setTitle(title);
                    }
                });
            }
        }


    }

}
