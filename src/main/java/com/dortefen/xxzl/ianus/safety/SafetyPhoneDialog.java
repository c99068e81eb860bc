/*
 * Builds a phone verification dialog that runs in one of two modes. "PHONE_CHECK" shows only the
 * phone field; "VER_CODE_CHECK" adds a six-character code field and a resend button. The Builder
 * inflates the layout, creates a VerifyPresenterImpl and attaches itself as that presenter's
 * VerifyView, so the presenter drives the UI through the callbacks below. Callers set the check
 * type and then call create(), which looks up views, applies TextConfig styling and binds
 * listeners that read checkType. Outcomes reach VerifyManager after a one-second progress overlay.
 * A failed phone check falls back to code mode when SessionStore enables SMS checking.
 */
package com.dortefen.xxzl.ianus.safety;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dortefen.xxzl.ianus.FinishCode;
import com.dortefen.xxzl.ianus.R;

public class SafetyPhoneDialog extends Dialog {
    public SafetyPhoneDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * 构造DialogView
     */
    public static class Builder implements VerifyView {

        private Context context;
        private SafetyPhoneDialog dialog;
        private TextView confirmTv;
        private TextView cancelTv;
        private TextView vCodeTv;
        private EditText phoneEt;
        private ImageView phoneDeleteIv;
        private EditText vCodeEt;
        private View lineOneView;
        private TextView titleTv;
        private String phoneNumber;
        private VerifyPresenter checkPresenter;
        private View contentView;
        private String checkType;
        /**
         * Set once at construction and used as the start for reportShowTime and reportShowResult.
         */
        private long startTime;
        /**
         * Reset when the dialog falls back to code mode; reportShowDuration measures from this
         * value.
         */
        private long lastSendTime;
        private View progressView;
        private ImageView progressIv;
        private ProgressBar progressBar;
        private TextView progressTv;
        /**
         * phoneValid is true at exactly 11 phone characters, and codeValid at exactly 6 code
         * characters. In code mode, confirm is enabled only while both hold.
         */
        private boolean phoneValid;
        private boolean codeValid;

        public Builder(Context context) {
            this.context = context;
            startTime = System.currentTimeMillis();//统计启动时间

            // Starts equal to startTime, so without a fallback both measurements begin at
            // construction.
            lastSendTime = System.currentTimeMillis();
            // create() returns this same dialog instance, themed with R.style.Dialog.
            this.dialog = new SafetyPhoneDialog(context, R.style.Dialog);
            //将布局设置给Dialog
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = inflater.inflate(R.layout.safety_phone_dialog_layout, null);
            dialog.setContentView(contentView);
            checkPresenter = new VerifyPresenterImpl(context);
            // The presenter receives this Builder as its view. Both onCancel and the cancel button
            // detach it again.
            checkPresenter.attach(this);
        }

        //更新UI样式
        private void applyStyle() {
            // Each setting is applied only when it is non-zero or non-empty, so a zero or empty
            // value keeps the layout's own styling.
            TextConfig textconfig = VerifyManager.getInstance().getTextConfig();
            if (textconfig != null) {
                float messageSize = textconfig.getMessageSize();
                int messageColor = textconfig.getMessageColor();
                float buttonTextSize = textconfig.getButtonTextSize();
                int buttonTextColor = textconfig.getButtonTextColor();
                String button = textconfig.getButtonText();
                String hint = textconfig.getHint();
                int hint_color = textconfig.getHintColor();
                int resend_color = textconfig.getResendColor();
                float resend_size = textconfig.getResendSize();
                int error_color = textconfig.getErrorColor();
                float error_size = textconfig.getErrorSize();
                String headline = textconfig.getHeadline();
                String message = textconfig.getMessage();

                // Settings reach views as the code assigns them. Resend size and error color style
                // vCodeTv, and error size sizes both confirm and cancel. Hint text and resend
                // color go to confirm, while button text and hint color go to cancel.
                if (resend_size != 0) {
                    vCodeTv.setTextSize(resend_size);
                }
                if (error_color != 0) {
                    vCodeTv.setTextColor(error_color);
                }
                if (error_size != 0) {
                    confirmTv.setTextSize(error_size);
                    cancelTv.setTextSize(error_size);
                }
                if (!TextUtils.isEmpty(hint)) {
                    confirmTv.setText(hint);
                }
                if (resend_color != 0) {
                    confirmTv.setTextColor(resend_color);
                }
                if (!TextUtils.isEmpty(button)) {
                    cancelTv.setText(button);
                }
                if (hint_color != 0) {
                    cancelTv.setTextColor(hint_color);
                }
                // Headline titles code mode and message titles phone mode. checkType.equals runs
                // only when that text is non-empty, and checkType must already be set at that
                // point.
                if (!TextUtils.isEmpty(headline) && checkType.equals("VER_CODE_CHECK")) {
                    titleTv.setText(headline);
                } else if (!TextUtils.isEmpty(message) && checkType.equals("PHONE_CHECK")) {
                    titleTv.setText(message);
                }
                if (messageSize != 0) {
                    titleTv.setTextSize(messageSize);
                }
                if (messageColor != 0) {
                    titleTv.setTextColor(messageColor);
                }
                // Button text size and color style the two input fields.
                if (buttonTextSize != 0) {
                    phoneEt.setTextSize(buttonTextSize);
                    vCodeEt.setTextSize(buttonTextSize);
                }
                if (buttonTextColor != 0) {
                    phoneEt.setTextColor(buttonTextColor);
                    vCodeEt.setTextColor(buttonTextColor);
                }
            }
        }

        // 绑定监听
        private void bindListeners() {
            // A back press cancels the dialog and fires the onCancel listener below; touches
            // outside do not cancel it.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    // Reports a cancel failure to VerifyManager and detaches the presenter.
                    VerifyManager.getInstance().onFailed(FinishCode.CODE_CANCEL, "取消登录");
                    checkPresenter.detach();
                }
            });

            // Tells the presenter which mode to start in, using the type given to setCheckType.
            checkPresenter.switchCheckMode(checkType);
            //对话框确认按钮监听
            confirmTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the overlay in its spinner state. The presenter's result callbacks
                    // later swap in a success or failure icon.
                    progressTv.setText("检测中...");
                    progressIv.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.VISIBLE);

                    phoneNumber = phoneEt.getText().toString().trim();
                    // Phone mode asks for a verification code. Code mode submits the phone number
                    // and the entered code together.
                    if ("PHONE_CHECK".equals(checkType)) {
                        checkPresenter.requestVerifyCode(phoneNumber);
                    } else if ("VER_CODE_CHECK".equals(checkType)) {
                        progressView.setVisibility(View.VISIBLE);
                        checkPresenter.submitCode(phoneNumber, vCodeEt.getText().toString().trim());
                    }
                }
            });

            phoneDeleteIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text fires the phone watcher, which hides this icon and
                    // disables confirm in either mode.
                    phoneEt.getText().clear();
                }
            });

            vCodeEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Only exactly six characters count as valid, so a seven-character paste
                    // leaves confirm disabled.
                    codeValid = s != null && s.length() == 6;
                    // Orange plus clickable marks confirm as enabled; the title_right color marks
                    // it as disabled.
                    if (codeValid && phoneValid) {
                        confirmTv.setTextColor(context.getResources().getColor(R.color.safety_phone_orange_color));
                        confirmTv.setClickable(true);
                    } else {
                        confirmTv.setTextColor(context.getResources().getColor(R.color.safety_phone_title_right_color));
                        confirmTv.setClickable(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            //取消按钮监听
            cancelTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calls dismiss rather than cancel, so the OnCancelListener does not run and
                    // the cancel is reported only once, here.
                    VerifyManager.getInstance().onFailed(FinishCode.CODE_CANCEL, "取消登录");
                    dialog.dismiss();

                    checkPresenter.detach();
                }
            });

            phoneEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The delete icon shows only while the phone field has text.
                    if (s == null || s.length() == 0) {
                        phoneDeleteIv.setVisibility(View.GONE);
                    } else {
                        phoneDeleteIv.setVisibility(View.VISIBLE);
                    }
                    // Phone mode needs exactly 11 characters to enable confirm.
                    if (checkType.equals("PHONE_CHECK")) {
                        if (s != null && s.length() == 11) {
                            confirmTv.setTextColor(context.getResources().getColor(R.color.safety_phone_orange_color));
                            confirmTv.setClickable(true);
                        } else {
                            confirmTv.setTextColor(context.getResources().getColor(R.color.safety_phone_title_right_color));
                            confirmTv.setClickable(false);
                        }
                    } else if (checkType.equals("VER_CODE_CHECK")) {
                        // Code mode uses 11 characters to set phoneValid and enable the resend
                        // text, then enables confirm only if the code is valid too. For example,
                        // 11 digits with a 6-character code enable both, and deleting one digit
                        // disables both.
                        if (s != null && s.length() == 11) {
                            phoneValid = true;
                            vCodeTv.setTextColor(context.getResources().getColor(R.color.safety_phone_orange_color));
                            vCodeTv.setClickable(true);
                        } else {
                            phoneValid = false;
                            vCodeTv.setTextColor(context.getResources().getColor(R.color.safety_phone_hint_color));
                            vCodeTv.setClickable(false);
                        }
                        if (codeValid && phoneValid) {
                            confirmTv.setTextColor(context.getResources().getColor(R.color.safety_phone_orange_color));
                            confirmTv.setClickable(true);
                        } else {
                            confirmTv.setTextColor(context.getResources().getColor(R.color.safety_phone_title_right_color));
                            confirmTv.setClickable(false);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            vCodeTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the current, trimmed phone number and asks the presenter for a token
                    // with it.
                    phoneNumber = phoneEt.getText().toString().trim();
                    checkPresenter.requestToken(phoneNumber);
                }
            });
        }

        //设置校验类型
        public Builder setCheckType(String checkType) {
            // Returns the Builder for chaining. create() needs the type set first, and
            // onVerifyFailed calls this again so the watchers switch to their code-mode branch.
            this.checkType = checkType;
            return this;
        }

        @Override
        public void showPhoneCheck() {
            // Hides the code-mode views, and the delete icon until the phone watcher shows it
            // again.
            phoneDeleteIv.setVisibility(View.GONE);
            vCodeTv.setVisibility(View.GONE);
            lineOneView.setVisibility(View.GONE);
            vCodeEt.setVisibility(View.GONE);
        }

        @Override
        public void showError(int code, String msg) {
            // Shows only the message as a toast; the code is not displayed.
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onVerifyFailed(final int code, final String msg, final String mobileType) {
            // Swaps the spinner for the failure icon and text, leaving the overlay visible for one
            // second.
            progressBar.setVisibility(View.GONE);
            progressIv.setVisibility(View.VISIBLE);

            progressIv.setImageDrawable(context.getResources().getDrawable(R.drawable.safety_phone_check_failure));
            progressTv.setText("检测失败");

            // new Handler() binds to the calling thread's Looper, so this callback must arrive on
            // a thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressView.setVisibility(View.GONE);
                    // With SMS checking enabled, the code records the channel end, restarts the
                    // send timer and switches to code mode instead of reporting failure.
                    if (SessionStore.getInstance(context).isSmsCheckEnabled()) {
                        StatisticsReporter.reportChannelEnd(mobileType,
                                String.valueOf(System.currentTimeMillis()));//统计
                        lastSendTime = System.currentTimeMillis();
                        setCheckType("VER_CODE_CHECK");
                        checkPresenter.switchCheckMode("VER_CODE_CHECK");

                        phoneNumber = phoneEt.getText().toString().trim();
                        // Marks an already entered 11-character phone number as valid, because the
                        // watcher sets phoneValid only on text changes in code mode.
                        if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.length() == 11) {
                            phoneValid = true;
                            vCodeTv.setTextColor(context.getResources().getColor(R.color.safety_phone_orange_color));
                            vCodeTv.setClickable(true);
                        }
                        // Confirm stays disabled until both the phone number and a six-character
                        // code are valid.
                        if (!(codeValid && phoneValid)) {
                            confirmTv.setTextColor(context.getResources().getColor(R.color.safety_phone_title_right_color));
                            confirmTv.setClickable(false);
                        }
                    } else {
                        //验证失败
                        VerifyManager.getInstance().onFailed(code, msg);
                    }
                }
            }, 1000);
        }

        @Override
        public void onVerifySuccess(final int code, final String sessionId, final String token, final String mobileType) {
            progressBar.setVisibility(View.GONE);
            progressIv.setVisibility(View.VISIBLE);

            progressIv.setImageDrawable(context.getResources().getDrawable(R.drawable.safety_phone_check_success));
            progressTv.setText("检测成功");
            // The session key is read when the result arrives and is passed to notifySuccess
            // together with it.
            final String key = SessionStore.getInstance(context).getKey();

            //展示时间统计
            StatisticsReporter.reportShowTime("1", String.valueOf(System.currentTimeMillis() - startTime));

            // After one second of showing success, the overlay is hidden, the result goes to
            // VerifyManager and the dialog is dismissed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    progressView.setVisibility(View.GONE);
                    //验证成功
                    VerifyManager.getInstance().notifySuccess(code, sessionId, token, mobileType, key);

                    dialog.dismiss();
                }
            }, 1000);
        }

        @Override
        public void showSuccess(String token, String sessionId) {
            // Only stores the token in SessionStore; the dialog itself is not changed.
            SessionStore.getInstance(context).saveVerifyToken(token);
        }

        @Override
        public void updateResendButton(String text, boolean enable) {
            // Clickability follows enable alone, but the orange color also needs an 11-character
            // phone number. For example, enable with 10 characters leaves the button clickable but
            // in the hint color.
            vCodeTv.setText(text);
            vCodeTv.setClickable(enable);
            if (enable && phoneEt.getText().toString().trim().length() == 11) {
                vCodeTv.setTextColor(context.getResources().getColor(R.color.safety_phone_orange_color));
            } else {
                vCodeTv.setTextColor(context.getResources().getColor(R.color.safety_phone_hint_color));
            }
        }

        @Override
        public void showVerCodeCheck() {
            // Shows the code-mode views that showPhoneCheck hides.
            phoneDeleteIv.setVisibility(View.VISIBLE);
            vCodeTv.setVisibility(View.VISIBLE);
            lineOneView.setVisibility(View.VISIBLE);
            vCodeEt.setVisibility(View.VISIBLE);
        }

        @Override
        public void showFailure(int code, String msg) {
            // Hides the overlay, shows a fixed SMS failure toast and passes the given code and
            // message to VerifyManager.
            progressView.setVisibility(View.GONE);
            Toast.makeText(context, "短信校验失败", Toast.LENGTH_SHORT).show();
            VerifyManager.getInstance().onFailed(code, msg);
        }

        @Override
        public void showSessionResult(final String token, final String sessionId) {
            progressBar.setVisibility(View.GONE);
            progressIv.setVisibility(View.VISIBLE);
            progressIv.setImageDrawable(context.getResources().getDrawable(R.drawable.safety_phone_check_success));
            progressTv.setText("检测成功");

            // The duration is measured from lastSendTime, which is either builder creation or the
            // fallback to code mode. The result time is measured from builder creation.
            StatisticsReporter.reportShowDuration("1", String.valueOf(System.currentTimeMillis() - lastSendTime));
            StatisticsReporter.reportShowResult("1", String.valueOf(System.currentTimeMillis() - startTime));

            // After one second, reports success to VerifyManager flagged as "sms" with the token
            // and session id, then dismisses the dialog.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressView.setVisibility(View.GONE);
                    //验证成功
                    VerifyManager.getInstance().onSuccessWithFlag(true, token, "sms", sessionId);

                    dialog.dismiss();
                }
            }, 1000);
        }


        //创建DialogView
        public SafetyPhoneDialog create() {

            // View fields are assigned here, so applyStyle and bindListeners, which dereference
            // them, must run after these lookups.
            confirmTv = contentView.findViewById(R.id.safety_phone_dialog_true_tv);
            cancelTv = contentView.findViewById(R.id.safety_phone_dialog_cancel_tv);
            vCodeTv = contentView.findViewById(R.id.safety_phone_dialog_get_vCode_tv);
            phoneEt = contentView.findViewById(R.id.safety_phone_dialog_phone_et);
            phoneDeleteIv = contentView.findViewById(R.id.safety_phone_dialog_phone_delete_iv);
            vCodeEt = contentView.findViewById(R.id.safety_phone_dialog_vercode_et);
            lineOneView = contentView.findViewById(R.id.safety_phone_dialog_line_one);
            titleTv = contentView.findViewById(R.id.safety_phone_dialog_title);

            progressView = contentView.findViewById(R.id.safety_phone_progress);
            // The progress widgets are looked up inside the overlay view.
            progressBar = progressView.findViewById(R.id.check_progress_pb);
            progressIv = progressView.findViewById(R.id.check_progress_iv);
            progressTv = progressView.findViewById(R.id.check_progress_tv);

            applyStyle();
            bindListeners();

            return dialog;
        }
    }
}
