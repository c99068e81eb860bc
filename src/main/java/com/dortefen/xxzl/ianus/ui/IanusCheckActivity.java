package com.dortefen.xxzl.ianus.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortefen.xxzl.ianus.FinishCode;
import com.dortefen.xxzl.ianus.R;
import com.dortefen.xxzl.ianus.safety.SessionStore;
import com.dortefen.xxzl.ianus.safety.Logger;
import com.dortefen.xxzl.ianus.safety.StatisticsReporter;
import com.dortefen.xxzl.ianus.safety.VerifyManager;
import com.dortefen.xxzl.ianus.safety.VerifyPresenter;
import com.dortefen.xxzl.ianus.safety.VerifyPresenterImpl;
import com.dortefen.xxzl.ianus.safety.VerifyView;
import com.dortefen.xxzl.ianus.safety.ViewConfig;

/**
 * 手机验证码activity
 */
public class IanusCheckActivity extends Activity implements View.OnClickListener, VerifyView {
    private static final String TAG = IanusCheckActivity.class.getSimpleName();
    private RelativeLayout titleLayout;
    private LinearLayout titleRightLayout;
    private ImageView titleIcon;
    private TextView titleText;
    private ImageView verCodeIcon;
    private EditText phoneEdit;
    private ImageView phoneDeleteIcon;
    private TextView verCodeText;
    private EditText verCodeEdit;
    private TextView nextButton;
    private LinearLayout protocolLayout;
    private View lineOne;
    private View progressLayout;
    private ProgressBar progressBar;
    private ImageView progressIcon;
    private TextView progressText;
    private String phone;
    /**
     * Static, so it is shared across instances and outlives the activity; onCreate resets it from
     * the intent. Expected values are "PHONE_CHECK" and "VER_CODE_CHECK".
     */
    private static String showMode;
    private long startTime;
    /**
     * In code mode, verCodeReady means the phone has 11 characters. Next is enabled only when this
     * and verCodeValid both hold.
     */
    private boolean verCodeReady;
    /**
     * True when the code field holds exactly 6 characters.
     */
    private boolean verCodeValid;
    private VerifyPresenter presenter;
    private long verifyStartTime;//开始检测时间
    /**
     * A value of "telecom_flag" skips the custom UI config. It also makes a successful SMS check
     * return result code 101.
     */
    private String fromType; //获取来自于通信校验的标志

    /**
     * Each ViewConfig setting is applied only when present, so 0, empty or null keeps the layout
     * default.
     */
    private void applyUiConfig() {
        ViewConfig config = VerifyManager.getInstance().getViewConfig();
        if (config != null) {
            //标题栏背景色
            int titleColor = config.getTextColor();
            String titleStr = config.getTitle();
            //标题栏图标
            int navBarColor = config.getNavBarColor();
            View logoView = config.getLogoView();
            //验证码图标
            Drawable drawable = config.getBackground();
            String buttonText = config.getSubtitle();
            float buttonTextSize = config.getSubtitleSize();
            Drawable buttonDrawable = config.getButtonBackground();
            View closeView = config.getCloseView();

            if (titleColor != 0) {
                titleLayout.setBackgroundColor(titleColor);
            }
            if (!TextUtils.isEmpty(titleStr)) {
                titleText.setText(titleStr);
            }
            if (navBarColor != 0) {
                // This value is used as an image resource id.
                titleIcon.setImageResource(navBarColor);
            }

            if (logoView != null) {
                // Existing children are removed so that only the configured logo remains.
                titleRightLayout.removeAllViews();
                detachFromParent(logoView);
                titleRightLayout.addView(logoView);
            }

            if (drawable != null) {
                verCodeIcon.setImageDrawable(drawable);
            }

            if (!TextUtils.isEmpty(buttonText)) {
                nextButton.setText(buttonText);
            }

            if (buttonTextSize != 0) {
                nextButton.setTextSize(buttonTextSize);
            }

            if (buttonDrawable != null) {
                nextButton.setBackgroundDrawable(buttonDrawable);
            }

            if (closeView != null) {
                // The view is appended without clearing, and this method runs once per onCreate.
                detachFromParent(closeView);
                protocolLayout.addView(closeView);
            }

        }
    }

    private static void detachFromParent(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Must run after setContentView. The progress views are looked up inside progressLayout.
     */
    private void initViews () {
        titleLayout = (RelativeLayout) findViewById(R.id.sp_title_rl);
        titleRightLayout = (LinearLayout) findViewById(R.id.sp_title_right_ll);
        titleIcon = (ImageView) findViewById(R.id.sp_title_iv);
        titleText = (TextView) findViewById(R.id.sp_title_center_tv);
        phoneDeleteIcon = (ImageView) findViewById(R.id.phone_delete_iv);
        verCodeIcon= (ImageView) findViewById(R.id.safety_phone_ver_code_icon);
        phoneEdit = (EditText) findViewById(R.id.phone_et);
        verCodeText = (TextView) findViewById(R.id.get_vCode_tv);
        verCodeEdit = (EditText) findViewById(R.id.vercode_et);
        nextButton = (TextView) findViewById(R.id.safety_phone_next);
        protocolLayout = (LinearLayout) findViewById(R.id.protocol_ll);
        lineOne = findViewById(R.id.safety_phone_line_one);
        progressLayout = findViewById(R.id.safety_phone_progress);
        progressBar = (ProgressBar) progressLayout.findViewById(R.id.check_progress_pb);
        progressIcon = (ImageView) progressLayout.findViewById(R.id.check_progress_iv);
        progressText = (TextView) progressLayout.findViewById(R.id.check_progress_tv);


        phoneDeleteIcon.setOnClickListener(this);
        verCodeText.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        // Both buttons start disabled until the text watchers see valid input.
        verCodeText.setClickable(false);
        nextButton.setClickable(false);
        titleIcon.setOnClickListener(this);
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s == null || s.length() == 0) {
                    phoneDeleteIcon.setVisibility(View.GONE);
                } else {
                    phoneDeleteIcon.setVisibility(View.VISIBLE);
                }

                // showMode must be non-null before the first phone edit, or this call throws.
                if (showMode.equals("PHONE_CHECK")) {
                    // A phone counts as complete at exactly 11 characters. No digit check is made.
                    if (s != null && s.length() == 11) {
                        nextButton.setTextColor(Color.WHITE);
                        nextButton.setClickable(true);

                    } else {
                        nextButton.setTextColor(getResources().getColor(R.color.safety_phone_dividing_color));
                        nextButton.setClickable(false);

                    }
                } else if (showMode.equals("VER_CODE_CHECK")) {

                    if (s != null && s.length() == 11) {
                        verCodeReady = true;
                        verCodeText.setTextColor(getResources().getColor(R.color.safety_phone_orange_color));
                        verCodeText.setClickable(true);

                    } else {
                        verCodeReady = false;
                        verCodeText.setTextColor(getResources().getColor(R.color.safety_phone_hint_color));
                        verCodeText.setClickable(false);

                    }

                    // Rechecked here so that editing the phone after the code is typed still
                    // updates Next.
                    if (verCodeValid && verCodeReady) {
                        nextButton.setTextColor(Color.WHITE);
                        nextButton.setClickable(true);
                    } else {
                        nextButton.setTextColor(getResources().getColor(R.color.safety_phone_dividing_color));
                        nextButton.setClickable(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        verCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                verCodeValid = s != null && s.length() == 6;

                if (verCodeValid && verCodeReady) {
                    nextButton.setTextColor(Color.WHITE);
                    nextButton.setClickable(true);
                } else {
                    nextButton.setTextColor(getResources().getColor(R.color.safety_phone_dividing_color));
                    nextButton.setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
    @Override
    public void showPhoneCheck() {
        progressLayout.setVisibility(View.GONE);
        phoneDeleteIcon.setVisibility(View.GONE);
        verCodeText.setVisibility(View.GONE);
        lineOne.setVisibility(View.GONE);
        verCodeEdit.setVisibility(View.GONE);
    }
    @Override
    public void showError(int code, final String message) {
        // Appending "" shows the text "null" for a null message instead of throwing.
        Toast.makeText(getApplicationContext(), message + "", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onVerifyFailed(final int code, final String message,String successChannel) {
        Logger.log(TAG, code + "====" + message);
        progressBar.setVisibility(View.GONE);
        progressIcon.setVisibility(View.VISIBLE);
        progressIcon.setImageDrawable(getResources().getDrawable(R.drawable.safety_phone_check_failure));
        progressText.setText("检测失败");
        // The failure icon stays visible for 1000 ms before the screen switches to SMS mode or
        // failure is reported.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.GONE);
                // When SMS fallback is allowed, the screen moves to code entry and keeps the typed
                // phone. Otherwise onFailed is reported.
                if(SessionStore.getInstance(IanusCheckActivity.this).canFallbackToSms()){
                    StatisticsReporter.reportChannelEnd(successChannel,String.valueOf( System.currentTimeMillis()));
                    // The code-mode timer starts here; showSessionResult reports the elapsed time.
                    verifyStartTime = System.currentTimeMillis();
                    showMode = "VER_CODE_CHECK";
                    presenter.switchCheckMode("VER_CODE_CHECK");
                    phone = phoneEdit.getText().toString().trim();

                    // The text watcher fires only on later edits, so Get code is enabled here if
                    // the kept phone already has 11 characters.
                    if (!TextUtils.isEmpty(phone) && phone.length() == 11) {
                        verCodeText.setTextColor(getResources().getColor(R.color.safety_phone_orange_color));
                        verCodeText.setClickable(true);
                        verCodeReady = true;
                    }
                }else{
                    VerifyManager.getInstance().onFailed(code, message);
                }
            }
        }, 1000);
    }

    @Override
    public void onVerifySuccess(final int code, final String message, final String sign, final String token) {
        Logger.log(TAG, code + "====" + message + "===");
        progressBar.setVisibility(View.GONE);
        progressIcon.setVisibility(View.VISIBLE);
        progressIcon.setImageDrawable(getResources().getDrawable(R.drawable.safety_phone_check_success));
        progressText.setText("检测成功");
        StatisticsReporter.reportShowTime("3",""+(System.currentTimeMillis()-startTime));
        // Read before the delay, so notifySuccess receives the value present when success arrived.
        final String sessionInfo = SessionStore.getInstance(IanusCheckActivity.this).getSessionInfo();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.GONE);
                // phone is whatever onClick or the fallback path last stored.
                VerifyManager.getInstance().notifySuccess(code, message, sign, phone,sessionInfo);
                finish();
            }
        }, 1000);
    }

    @Override
    public void showSuccess(String sessionId, String message) {
        // Saves the session id from the SMS request so later steps can read it back.
        SessionStore.getInstance(IanusCheckActivity.this).saveSessionId(sessionId);
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void updateResendButton(String response, boolean enable) {
        verCodeText.setText(response);
        verCodeText.setClickable(enable);
        // Orange only when the button is enabled and the phone has 11 characters. Otherwise the
        // hint colour is used, even if the button is clickable.
        if (enable && phoneEdit.getText().toString().trim().length() == 11) {
            verCodeText.setTextColor(getResources().getColor(R.color.safety_phone_orange_color));
        } else {
            verCodeText.setTextColor(getResources().getColor(R.color.safety_phone_hint_color));
        }

    }

    @Override
    public void showVerCodeCheck() {
        // Restarts the code-mode timer every time code entry is shown.
        verifyStartTime = System.currentTimeMillis();
        progressLayout.setVisibility(View.GONE);
        phoneDeleteIcon.setVisibility(View.VISIBLE);
        verCodeText.setVisibility(View.VISIBLE);
        lineOne.setVisibility(View.VISIBLE);
        verCodeEdit.setVisibility(View.VISIBLE);
    }

    @Override
    public void showFailure(int code, String message) {
        progressLayout.setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(), "短信校验失败", Toast.LENGTH_SHORT).show();
        VerifyManager.getInstance().onFailed(code, message);
    }
    @Override
    public void showSessionResult (final String sessionId,final String phone) {

        progressBar.setVisibility(View.GONE);
        progressIcon.setVisibility(View.VISIBLE);
        progressIcon.setImageDrawable(getResources().getDrawable(R.drawable.safety_phone_check_success));
        progressText.setText("校验完成");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.GONE);
                // The duration counts from the start of code mode; the result time counts from
                // onCreate.
                StatisticsReporter.reportShowDuration("3",""+( System.currentTimeMillis()-verifyStartTime));
                StatisticsReporter.reportShowResult("3",""+(System.currentTimeMillis()-startTime));
                VerifyManager.getInstance().onSuccessWithFlag(true,sessionId,"sms",phone);
                // Only callers that launched with fromType "telecom_flag" receive result code 101
                // with success set to true.
                if("telecom_flag".equals(fromType)){
                    Intent intent = new Intent();
                    intent.putExtra("success",true);
                    setResult(101,intent);

                }
                finish();

            }
        }, 1000);
    }


    /**
     * Returns null if the package cannot be found.
     */
    public String getAppName() {
        String packageName = getPackageName();
        String appName = null;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            appName = labelRes != 0 ? getResources().getString(labelRes)
                    : packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back counts as cancellation with code 1001, the same as the title icon.
        VerifyManager.getInstance().onFailed(FinishCode.CODE_CANCEL, "取消登录");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // phone is refreshed on every click, including taps on the delete icon.
        phone = phoneEdit.getText().toString().trim();
        if (id == R.id.get_vCode_tv) {
            presenter.requestToken(phone);
            phoneDeleteIcon.setVisibility(View.INVISIBLE);
        } else if (id == R.id.phone_delete_iv) {
            phoneEdit.setText("");
        } else if (id == R.id.safety_phone_next) {
            progressText.setText("检测中...");
            progressIcon.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
            // In phone mode, Next asks for verification of the number. In code mode, it submits
            // the typed code with the phone.
            if ("PHONE_CHECK".equals(showMode)) {
                presenter.requestVerifyCode(phone);
            } else if ("VER_CODE_CHECK".equals(showMode)) {
                String vCode = verCodeEdit.getText().toString().trim();
                presenter.submitCode(phone, vCode);
            }
        } else if (id == R.id.sp_title_iv) {
            VerifyManager.getInstance().onFailed(FinishCode.CODE_CANCEL, "取消登录");
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safety_phone_vcode);

        initViews();
        if (!TextUtils.isEmpty(getAppName())) {
            titleText.setText("" + getAppName());
        }
        presenter = new VerifyPresenterImpl(this);
        presenter.attach(this);
        Intent intent = getIntent();
        showMode = intent.getStringExtra("SHOW_MODE");
        fromType = intent.getStringExtra("fromType");
        // Telecom launches keep the default look.
        if (!"telecom_flag".equals(fromType)) {
            applyUiConfig();
        }
        // Base time for the show and result durations reported later.
        startTime = System.currentTimeMillis();
        presenter.switchCheckMode(showMode);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detach();
    }
}
