package com.rentafen.utils;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the app server for a WOS upload token and file id. The server answers
 * {"status":200,"result":{"token":...,"fileId":...}}.
 */
public class GetTokenHelper {

    private static final String TAG = "GetTokenHelper";

    private static final OkHttpClient okHttpClient = new OkHttpClient();

    public interface OnGetTokenCallback {
        /**
         * Called on OkHttp's thread, with null when the request or its answer failed.
         */
        void onGetToken(TokenInfo tokenInfo);
    }

    /**
     * GETs url with the user's login cookie.
     */
    public static void getTokenApi(String url, String cookie, final OnGetTokenCallback callback) {
        Request.Builder builder = new Request.Builder().url(url);
        if (!TextUtils.isEmpty(cookie)) {
            builder.header("Cookie", cookie);
        }
        okHttpClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "getTokenApi failed", e);
                callback.onGetToken(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                Log.d(TAG, "onResponse: " + res);
                TokenInfo tokenInfo = null;
                try {
                    JSONObject data = new JSONObject(res);
                    if (data.getInt("status") == 200) {
                        tokenInfo = new TokenInfo(data.getJSONObject("result"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "getTokenApi: bad answer", e);
                }
                callback.onGetToken(tokenInfo);
            }
        });
    }

    public static class TokenInfo {
        private String token;
        private String fileId;

        TokenInfo(JSONObject result) {
            token = result.optString("token");
            fileId = result.optString("fileId");
        }

        public boolean checkData() {
            return !TextUtils.isEmpty(token) && !TextUtils.isEmpty(fileId);
        }

        public String getToken() {
            return token;
        }

        public String getFileId() {
            return fileId;
        }
    }
}
