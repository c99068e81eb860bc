/*
 * Acts as a launcher screen that shows a centred spinner, picks a certification flow from the
 * intent's certify and url extras, and passes that flow's result back to its caller. List and
 * center items, and unknown types, open a Kolkie certify workspace. Any other known item first
 * fetches its auth state with a GET. It then opens CertifyActivity with that state, the item's
 * fragment and a bundle merged from the url's query parameters. Every child starts with request
 * code 23000, and onActivityResult copies the child's result and finishes, so the caller sees a
 * single result.
 */
package com.dortefen.certify;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dortefen.certify.http.ApiCallback;
import com.dortefen.certify.http.ApiResponse;
import com.dortefen.certify.http.AuthState;
import com.dortefen.certify.http.CertifyConfig;
import com.dortefen.certify.http.HttpRequest;
import com.dortefen.certify.http.SwipeBackManager;
import com.dortefen.certify.http.TypeToken;
import com.dortefen.certify.thrid.parsefull.impl.JsonResponseParser;
import com.dortefen.certify.thrid.parsefull.impl.LoadingDrawable;
import com.dortefen.xxzl.common.Kolkie;

import java.net.URLDecoder;
import java.util.Set;

import okhttp3.HttpUrl;

public class TransActivity extends Activity {

    private LoadingDrawable loadingDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout relativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        ImageView progressView = new ImageView(this);
        loadingDrawable = new LoadingDrawable(this, progressView);
        loadingDrawable.setBackgroundColor(Color.TRANSPARENT);
        loadingDrawable.setAlpha(255);
        loadingDrawable.setSizeType(0);
        progressView.setImageDrawable(loadingDrawable);
        relativeLayout.addView(progressView, loadingParams);
        setContentView(relativeLayout);

        String certifyType = getIntent().getStringExtra("certify");
        CertifyItem certifyItem = CertifyItem.value(certifyType);
        // Preset so that leaving before any child returns reports cancellation.
        setResult(ErrorCode.CANCEL.getCode());
        String url = getIntent().getStringExtra("url");
        // Merges the url's query parameters into the bundle extra; this may also replace the
        // global appId before any request below is built.
        Bundle bundle = parseUrlParams(url, getIntent().getBundleExtra("bundle"));
        // List and center items are logged as a show action and opened in the workspace with the
        // raw type as authType.
        if (certifyItem == CertifyItem.LIST || certifyItem == CertifyItem.CENTER) {
            WubaAgent.getInstance().onAction(certifyItem.getId(), "show", "fillin");
            Intent intent = Kolkie.newBuilder(this)
                    .workspace("certify")
                    .args("authType=" + certifyType)
                    .build();
            startActivityForResult(intent, 23000);
        } else {
            // CertifyItem.value gave null for an unrecognised type; such a type still goes to the
            // workspace, with the url appended as ref.
            if (null == certifyItem) {
                String args = "authType=" + certifyType;
                if (!TextUtils.isEmpty(url)) {
                    // Decoding and then re-encoding keeps the url as one escaped value, e.g.
                    // ref=https%3A%2F%2Fa%2Fb%3Fx%3D1%26y%3D2, so its & and = cannot split into
                    // extra args.
                    args += "&ref=" + Uri.encode(URLDecoder.decode(url));
                }
                Intent intent = Kolkie.newBuilder(this)
                        .workspace("certify")
                        .args(args)
                        .build();
                startActivityForResult(intent, 23000);
            } else {
                startCertify(this, certifyItem, bundle);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The spinner animates only while the activity is in the foreground; onPause stops it.
        loadingDrawable.start();
    }

    @Override
    protected void onPause() {
        loadingDrawable.stop();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the child's result code and data unchanged, whatever request code it came with,
        // then closes this screen.
        setResult(resultCode, data);
        finish();
    }

    /**
     * Opens CertifyActivity with a data uri built from the wubacer scheme and the item's fragment,
     * carrying the auth state string as the q extra and the bundle if present. It then copies the
     * current CertifyApp user, app id, token and channel into CertifyConfig.
     */
    private static void openCertifyPage(Activity activity, String fragment, String url, Bundle bundle) {
        SwipeBackManager.register(activity);
        Intent intent = new Intent(activity, CertifyActivity.class);
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("wubacer").path("main.com").fragment(fragment);
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra("q", url);
        }
        intent.setData(builder.build());
        if (bundle != null)
            intent.putExtra("bundle", bundle);
        // Started from the given activity, so when that is a TransActivity the child's result
        // reaches its onActivityResult.
        activity.startActivityForResult(intent, 23000);
        activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);

        CertifyConfig.getInstance(activity)
                .setUserId(CertifyApp.getInstance().userId);
        CertifyConfig.getInstance(activity)
                .setAppId(CertifyApp.getInstance().appId);
        CertifyConfig.getInstance(activity)
                .setToken(CertifyApp.getInstance().token);
        CertifyConfig.getInstance(activity)
                .setChannel(CertifyApp.getInstance().channel);
    }

    private static void startCertify(final Activity activity, final CertifyItem item, final Bundle bundle) {
        ApiCallback callback = new ApiCallback(activity) {
            @Override
            public void onResult(HttpRequest request, HttpRequest.HttpResult httpResult) {
                // For PUBACCOUNT the raw response body becomes the state string, bypassing
                // ApiCallback's parsing path; other items, or a null body, go through
                // ApiCallback's own handling.
                if (CertifyItem.PUBACCOUNT == item && null != httpResult.body) {
                    openCertifyPage(activity, item.getFragment(), httpResult.body.toString(), bundle);
                } else {
                    super.onResult(request, httpResult);
                }
            }

            @Override
            protected void onError(int errCode, String errMsg) {
                super.onError(errCode, errMsg);
                // Only a TransActivity is finished on error, with the error code as its result;
                // other activities get just the base handling.
                if (activity instanceof TransActivity) {
                    activity.setResult(errCode);
                    activity.finish();
                }
            }

            @Override
            protected void onSuccess(ApiResponse<?> response) {
                // The first data element is cast to AuthState, matching the TypeToken given to
                // JsonResponseParser; a null state opens the page without the q extra.
                AuthState authState = (AuthState) response.getData(0);
                openCertifyPage(activity, item.getFragment(), null == authState ? null : authState.toString(), bundle);
            }
        };

        HttpRequest.RequestBuilder builder = new HttpRequest.RequestBuilder(activity)
                .setUrl(HttpUrl.parse("https://authcenter.example/authcenter/" + item.getPath() + "/index"));
        // CHALEENGE and FACEID hit endpoints by their own paths and also differ in the
        // faceAuthType value sent.
        if (item == CertifyItem.CHALEENGE) {
            builder.addParam("faceAuthType", "6");
        }
        if (item == CertifyItem.FACEID) {
            builder.addParam("faceAuthType", "8");
        }
        // The time parameter changes on every call, so each GET url differs from the last.
        builder.addParam("time", String.valueOf(System.currentTimeMillis()))
                .useGet()
                .addInterceptor(new JsonResponseParser(new TypeToken<ApiResponse<AuthState>>() {
                }))
                .setResponseListener(callback)
                .build().enqueue(CertifyApp.getInstance().getHttpClient());
    }

    /**
     * Parses only absolute http or https urls in hierarchical form. Each query key is copied as a
     * string, which creates the bundle if needed and overwrites keys the caller already set; a
     * repeated key keeps its first value. For example ?appid=9&x=1 adds appid and x, and the
     * non-empty appid also replaces CertifyApp's appId. Any other url returns the bundle
     * unchanged, possibly null.
     */
    private static Bundle parseUrlParams(String url, Bundle bundle) {
        if (!TextUtils.isEmpty(url) && URLUtil.isNetworkUrl(url)) {
            Uri uri = Uri.parse(url);
            if (!uri.isOpaque()) {
                Set<String> queryKeys = uri.getQueryParameterNames();
                if (queryKeys.size() > 0) {
                    if (null == bundle) {
                        bundle = new Bundle();
                    }
                    for (String key : queryKeys) {
                        bundle.putString(key, uri.getQueryParameter(key));
                    }
                }
                if (null != bundle) {
                    String appId = bundle.getString("appid", "");
                    if (!TextUtils.isEmpty(appId)) {
                        CertifyApp.getInstance().appId = appId;
                    }
                }
            }
        }
        return bundle;
    }
}
