/*
 * Shows the public-account payment-in-progress page. When the view is created it calls
 * WubaAgent.onAction with pub/result/show, sets the title and records ErrorCode.CERTIFING's code
 * through finishWithResult, with no user input or network request.
 */
package com.dortefen.certify.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortefen.certify.ErrorCode;
import com.dortefen.certify.R;
import com.dortefen.certify.WubaAgent;

public class PubAccountPayingFragment extends CertifyFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.certify_cbank_paying, container, false);

        WubaAgent.getInstance().onAction("pub", "result", "show");
        // 设置标题
        getActivity().setTitle("对公账号认证");
        finishWithResult(ErrorCode.CERTIFING.getCode());
        return root;
    }
}
