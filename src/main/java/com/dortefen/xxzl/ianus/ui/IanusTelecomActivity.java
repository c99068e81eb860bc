package com.dortefen.xxzl.ianus.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dortefen.xxzl.ianus.FinishCode;
import com.dortefen.xxzl.ianus.R;
import com.dortefen.xxzl.ianus.safety.CheckApi;
import com.dortefen.xxzl.ianus.safety.LoginManager;
import com.dortefen.xxzl.ianus.safety.RequestDispatcher;
import com.dortefen.xxzl.ianus.safety.VerifyManager;

import cn.com.chinatelecom.gateway.lib.auth.LoginListener;
import cn.com.chinatelecom.gateway.lib.ui.CTGACCustomButton;

/**
 * The telecom one-tap screen: shows the line's masked number (extra "phone") and logs in with the
 * carrier's button; the access token is checked by the server for the session. "Other number"
 * opens the SMS code screen, whose success (result 101) ends this one too.
 */
public class IanusTelecomActivity extends Activity {
    private static final int REQUEST_SMS = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safety_phone_telecom_free);
        ((TextView) findViewById(R.id.sp_telecom_phone_tv)).setText(getIntent().getStringExtra("phone"));
        findViewById(R.id.safety_phone_title_switch_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IanusTelecomActivity.this, IanusCheckActivity.class);
                intent.putExtra("SHOW_MODE", "VER_CODE_CHECK");
                intent.putExtra("fromType", "telecom_flag");
                startActivityForResult(intent, REQUEST_SMS);
            }
        });
        CTGACCustomButton button = (CTGACCustomButton) findViewById(R.id.telecom_btn);
        LoginManager.getInstance(this).loginWithButton(button, new LoginListener() {
            @Override
            public void onClick() {
            }

            @Override
            public void onFail(final int code, final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VerifyManager.getInstance().onFailed(code, msg);
                    }
                });
            }

            @Override
            public void onSuccess(int code, final String accessToken, String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkToken(accessToken);
                    }
                });
            }
        });
    }

    private void checkToken(String accessToken) {
        String sessionId = VerifyManager.getInstance().getSessionId();
        RequestDispatcher.getInstance(this).verifyCode(sessionId, "", "", "ty", accessToken, new CheckApi.CheckCallback() {
            @Override
            public void onResult(int status, String message, String token) {
                if (status == 1) {
                    VerifyManager.getInstance().notifySuccess(status, token, "ty", "", null);
                } else {
                    VerifyManager.getInstance().onFailed(status, message);
                }
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SMS && resultCode == 101) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        VerifyManager.getInstance().onFailed(FinishCode.CODE_CANCEL, "取消登录");
    }
}
