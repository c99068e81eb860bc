package com.dortefen.xxzl.ianus.safety;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The verification's session and the server config, kept in Prefs ("SafetyPhone"). The carrier
 * credentials live in SignatureConfig, which parses them from the config.
 */
public class SessionStore {
    private final Context context;

    private SessionStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SessionStore getInstance(Context context) {
        return new SessionStore(context);
    }

    private Prefs prefs() {
        return Prefs.getInstance(context);
    }

    public boolean isSimAvailable() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * "1" checks through CtgAuth, "2" through AuthnHelper, anything else routes by carrier.
     */
    public String getCheckMode() {
        return (String) prefs().get("checkMode", "");
    }

    public void saveCheckMode(String mode) {
        prefs().put("checkMode", mode);
    }

    public String getYdAppId() {
        return SignatureConfig.getInstance().getYdAppId();
    }

    public String getYdAppKey() {
        return SignatureConfig.getInstance().getYdAppKey();
    }

    /**
     * Whether a failed carrier check may fall back to an SMS code.
     */
    public boolean isSmsCheckEnabled() {
        return (Boolean) prefs().get("smsValid", false);
    }

    public boolean canFallbackToSms() {
        return isSmsCheckEnabled();
    }

    public void saveSmsValid(boolean smsValid) {
        prefs().put("smsValid", smsValid);
    }

    public String getKey() {
        return (String) prefs().get("verifyToken", "");
    }

    public String getSessionInfo() {
        return getKey();
    }

    public void saveVerifyToken(String token) {
        prefs().put("verifyToken", token);
    }

    public void saveSessionId(String sessionId) {
        prefs().put("sessionId", sessionId);
    }

    public String getSessionId() {
        return (String) prefs().get("sessionId", "");
    }

    public String getAppId() {
        return (String) prefs().get("appId", "");
    }

    public void setAppId(String appId) {
        prefs().put("appId", appId);
    }

    public String getToken() {
        return (String) prefs().get("token", "");
    }

    public void saveToken(String token) {
        prefs().put("token", token == null ? "" : token);
    }

    public String getCookie() {
        return (String) prefs().get("cookie", "");
    }

    public void saveCookie(String cookie) {
        prefs().put("cookie", cookie);
    }

    public long getLastConfigTime() {
        return (Long) prefs().get("lastConfigTime", 0L);
    }

    public void saveLastConfigTime(long time) {
        prefs().put("lastConfigTime", time);
    }
}
