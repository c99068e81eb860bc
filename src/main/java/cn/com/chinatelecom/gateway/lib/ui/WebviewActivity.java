/*
 * Hosts a sign-in page in a WebView and turns its outcome into a login result reported through
 * CtgAuth before the activity closes. onCreate reads the target URL, an app secret and header
 * styling from the launching Intent, then builds a vertical layout of header, progress bar and
 * WebView. It loads the URL only when it starts with a fixed HTTPS prefix. The page reports
 * success by calling loginSuccess on the injected JSKitOnClient object, whose payload is decrypted
 * with the app secret and parsed into a result. Backing out past the first page, or tapping the
 * header's right-hand title, ends the flow with an error code or a null result instead.
 */
package cn.com.chinatelecom.gateway.lib.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.com.chinatelecom.gateway.R;
import cn.com.chinatelecom.gateway.lib.auth.CtgAuth;
import cn.com.chinatelecom.gateway.lib.utils.AuthResultParser;
import cn.com.chinatelecom.gateway.lib.util.ErrorCodes;
import cn.com.chinatelecom.gateway.lib.model.AuthResultBean;
import cn.com.chinatelecom.gateway.lib.model.AuthResultModel;

import org.json.JSONObject;

public class WebviewActivity extends Activity {
    private static final String TAG = WebviewActivity.class.getSimpleName();
    private ProgressBar progressBar;
    private LinearLayout rootLayout = null;
    private WebView webView = null;

    private Context activity;
    private TopHeaderView headerView;
    /**
     * Key passed to AuthResultParser.decryptResult for payloads sent from the page; it stays null
     * if the Intent lacks it.
     */
    private String appSecret = null;
    private String requestUrl;

    /**
     * Boxed flags filled in onCreate; initContentView unboxes them, so they must be set before it
     * runs.
     */
    private Boolean useDefaultHeader;
    private Boolean showHeaderRight;
    /**
     * Header styling taken from Intent extras; it is used only when useDefaultHeader is false.
     */
    private int headerBackgroundResId;
    private int headerBackBackgroundResId;
    private String headerTitleText;
    private int headerTitleTextColor;
    private float headerTitleTextSize;
    private String headerRightTitleText;
    private int headerRightTitleTextColor;
    private float headerRightTitleTextSize;

    /**
     * Builds a header styled from the caller's values and clears the right-hand label. The back
     * button is routed through onBackPressed, so it behaves exactly like the system Back key.
     */
    private TopHeaderView createHeader(Context context, int backgroundResId,
                                       int backResId, String titleText, int titleTextColor, float titleTextSize) {
        TopHeaderView topHeaderView = new TopHeaderView(context);
        topHeaderView.setTopLeftClickCallback(new View.OnClickListener() {
            public void onClick(View view) {
                WebviewActivity.this.onBackPressed();
            }
        });
        topHeaderView.setTopHeadBackgroundResource(backgroundResId);
        topHeaderView.setTopLeftBackgroundResource(backResId);
        topHeaderView.setTopTitleText(titleText);
        topHeaderView.setTopTitleTextSize(titleTextSize);
        topHeaderView.setTopTitleTextColor(titleTextColor);
        topHeaderView.setTopRightTitleText("");

        return topHeaderView;
    }

    /**
     * Same as createHeader, but also fills and styles the right-hand label and attaches the given
     * listener to it.
     */
    private TopHeaderView createHeaderWithRightTitle(Context context,
                                                     int backgroundResId, int backResId, String titleText, int titleTextColor,
                                                     float titleTextSize, String rightTitleText, int rightTitleTextColor,
                                                     float rightTitleTextSize, View.OnClickListener rightTitleClickListener) {
        TopHeaderView topHeaderView = new TopHeaderView(context);
        topHeaderView.setTopLeftClickCallback(new View.OnClickListener() {
            public void onClick(View view) {
                WebviewActivity.this.onBackPressed();
            }
        });
        topHeaderView.setTopHeadBackgroundResource(backgroundResId);
        topHeaderView.setTopLeftBackgroundResource(backResId);
        topHeaderView.setTopTitleText(titleText);
        topHeaderView.setTopTitleTextSize(titleTextSize);
        topHeaderView.setTopTitleTextColor(titleTextColor);
        topHeaderView.setTopRightTitleText(rightTitleText);
        topHeaderView.setTopRightTitleTextSize(rightTitleTextSize);
        topHeaderView.setTopRightTitleColor(rightTitleTextColor);

        topHeaderView.setTopRightTitleClickCallback(rightTitleClickListener);

        return topHeaderView;
    }


    /**
     * Header used for the default style: a fixed title and right-hand label, text sizes 20 and 14,
     * and colors from resources. Only the right-title listener comes from the caller.
     */
    private TopHeaderView createLoginHeader(Context context, View.OnClickListener rightTitleClickListener) {
        TopHeaderView topHeaderView = new TopHeaderView(context);
        topHeaderView.setTopLeftClickCallback(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebviewActivity.this.onBackPressed();
            }
        });
        topHeaderView.setTopTitleText("示例应用");
        topHeaderView.setTopTitleTextSize(20.0F);
        topHeaderView.setTopTitleTextColor(context.getResources().getColor(R.color.black));
        topHeaderView.setTopRightTitleText("账号密码登录");
        topHeaderView.setTopRightTitleTextSize(14.0F);
        topHeaderView.setTopRightTitleColor(context.getResources().getColor(R.color.headerRightTitleTextColor));

        topHeaderView.setTopRightTitleClickCallback(rightTitleClickListener);

        return topHeaderView;
    }

    /**
     * Loads requestUrl only if it is non-empty and begins with the fixed HTTPS prefix. For
     * example, an http URL or any other host leaves the WebView blank.
     */
    private void loadRequestUrl() {
        if (webView == null) {
            return;
        }
        if (!TextUtils.isEmpty(requestUrl) && requestUrl.startsWith("https://open.e.189.cn/")) {
            webView.loadUrl(requestUrl);
        }
    }

    /**
     * Closes the activity, then reports a failure model whose message is looked up from the code.
     * It passes the same false flag as finishWithAuthResult.
     */
    private void finishWithErrorCode(int code) {
        finish();
        AuthResultModel result = new AuthResultModel();
        result.result = code;
        result.msg = ErrorCodes.getMessage(code);
        CtgAuth.setLoginResult(result, false);
    }

    /**
     * Adds header, progress bar and WebView to contentLayout in that order, configures the WebView
     * and installs its clients. It must run after the Intent fields are read in onCreate.
     */
    private void initContentView(final LinearLayout contentLayout) {
        webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(false);
        // The default style wins even if showHeaderRight is also set. The two styled branches
        // differ only in the right-hand label.
        if(useDefaultHeader){
            headerView = createLoginHeader(this, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the right-hand label leaves the web flow and reports a null result
                    // with the flag set to true, unlike the false used by the other exits.
                    WebviewActivity.this.finish();
                    CtgAuth.setLoginResult(null, true);
                }
            });
        }else if (showHeaderRight) {
            headerView = createHeaderWithRightTitle(this, headerBackgroundResId, headerBackBackgroundResId, headerTitleText,
                    headerTitleTextColor, headerTitleTextSize, headerRightTitleText,
                    headerRightTitleTextColor, headerRightTitleTextSize, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            WebviewActivity.this.finish();
                            CtgAuth.setLoginResult(null, true);
                        }
                    });
        } else {
            headerView = createHeader(this, headerBackgroundResId, headerBackBackgroundResId, headerTitleText,
                    headerTitleTextColor, headerTitleTextSize);
        }
        contentLayout.addView(headerView);
        // Horizontal determinate bar, 7 pixels tall, shown while pages load. Its setup is wrapped
        // so that a styling failure still lets the WebView be added below it.
        this.progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        try {
            this.progressBar.setIndeterminate(false);
            this.progressBar.setBackgroundColor(getResources().getColor(
                    android.R.color.transparent));
            this.progressBar.setProgressDrawable(getResources().getDrawable(
                    R.drawable.ctasdk_progress_bar_gradient));
            this.progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 7));
            contentLayout.addView(this.progressBar);
        } catch (Exception e) {
            e.printStackTrace();
        }
        contentLayout.addView(webView);
        WebSettings webSettings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Fixes text zoom at 100 percent so the page ignores the system font scale.
            webSettings.setTextZoom(100);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setAllowFileAccess(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        // Exposes a JSKitOnClient instance to page scripts under that same name; its methods are
        // the page's only way to hand back a result.
        webView.addJavascriptInterface(new JSKitOnClient(), "JSKitOnClient");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Unregisters these interface names in case the platform added them, leaving the
            // injected object as the page's bridge.
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (progressBar != null) {
                    WebviewActivity.this.progressBar.setVisibility(View.INVISIBLE);
                }
                // Turns the surrounding layout white each time a page finishes loading.
                contentLayout.setBackgroundColor(Color.WHITE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is consumed by returning true. URLs under the fixed prefix are
                // reloaded in this WebView; anything else, including null, is dropped and never
                // opened.
                if (url != null && url.startsWith("https://open.e.189.cn/")) {
                    view.loadUrl(url);
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (view == null) {
                    return;
                }
                String url = view.getUrl();
                // Progress reported while the view has no URL yet is ignored.
                if (url == null) {
                    return;
                }
                if (progressBar != null) {
                    // For example, 45 shows the bar filled to 45, and 100 hides it, matching
                    // onPageFinished.
                    if (newProgress < 100) {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(newProgress);
                        progressBar.postInvalidate();
                    } else {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Closes the activity before reporting the parsed result, which may describe a failure when
     * parsing produced no bean.
     */
    private void finishWithAuthResult(AuthResultModel authResult) {
        finish();
        CtgAuth.setLoginResult(authResult, false);
    }

    @Override
    public void onBackPressed() {
        if ((this.webView == null) || (!this.webView.canGoBack())) {
            // Back first walks through the page history; only when there is none, or no WebView
            // exists, does it end the flow with code -7002.
            finishWithErrorCode(-7002);
            return;
        }
        this.webView.goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A vertical LinearLayout is the whole content view, and initContentView fills it.
        this.rootLayout = new LinearLayout(this);
        this.rootLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(this.rootLayout);
        this.activity = this;
        Intent intent = this.getIntent();
        if (intent != null) {
            appSecret = intent.getStringExtra("appSecret");
            requestUrl = intent.getStringExtra("requestWebviewUrl");
            // Missing extras fall back to the default header style being on and the right title
            // being off. Numeric extras fall back to the fields' current values, which are zero on
            // a fresh activity, and absent strings stay null.
            useDefaultHeader = intent.getBooleanExtra("isTopHeaderStyleDefault", true);
            showHeaderRight = intent.getBooleanExtra("isShowHeaderRight", false);
            headerBackgroundResId = intent.getIntExtra("headerBackgroundResId", this.headerBackgroundResId);
            headerBackBackgroundResId = intent.getIntExtra("headerBackBackgroundResId", this.headerBackBackgroundResId);
            headerTitleText = intent.getStringExtra("headerTitleText");
            headerTitleTextColor = intent.getIntExtra("headerTitleTextColor", this.headerTitleTextColor);
            headerTitleTextSize = intent.getFloatExtra("headerTitleTextSize", this.headerTitleTextSize);
            headerRightTitleText = intent.getStringExtra("headerRightTitleText");
            headerRightTitleTextColor = intent.getIntExtra("headerRightTitleTextColor", this.headerRightTitleTextColor);
            headerRightTitleTextSize = intent.getFloatExtra("headerRightTitleTextSize", this.headerRightTitleTextSize);
        }
        // Failures while building the views are logged rather than thrown. loadRequestUrl still
        // runs, since it checks for a null WebView.
        try {
            initContentView(rootLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadRequestUrl();
    }

    @Override
    protected void onDestroy() {
        try {
            if (this.rootLayout != null) {
                // Detaches all children first, so the WebView is out of the hierarchy before it is
                // destroyed.
                this.rootLayout.removeAllViews();
            }
            if (this.webView != null) {
                this.webView.setVisibility(View.GONE);
                this.webView.removeAllViews();
                this.webView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Object bound into the page as JSKitOnClient; only its methods marked with
     * JavascriptInterface can be called from script.
     */
    class JSKitOnClient {
        @JavascriptInterface
        public String getClassName() {
            // Returns the same name the object is registered under.
            return "JSKitOnClient";
        }

        @JavascriptInterface
        public void loginSuccess(final String result) {
            AuthResultBean bean = null;
            // An empty payload, or one that does not decrypt into JSON, leaves bean null.
            // toResultModel is still called, so the activity closes and a result is reported even
            // then.
            JSONObject object = !TextUtils.isEmpty(result) ? AuthResultParser.decryptResult(result, appSecret) : null;
            if (object != null) {
                bean = AuthResultParser.parseResultBean(object);
            }
            finishWithAuthResult(AuthResultParser.toResultModel(bean));
        }
    }
}
