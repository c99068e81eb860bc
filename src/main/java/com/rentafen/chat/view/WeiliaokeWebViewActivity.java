/*
 * Shows a web page in the inherited chat web-view screen with JavaScript, DOM storage, database,
 * file access and zoom turned on, and answers the page's alerts and file-picker requests natively.
 * initWebView installs CustomWebChromeClient, which sends alerts to showAlert and file-chooser
 * requests to one of the two startFileChooserIntent overloads. Each overload keeps the page's
 * callback in a field and launches a picker under its own request code. onActivityResult later
 * answers that callback and clears the field. A new request of the same kind first answers any
 * callback still pending with null, so at most one of each kind waits.
 */
package com.rentafen.chat.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.gmacs.activity.GmacsWebViewActivity;

public class WeiliaokeWebViewActivity extends GmacsWebViewActivity {

    /**
     * Pending single-Uri callback from openFileChooser; answered in onActivityResult under
     * REQUEST_SELECT_FILE_LEGACY.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending Uri-array callback from onShowFileChooser; answered under REQUEST_SELECT_FILE.
     */
    private ValueCallback<Uri[]> mUploadMessageArr;
    /**
     * The two request codes tell onActivityResult which pending callback a result belongs to, so
     * they must stay distinct.
     */
    private final static int REQUEST_SELECT_FILE = 1001;
    private final static int REQUEST_SELECT_FILE_LEGACY = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initWebView reads mWebView, so the base class must have set that field by the time
        // super.onCreate returns.
        initWebView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void initWebView() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setMixedContentMode exists only from API 21, so older devices skip it and keep their
            // default.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setJavaScriptEnabled(true);
        // Without this client, the page's alerts and file inputs would not reach showAlert and the
        // pickers below.
        mWebView.setWebChromeClient(new CustomWebChromeClient());
    }

    @SuppressLint("NewApi")
    public void showAlert(String url, String message, final JsResult result) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                }).create();
        alertDialog.show();
    }

    protected class CustomWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            showAlert(url, message, result);
            // Returning true tells the WebView the alert is handled here and the dialog will
            // answer result.
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Once the page has history, its own title wins, falling back to the activity's title
            // field and then to an empty string; on the first page a non-empty title field wins
            // instead. For example, with the field set to "Help", the first page shows "Help" and
            // a later page titled "Rates" shows "Rates".
            if (view.canGoBack()) {
                String shownTitle = TextUtils.isEmpty(title) ? (TextUtils.isEmpty((WeiliaokeWebViewActivity.this.title)) ? "" : WeiliaokeWebViewActivity.this.title) : title;
                WeiliaokeWebViewActivity.this.setTitle(shownTitle);
            } else {
                if (TextUtils.isEmpty(WeiliaokeWebViewActivity.this.title)) {
                    WeiliaokeWebViewActivity.this.setTitle(title);
                } else {
                    WeiliaokeWebViewActivity.this.setTitle(WeiliaokeWebViewActivity.this.title);
                }
            }
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String AcceptType, String capture) {
            startFileChooserIntent(uploadMsg, AcceptType);
        }

        @SuppressLint("NewApi")
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // createIntent builds the picker intent from the page's accept settings, and the
            // boolean returned here becomes the answer to the WebView.
            return startFileChooserIntent(filePathCallback, fileChooserParams.createIntent());
        }
    }

    public boolean startFileChooserIntent(ValueCallback<Uri> uploadMsg, String acceptType) {
        boolean submitted = false;
        // Each callback is to be answered once, so one still waiting from an earlier request gets
        // null before it is replaced.
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        }
        mUploadMessage = uploadMsg;
        String mimeType = acceptType;
        if (mimeType == null || mimeType.isEmpty()) {
            mimeType = "*/*";
        }
        Intent intentChoose = new Intent(Intent.ACTION_GET_CONTENT);
        intentChoose.addCategory(Intent.CATEGORY_OPENABLE);
        intentChoose.setType(mimeType);
        Context context = this;
        if (context != null) {
            try {
                startActivityForResult(intentChoose, REQUEST_SELECT_FILE_LEGACY, new Bundle());
                submitted = true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                // With no app to handle the intent, the page gets null at once and the method
                // returns false.
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
            }
        }
        return submitted;
    }

    @SuppressLint("NewApi")
    public boolean startFileChooserIntent(ValueCallback<Uri[]> filePathCallback, Intent intentChoose) {
        boolean submitted = false;
        if (mUploadMessageArr != null) {
            mUploadMessageArr.onReceiveValue(null);
            mUploadMessageArr = null;
        }
        mUploadMessageArr = filePathCallback;
        Context context = this;
        if (context != null) {
            try {
                startActivityForResult(intentChoose, REQUEST_SELECT_FILE, new Bundle());
                submitted = true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                // Unlike the String overload, this path returns true after answering null, so the
                // WebView treats the request as handled.
                if (mUploadMessageArr != null) {
                    mUploadMessageArr.onReceiveValue(null);
                    mUploadMessageArr = null;
                    submitted = true;
                }
            }
        }
        return submitted;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent receiveData) {
        // A Uri goes back only for RESULT_OK with data; a cancelled picker, for example, sends
        // null so the page stops waiting.
        if (requestCode == REQUEST_SELECT_FILE_LEGACY) {
            if (null != mUploadMessage) {
                Uri result = null;
                if (receiveData != null && resultCode == Activity.RESULT_OK) {
                    result = receiveData.getData();
                }
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        } else if (requestCode == REQUEST_SELECT_FILE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (null != mUploadMessageArr) {
                    // parseResult turns the result into a Uri array, or null on cancel; it is a
                    // Lollipop API, hence the SDK check.
                    mUploadMessageArr.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, receiveData));
                    mUploadMessageArr = null;
                }
            }
        }
    }
}
