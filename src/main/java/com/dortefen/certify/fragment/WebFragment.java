/*
 * Loads the URL passed as argument "q" in a CWebView and, when the page reports a finish code,
 * swaps itself for a success or error result page.
 */
package com.dortefen.certify.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortefen.certify.R;
import com.dortefen.certify.logic.CertifyPageHandler;
import com.dortefen.certify.logic.FinishPageHandler;
import com.dortefen.certify.widget.CWebView;

public class WebFragment extends CertifyFragment {

    private CWebView webView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        webView = (CWebView) inflater.inflate(R.layout.certify_fragment_web, container, false);
        webView.setFinishListener(new CWebView.FinishListener() {
            @Override
            public void onFinish(int result, String msg) {
                showResult(result, msg);
            }
        });
        return webView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments there is no URL to show, so the fragment backs out at once.
        if (getArguments() == null) {
            getActivity().onBackPressed();
        } else {
            String url = getArguments().getString("q");
            if (!TextUtils.isEmpty(url)) {
                webView.loadUrl(url);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showResult(final int result, final String msg) {
        // The page swap runs through runOnUiThread and is skipped when the fragment is no longer
        // attached to an activity.
        if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any error from popping the back stack is swallowed so the result page is
                    // still shown.
                    getFragmentManager().popBackStack();
                } catch (Throwable e) {
                }
                // Zero is success and any other code shows the error page; both take the "page"
                // argument, "" when absent.
                CertifyFragment resultFragment = (result == 0)
                        ? ZhimaResultFragment.newInstance("认证成功", "完成认证",
                        "", R.drawable.certify_zhima_success, FinishPageHandler.class.getName(),
                        "", getArguments().getString("page", ""))
                        : ErrorResultFragment.newInstance("认证未通过!", "重新认证", "",
                        R.drawable.certify_lisence_error, CertifyPageHandler.class.getName(), null,
                        getArguments().getString("page", ""));
                finishWithResult(result == 0 ? 0 : result);
                replaceFragment(resultFragment, "result");
            }
        });
    }
}
