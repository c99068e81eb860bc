/*
 * Shows the static license-result page and, on every resume, sets the title and reports
 * ErrorCode.CERTIFING through finishWithResult. Back navigation finishes the whole activity
 * instead of returning to an earlier step.
 */
package com.dortefen.certify.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortefen.certify.ErrorCode;
import com.dortefen.certify.R;

public class LicenseResultFragment extends CertifyFragment
{

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.certify_license_result,container,false);
    }

    @Override
    public void onResume()
    {

        super.onResume();
        getActivity().setTitle("营业执照认证");

        // Runs on each resume, so coming back to this page reports the same code again.
        finishWithResult(ErrorCode.CERTIFING.getCode());

    }

    /**
     * 结束页面，退出认证流程
     */
    @Override
    public boolean canGoBack() {
        getActivity().finish();
        return true;
    }

}
