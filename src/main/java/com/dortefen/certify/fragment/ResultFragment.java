/*
 * Shows the outcome of public-account certification from the "code" and "q" arguments: 0 is
 * success, and any other code is failure, with "q" as the reason. The button either fetches fresh
 * form data and reopens BankCardFragment with it, or goes back, depending on the "try" argument.
 */
package com.dortefen.certify.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortefen.certify.CertifyApp;
import com.dortefen.certify.CertifyItem;
import com.dortefen.certify.R;
import com.dortefen.certify.WubaAgent;
import com.dortefen.certify.http.ApiCallback;
import com.dortefen.certify.http.ApiResponse;
import com.dortefen.certify.http.BankInfo;
import com.dortefen.certify.http.HttpRequest;
import com.dortefen.certify.http.TypeToken;
import com.dortefen.certify.thrid.parsefull.impl.ErrorHandler;
import com.dortefen.certify.thrid.parsefull.impl.JsonResponseParser;

import okhttp3.HttpUrl;

public class ResultFragment extends CertifyFragment implements View.OnClickListener {

    private TextView promptView, actionButton, reasonView;
    private ImageView resultIcon;
    private String bizType = "public";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.certify_zhima_result, container, false);
        resultIcon = (ImageView) view.findViewById(R.id.result_icon);
        promptView = (TextView) view.findViewById(R.id.result_prompt);
        actionButton = (TextView) view.findViewById(R.id.result_button);
        reasonView = (TextView) view.findViewById(R.id.result_reson);
        actionButton.setOnClickListener(this);

        // Arguments must be set; a missing "code" reads as 0, so the success page is shown.
        String q = getArguments().getString("q");
        int code = getArguments().getInt("code");
        // 0: success, 1: failure with retry, anything else: failure without retry
        if (code == 0) {
            showSuccess();
        } else if (code == 1) {
            showFailure(q, true);
        } else {
            showFailure(q, false);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("对公账号认证");
    }


    private void showSuccess() {
        promptView.setText(R.string.certify_success);
        resultIcon.setImageResource(R.drawable.certify_zhima_success);
        actionButton.setText(R.string.certify_success);
        actionButton.setVisibility(View.VISIBLE);
    }

    private void showFailure(String error, boolean retry) {
        promptView.setText(R.string.certify_failed);
        // A null error leaves the reason hidden; an empty string still makes the reason view
        // visible.
        if (error != null) {
            reasonView.setText(error);
            reasonView.setVisibility(View.VISIBLE);
        }
        resultIcon.setImageResource(R.drawable.certify_lisence_error);
        // Only the failure state sets this tag, so onClick logs the authagain event only after a
        // failure.
        actionButton.setTag(Integer.valueOf(11));
        actionButton.setText(R.string.certify_retry);
        actionButton.setVisibility(retry ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (actionButton.getTag() != null)
            WubaAgent.getInstance().onAction(bizType, "button", "authagain");
        // "try" defaults to true, so pages opened without it (as from RouterFragment) retry;
        // BankCardFragment sets it to false, which sends the user back.
        if (getArguments().getBoolean("try", true))
            retryAuth();
        else getActivity().onBackPressed();
    }

    private void retryAuth() {
        HttpRequest.RequestBuilder builder = new HttpRequest.RequestBuilder(getContext())
                .setUrl(HttpUrl.parse("https://authcenter.example/authcenter/" +
                        CertifyItem.PUBACCOUNT.getPath() + "/fillInfo"));
        // The current time in milliseconds gives each GET a different query string.
        builder.useGet()
                .addParam("time", String.valueOf(System.currentTimeMillis()))
                .useGet()
                .addInterceptor(new JsonResponseParser(new TypeToken<ApiResponse<BankInfo>>() {
                }))
                .setListener(new ErrorHandler(getContext()))
                .setResponseListener(new ApiCallback(getContext()) {
                    @Override
                    protected void onSuccess(ApiResponse<?> response) {
                        BankInfo info = (BankInfo) response.getData(0);
                        // BankCardFragment parses this string as JSON, so BankInfo.toString must
                        // produce JSON it can read, or the form opens blank.
                        openBankCard(info.toString());
                    }
                });
        builder.build().enqueue(CertifyApp.getInstance().getHttpClient());
    }

    private void openBankCard(String userInfo) {
        BankCardFragment bankCard = new BankCardFragment();
        Bundle bundle = new Bundle();
        bundle.putString("q", userInfo);
        bankCard.setArguments(bundle);
        replaceFragment(bankCard, null);
    }
}
