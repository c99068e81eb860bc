/*
 * Parses AuthStatusResponse JSON from the "q" argument, reports the status and replaces itself
 * with the page for that status. Status 0 opens the bank card form; 700001 to 700004 map to
 * success, failure with retry, PubAccountPayingFragment and PubAccountInputFragment; any other
 * status or bad JSON shows failure without retry. An empty "q" leaves only a blank view in place.
 */
package com.dortefen.certify.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortefen.certify.ErrorCode;
import com.dortefen.certify.R;
import com.dortefen.certify.http.AuthStatusResponse;
import com.dortefen.certify.logic.FinishPageHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class RouterFragment extends CertifyFragment {

    private String bizType = "public";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        String q = getArguments().getString("q");
        if (!TextUtils.isEmpty(q)) {
            try {
                AuthStatusResponse authState = new AuthStatusResponse(new JSONObject(q)) {};
                // The raw status is reported first; for status 0 it is then reported again as
                // CANCEL.
                finishWithResult(authState.getStatus());
                // route by the status code of the public account auth
                if (authState.getStatus() == 0) {
                    finishWithResult(ErrorCode.CANCEL.getCode());
                    // The "body" string becomes the "q" JSON that BankCardFragment prefills from.
                    openBankCardForm(authState.optString("body"));
                } else if (authState.getStatus() == 700001) {
                    navigateResult(0, "");
                } else if (authState.getStatus() == 700002) {
                    navigateResult(1, authState.getMsg());
                } else if (authState.getStatus() == 700003) {
                    showRetry();
                } else if (authState.getStatus() == 700004) {
                    showPending();
                } else {
                    navigateResult(2, authState.getMsg());
                }
            } catch (JSONException e) {
                // A parse error is shown like an unknown status: code 2, with the exception
                // message as the reason.
                navigateResult(2, e.getMessage());
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("对公账号认证");
    }

    /**
     * Code 0 opens ZhimaResultFragment, with error as its sixth argument. Other codes open
     * ResultFragment without "try", so its retry fetches new data.
     */
    private void navigateResult(int code, String error) {
        Fragment fragment = null;
        if (code == 0) {
            fragment = ZhimaResultFragment.newInstance("认证成功", "完成认证", "", R.drawable.certify_zhima_success,
                    FinishPageHandler.class.getName(), error, bizType);
        } else {
            fragment = new ResultFragment();
            Bundle bundle = new Bundle();
            bundle.putString("q", error);
            bundle.putInt("code", code);
            fragment.setArguments(bundle);
        }

        replaceFragment(fragment, null);
    }


    private void openBankCardForm(String userInfo) {
        BankCardFragment bankCard = new BankCardFragment();
        Bundle bundle = new Bundle();
        bundle.putString("q", userInfo);
        bankCard.setArguments(bundle);
        replaceFragment(bankCard, null);
    }

    private void showPending() {
        PubAccountInputFragment page = new PubAccountInputFragment();
        // An empty bundle keeps getArguments non-null for the opened page.
        page.setArguments(new Bundle());
        replaceFragment(page, null);
    }

    private void showRetry() {
        PubAccountPayingFragment page = new PubAccountPayingFragment();
        page.setArguments(new Bundle());
        replaceFragment(page, null);
    }
}
