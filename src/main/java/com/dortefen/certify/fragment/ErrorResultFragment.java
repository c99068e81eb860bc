/*
 * Shows a failed-result page with an icon, a prompt, an optional reason line and up to three
 * buttons, all driven by the arguments bundle that newInstance builds. onCreateView reads that
 * bundle and shows the retry button, feedback button and reason text only when their strings are
 * non-empty. loadCallback then reflectively creates a PageActionHandler from the class name stored
 * under "callback". Button clicks and back presses go to that handler. If the handler could not be
 * created, retry and feedback fall back to the activity's back navigation, and canGoBack returns
 * false.
 */
package com.dortefen.certify.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortefen.certify.R;
import com.dortefen.certify.logic.PageActionHandler;

public class ErrorResultFragment extends CertifyFragment implements View.OnClickListener {
    private ImageView resultIcon;
    private TextView resultPrompt;
    private TextView retryButton;
    private TextView feedbackButton;
    private TextView finishButton;

    private PageActionHandler callbackHandler;

    /**
     * Packs every display value into the arguments bundle, whose keys must match the ones read in
     * onCreateView and loadCallback. A null or empty tryAgain, otherAuth or reason leaves the
     * matching view at the visibility its layout gives it.
     */
    public static ErrorResultFragment newInstance(String info, String tryAgain, String otherAuth, int icon, String callback, String reason, String page) {
        ErrorResultFragment fragment = new ErrorResultFragment();
        Bundle args = new Bundle();
        args.putString("title", info);
        args.putString("tryAgain", tryAgain);
        args.putString("otherAuth", otherAuth);
        args.putString("callback", callback);
        args.putString("reason", reason);
        args.putInt("img", icon);
        args.putString("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.certify_error_result, container, false);
        resultIcon = (ImageView) root.findViewById(R.id.result_icon);
        resultPrompt = (TextView) root.findViewById(R.id.result_prompt);
        retryButton = (TextView) root.findViewById(R.id.result_button);
        TextView textView = (TextView) root.findViewById(R.id.result_reson);
        feedbackButton = (TextView) root.findViewById(R.id.btn_feedback);
        finishButton = (TextView) root.findViewById(R.id.btn_finish);

        finishButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        String info = getArguments().getString("title");
        String otherAuth = getArguments().getString("otherAuth");
        String tryAgain = getArguments().getString("tryAgain");
        String reason = getArguments().getString("reason");
        int icon = getArguments().getInt("img");

        resultIcon.setImageResource(icon);
        resultPrompt.setText(info);
        //显示再次验证按钮，为空表示没有按钮
        if (!TextUtils.isEmpty(tryAgain)) {
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setText(tryAgain);
        }
        if (!TextUtils.isEmpty(otherAuth)) {
            feedbackButton.setVisibility(View.VISIBLE);
            feedbackButton.setText(otherAuth);
        }

        if (!TextUtils.isEmpty(reason)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(reason);
        }
        // Runs after the views are bound, so the handler receives a fragment whose views already
        // exist. Clicks and canGoBack still check the handler for null, because creating it can
        // fail.
        loadCallback();
        return root;
    }

    /**
     * Treats the "callback" string as a fully qualified class name, requires a PageActionHandler
     * subclass and creates it with a no-argument constructor. A null name, an unknown class or a
     * class of the wrong type throws inside the try. The exception is only printed, and
     * callbackHandler stays null.
     */
    private void loadCallback() {
        String callbackPath = getArguments().getString("callback");
        try {
            Class<?> clazz = Class.forName(callbackPath);
            callbackHandler = (PageActionHandler) clazz.asSubclass(PageActionHandler.class).newInstance();
            callbackHandler.setFragment(this);
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity. Any click that is neither the finish nor the feedback
        // button, in practice the retry button, is routed to onAuthAgain.
        if (v == finishButton) {
            getActivity().finish();
        } else if (v == feedbackButton) {
            if (callbackHandler != null) {
                callbackHandler.onOtherAuth();
            } else {
                getActivity().onBackPressed();
            }
        } else {
            if (callbackHandler != null) {
                callbackHandler.onAuthAgain();
            } else {
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * True only when a handler exists and its onBackPressed returns true, so without a handler
     * this is always false.
     */
    @Override
    public boolean canGoBack() {
        return callbackHandler != null && callbackHandler.onBackPressed();
    }
}
