/*
 * Result page that shows an icon, a title and an optional reason, all read from the arguments that
 * newInstance builds. When a button text is given, the button counts down from five seconds and
 * then presses itself. Button presses and back handling go to a PageActionHandler created by
 * reflection from a class-name argument, with plain back navigation as the fallback when none
 * could be made. The countdown runs on a Handler that holds the fragment weakly, pauses with the
 * fragment and resumes from the seconds left.
 */
package com.dortefen.certify.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortefen.certify.R;
import com.dortefen.certify.logic.PageActionHandler;

import java.lang.ref.WeakReference;

/**
 * 人脸核身结果页面
 */

public class ZhimaResultFragment extends CertifyFragment implements View.OnClickListener{
    /**
     * Seconds left on the button; 0 means no countdown was started or it has already finished.
     */
    private int countdown = 0;
    private Handler handler;

    private String tryAgainText;

    private ImageView resultIcon;
    private TextView resultPrompt;
    private TextView resultButton;

    private PageActionHandler callback;

    public static ZhimaResultFragment newInstance(String title, String tryAgain, String otherAuth, int imageResId, String callback, String reason, String page) {
        ZhimaResultFragment fragment = new ZhimaResultFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("tryAgain", tryAgain);
        bundle.putString("otherAuth", otherAuth);
        bundle.putString("callback", callback);
        bundle.putString("reason", reason);
        bundle.putInt("img", imageResId);
        bundle.putString("page", page);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so that it exists before onCreateView starts the countdown.
        handler = new ResultHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.certify_zhima_result, container, false);

        resultIcon = (ImageView) view.findViewById(R.id.result_icon);
        resultPrompt = (TextView) view.findViewById(R.id.result_prompt);
        resultButton = (TextView) view.findViewById(R.id.result_button);
        TextView resultReson = (TextView) view.findViewById(R.id.result_reson);
        resultButton.setOnClickListener(this);

        String title = getArguments().getString("title");
        tryAgainText = getArguments().getString("tryAgain");
        String reson = getArguments().getString("reason");
        int imageResId = getArguments().getInt("img");

        resultIcon.setImageResource(imageResId);
        resultPrompt.setText(title);

        // An empty tryAgain leaves the button at its layout visibility and starts no countdown.
        if (!TextUtils.isEmpty(tryAgainText)) {
            resultButton.setVisibility(View.VISIBLE);
            startCountdown(5);
        }

        if (!TextUtils.isEmpty(reson)) {
            resultReson.setVisibility(View.VISIBLE);
            resultReson.setText(reson);
        }

        loadCallback();

        return view;
    }

    private void loadCallback() {
        String callbackClassName = getArguments().getString("callback");

        try {
            // The class must be a PageActionHandler with a public no-argument constructor; a null
            // name, an unknown class or a wrong type is logged and leaves callback null.
            callback = Class.forName(callbackClassName).asSubclass(PageActionHandler.class).newInstance();
            callback.setFragment(this);
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes from the saved seconds; removing pending ticks first keeps a second chain of
        // ticks from running.
        if (countdown != 0) {
            handler.removeMessages(1);
            startCountdown(countdown);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeMessages(1);
    }

    @Override
    public void onClick(View v) {
        if (callback != null) {
            callback.onAuthAgain();
        } else {
            getActivity().onBackPressed();
        }
    }

    @Override
    public boolean canGoBack() {
        return callback != null && callback.onBackPressed();
    }

    /**
     * Trace for 5: the button shows 5 seconds, then one message per second carries 4, 3, 2, 1 and
     * 0, and the call with 0 runs onClick about five seconds after the start.
     */
    private void startCountdown(int sec) {
        countdown = sec;
        resultButton.setText(String.format("%ss后，%s", sec, tryAgainText));

        if (sec > 0) {
            // Message code 1 lets onPause and onResume remove pending ticks, and arg1 carries the
            // next value.
            handler.sendMessageDelayed(Message.obtain(null, 1, sec -1, 0), 1000);
        } else {
            onClick(resultButton);
        }
    }

    private static class ResultHandler extends Handler {
        private WeakReference<ZhimaResultFragment> ownerRef;

        public ResultHandler(ZhimaResultFragment owner) {
            this.ownerRef = new WeakReference<ZhimaResultFragment>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // A tick that arrives after the fragment has been collected does nothing.
            if (ownerRef == null || ownerRef.get() == null) {
                return;
            }

            ownerRef.get().startCountdown(msg.arg1);
        }
    }
}
