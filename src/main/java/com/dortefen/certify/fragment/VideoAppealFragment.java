/*
 * Shows the video appeal screen from a layout and, on every resume, reports the CERTIFING code
 * through finishWithResult.
 */
package com.dortefen.certify.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortefen.certify.ErrorCode;
import com.dortefen.certify.R;

public class VideoAppealFragment extends CertifyFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.certify_video_result, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("视频申诉");

        finishWithResult(ErrorCode.CERTIFING.getCode());
    }

    @Override
    public boolean canGoBack() {
        // Back closes the whole activity instead of returning to an earlier page.
        getActivity().finish();
        return true;
    }

}
