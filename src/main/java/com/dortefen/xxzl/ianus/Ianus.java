package com.dortefen.xxzl.ianus;

import android.content.Context;
import android.text.TextUtils;

import com.dortefen.xxzl.ianus.safety.GatewaySessionApi;
import com.dortefen.xxzl.ianus.safety.RequestDispatcher;
import com.dortefen.xxzl.ianus.safety.SessionStore;
import com.dortefen.xxzl.ianus.safety.SignatureConfig;
import com.dortefen.xxzl.ianus.safety.TextConfig;
import com.dortefen.xxzl.ianus.safety.VerifyManager;
import com.dortefen.xxzl.ianus.safety.ViewConfig;

import java.security.MessageDigest;

/**
 * The SDK's entry. init keeps the store id and fetches the store's config (the carrier SDK
 * credentials); start opens a gateway session for the level and hands it to VerifyManager.start.
 */
public class Ianus {
    private static final Ianus INSTANCE = new Ianus();

    private String storeId;

    public static Ianus getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String storeId) {
        this.storeId = storeId;
        SignatureConfig.getInstance().requestConfig(context.getApplicationContext(), storeId);
    }

    public String getStoreId() {
        return storeId;
    }

    /**
     * The keys of the payloads: MD5 hex of "storeId:value" (a null value counts as ""), which the
     * server computes the same way.
     */
    public String encode(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            byte[] digest = MessageDigest.getInstance("MD5").digest((storeId + ":" + (value == null ? "" : value)).getBytes("UTF-8"));
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Asks the server for a session at this level (410 SMS code, 440 carrier one-tap, 450 phone
     * check); the session's SMS fallback and carrier channel go to SessionStore before start.
     */
    public void start(final Context context, final int level, final int cardType, final ViewConfig viewConfig,
                      final TextConfig textConfig, final IanusListener listener) {
        final String appId = context.getPackageName();
        RequestDispatcher.getInstance(context).checkPhoneNumber(storeId, appId, String.valueOf(level),
                new GatewaySessionApi.GatewaySessionCallback() {
                    @Override
                    public void onResult(int status, String message, String sessionId, boolean smsValid, String body) {
                        if (status != 1 || TextUtils.isEmpty(sessionId)) {
                            listener.onFailed(FinishCode.CODE_FAILED, message);
                            return;
                        }
                        SessionStore store = SessionStore.getInstance(context);
                        store.saveSessionId(sessionId);
                        store.saveSmsValid(smsValid);
                        store.saveCheckMode("ty".equals(body) ? "1" : "yd".equals(body) ? "2" : "");
                        VerifyManager.getInstance().setSessionId(sessionId);
                        VerifyManager.getInstance().setToken(appId);
                        VerifyManager.getInstance().start(context, level, cardType, viewConfig, textConfig, listener);
                    }
                });
    }
}
