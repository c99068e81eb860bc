package com.dortefen.xxzl.vcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortefen.xxzl.common.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Code challenge for a server session: asks the captcha server for a challenge, shows it, and
 * hands the server's verdict on the answer to the listener.
 */
public class Captcha {
    private static final String TAG = "Captcha";
    private static final String HOST = "https://verifycode.example/captcha/";

    public static void showCode(final Activity activity, final String sessionId, final CaptchaListener listener) {
        request("question", "sessionId=" + encode(sessionId), new Answer() {
            @Override
            public void onAnswer(JSONObject result) {
                if (result == null || result.optInt("code", -1) != 0) {
                    listener.onFinish(0, null, null);
                } else if (!activity.isFinishing()) {
                    show(activity, sessionId, result.optString("responseId"), result.optString("question"), listener);
                }
            }
        });
    }

    private static void show(Activity activity, final String sessionId, final String responseId, String question,
                             final CaptchaListener listener) {
        View view = activity.getLayoutInflater().inflate(R.layout.xxzl_captcha, null);
        ((TextView) view.findViewById(R.id.xxzl_captcha_question)).setText(question);
        final EditText answer = (EditText) view.findViewById(R.id.xxzl_captcha_answer);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.xxzl_captcha_title)
                .setView(view)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        listener.onFinish(-1, responseId, null);
                    }
                })
                .create();
        view.findViewById(R.id.xxzl_captcha_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                request("check", "sessionId=" + encode(sessionId) + "&responseId=" + encode(responseId)
                        + "&answer=" + encode(answer.getText().toString()), new Answer() {
                    @Override
                    public void onAnswer(JSONObject result) {
                        dialog.dismiss();
                        if (result != null && result.optInt("code", -1) == 0) {
                            listener.onFinish(1, responseId, result.optString("successToken"));
                        } else {
                            listener.onFinish(0, responseId, null);
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    private interface Answer {
        void onAnswer(JSONObject result);
    }

    /** POSTs a form to the captcha server in the background; the answer comes on the main thread. */
    private static void request(final String path, final String form, final Answer answer) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject result = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(HOST + path).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(form.getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                    InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                            : connection.getErrorStream();
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] buffer = new byte[512];
                    try {
                        for (int len; in != null && (len = in.read(buffer)) != -1; ) {
                            data.write(buffer, 0, len);
                        }
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                    result = new JSONObject(data.toString("UTF-8"));
                } catch (Exception e) {
                    Log.d(TAG, path + " failed: " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final JSONObject answerJson = result;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        answer.onAnswer(answerJson);
                    }
                });
            }
        }).start();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
