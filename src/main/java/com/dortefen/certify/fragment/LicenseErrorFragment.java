/*
 * Shows why a business licence upload was rejected, using a JSON UploadResult passed in the q
 * argument, and offers a button that opens LicenseConfirmFragment with that result. When q is
 * empty or not valid JSON, or the result's state is 2, the fragment replaces itself with the
 * confirm page straight away and passes an empty string.
 */
package com.dortefen.certify.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortefen.certify.R;
import com.dortefen.certify.http.UploadResult;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseErrorFragment extends CertifyFragment implements View.OnClickListener {
    /**
     * Null when q is empty or does not parse; onViewCreated then skips this page.
     */
    private UploadResult errorInfo;
    private TextView resultPrompt;
    private TextView feedbackButton;

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("营业执照认证");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // q carries the UploadResult as JSON text.
        String errorSource = getArguments().getString("q");
        View rootView = inflater.inflate(R.layout.certify_lisence_error, container, false);
        resultPrompt = (TextView) rootView.findViewById(R.id.result_prompt);
        feedbackButton = (TextView) rootView.findViewById(R.id.btn_feedback);
        feedbackButton.setOnClickListener(this);
        // A parse error is swallowed, which leaves errorInfo null and the prompt unset.
        try {
            if (!TextUtils.isEmpty(errorSource)) {
                errorInfo = new UploadResult(new JSONObject(errorSource));
                showReason(errorInfo.getReason());
            }
        } catch (JSONException e) {
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A state of 2 also skips the reason page.
        if (errorInfo == null || errorInfo.getState() == 2) {
            replaceWithConfirm("");
        }
    }

    private void showReason(String reason) {
        resultPrompt.setText(reason);
        feedbackButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Passes errorInfo's string form to the confirm page under q.
        replaceWithConfirm(errorInfo.toString());
    }

    /**
     * Replaces the activity_certify container without adding to the back stack;
     * commitAllowingStateLoss lets this run after state is saved.
     */
    private void replaceWithConfirm(String data) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        LicenseConfirmFragment confirmFragment = new LicenseConfirmFragment();
        Bundle bundle = new Bundle();
        bundle.putString("q", data);
        confirmFragment.setArguments(bundle);
        transaction.replace(R.id.activity_certify, confirmFragment);
        transaction.commitAllowingStateLoss();
    }
}
