package com.dortefen.xxzl.ianus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.cmic.sso.sdk.auth.AuthnHelper;
import com.dortefen.xxzl.ianus.safety.AuthCallback;
import com.dortefen.xxzl.ianus.safety.LoginManager;
import com.dortefen.xxzl.ianus.safety.SessionStore;
import com.dortefen.xxzl.ianus.safety.SignatureConfig;
import com.dortefen.xxzl.ianus.safety.VerifyManager;
import com.dortefen.xxzl.ianus.ui.IanusCheckActivity;
import com.dortefen.xxzl.ianus.ui.IanusTelecomActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Phone verification from Ianus.start (which hands a new session to VerifyManager.start) against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class IanusVerifyTest {

    private static final String LINE = "13312345678";
    private final String[] result = new String[3];
    private final IanusListener listener = new IanusListener() {
        @Override public void onFailed(int code, String msg) { result[0] = "failed"; result[1] = String.valueOf(code); result[2] = msg; }
        @Override public void onSuccess(String sessionId, String token) { result[0] = "success"; result[1] = sessionId; result[2] = token; }
    };
    private Activity host;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number(LINE);
        shadowOf(tm).setSimOperator("46003");
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        Ianus.getInstance().init(app, "store-ianus");
        await(() -> SignatureConfig.getInstance().getTyAppId() != null);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void smsCodeTypedBackEndsInSuccessAndAWrongOneInFailure() throws Exception {
        IanusCheckActivity screen = open(410, 201);
        type(screen, R.id.phone_et, LINE);
        screen.findViewById(R.id.get_vCode_tv).performClick();
        TextView resend = screen.findViewById(R.id.get_vCode_tv);
        await(() -> !SessionStore.getInstance(screen).getAppId().isEmpty());
        assertEquals("4S重新获取", resend.getText().toString());
        assertFalse(resend.isClickable());

        type(screen, R.id.vercode_et, wrong(sms(LINE)));
        screen.findViewById(R.id.safety_phone_next).performClick();
        await(() -> result[0] != null);
        assertEquals("failed", result[0]);
        assertEquals("验证码错误", result[2]);

        result[0] = null;
        type(screen, R.id.vercode_et, sms(LINE));
        screen.findViewById(R.id.safety_phone_next).performClick();
        await(() -> "校验完成".contentEquals(((TextView) screen.findViewById(R.id.check_progress_tv)).getText()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("success", result[0]);
        assertEquals(VerifyManager.getInstance().getSessionId(), result[1]);
        assertEquals(32, result[2].length());
        assertTrue(screen.isFinishing());
        // the resend countdown runs out four seconds after the code was asked for
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("重新获取", resend.getText().toString());
        assertTrue(resend.isClickable());
    }

    @Test
    public void typedNumberIsCheckedAgainstTheCarrierToken() throws Exception {
        IanusCheckActivity screen = open(450, 201);
        assertEquals(View.GONE, screen.findViewById(R.id.vercode_et).getVisibility());
        type(screen, R.id.phone_et, LINE);
        screen.findViewById(R.id.safety_phone_next).performClick();
        await(() -> "检测成功".contentEquals(((TextView) screen.findViewById(R.id.check_progress_tv)).getText()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("success", result[0]);
        assertEquals(32, result[2].length());
    }

    @Test
    public void dialogHandsTheTypedNumberAndCodeOn() throws Exception {
        Ianus.getInstance().start(host, 410, 202, null, null, listener);
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        type(dialog.findViewById(R.id.safety_phone_dialog_phone_et), LINE);
        dialog.findViewById(R.id.safety_phone_dialog_get_vCode_tv).performClick();
        await(() -> !SessionStore.getInstance(host).getKey().isEmpty());
        type(dialog.findViewById(R.id.safety_phone_dialog_vercode_et), sms(LINE));
        dialog.findViewById(R.id.safety_phone_dialog_true_tv).performClick();
        await(() -> "检测成功".contentEquals(((TextView) dialog.findViewById(R.id.check_progress_tv)).getText()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("success", result[0]);
        assertFalse(dialog.isShowing());
    }

    /** The dialog, too, falls back to SMS for another number than the line's without reporting a failure yet. */
    @Test
    public void dialogFallsBackToSmsWithoutAFailure() throws Exception {
        Ianus.getInstance().start(host, 450, 202, null, null, listener);
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog.findViewById(R.id.safety_phone_dialog_phone_et), "13900000000");
        dialog.findViewById(R.id.safety_phone_dialog_true_tv).performClick();
        await(() -> "检测失败".contentEquals(((TextView) dialog.findViewById(R.id.check_progress_tv)).getText()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(result[0]);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.safety_phone_dialog_vercode_et).getVisibility());
    }

    /** The back key cancels the dialog with 1001, and the code asked for before it lands harmlessly. */
    @Test
    public void dialogBackKeyCancelsWhileACodeIsPending() throws Exception {
        Ianus.getInstance().start(host, 410, 202, null, null, listener);
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog.findViewById(R.id.safety_phone_dialog_phone_et), LINE);
        dialog.findViewById(R.id.safety_phone_dialog_get_vCode_tv).performClick();
        dialog.onBackPressed();
        await(() -> !SessionStore.getInstance(host).getAppId().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1001", result[1]);
        assertFalse(dialog.isShowing());
    }

    /** The button still logs in after a detour to an SMS code for another number and back. */
    @Test
    public void carrierOneTapOpensTheTelecomScreenWhoseButtonLogsIn() throws Exception {
        Ianus.getInstance().start(host, 440, 201, null, null, listener);
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals("133****5678", intent.getStringExtra("phone"));
        IanusTelecomActivity screen = Robolectric.buildActivity(IanusTelecomActivity.class, intent).setup().get();
        screen.findViewById(R.id.safety_phone_title_switch_button).performClick();
        IanusCheckActivity sms = Robolectric.buildActivity(IanusCheckActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        type(sms, R.id.phone_et, "13900000000");
        sms.findViewById(R.id.get_vCode_tv).performClick();
        await(() -> !SessionStore.getInstance(sms).getAppId().isEmpty());
        sms.onBackPressed();
        assertEquals("1001", result[1]);
        result[0] = null;
        screen.findViewById(cn.com.chinatelecom.gateway.R.id.bt).performClick();
        await(() -> result[0] != null);
        assertEquals("success", result[0]);
        assertTrue(screen.isFinishing());
    }

    /** A China Mobile line takes the SSO route; a store that turned SMS off has no SMS fallback. */
    @Test
    public void mobileLineLogsInThroughTheSsoAndAStoreWithoutSmsFailsAtOnce() throws Exception {
        TelephonyManager tm = (TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("13812345678");
        shadowOf(tm).setSimOperator("46000");
        Ianus.getInstance().start(host, 440, 201, null, null, listener);
        await(() -> result[0] != null);
        assertEquals("success", result[0]);
        assertTrue(result[2].startsWith("yd"));
        assertNull(shadowOf(host).peekNextStartedActivity());

        result[0] = null;
        new URL("https://verifycode.example/console/sms?storeId=store-nosms&valid=false").openStream().close();
        String tyAppId = SignatureConfig.getInstance().getTyAppId();
        Ianus.getInstance().init(host, "store-nosms");
        await(() -> !tyAppId.equals(SignatureConfig.getInstance().getTyAppId()));
        IanusCheckActivity screen = open(450, 201);
        type(screen, R.id.phone_et, "13900000000");
        screen.findViewById(R.id.safety_phone_next).performClick();
        await(() -> "检测失败".contentEquals(((TextView) screen.findViewById(R.id.check_progress_tv)).getText()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("手机号与本机号码不一致", result[2]);
        assertEquals(View.GONE, screen.findViewById(R.id.vercode_et).getVisibility());
    }

    /** Rules the flows rest on: a number that is not the line's, a code of another number, cancelling. */
    @Test
    public void mismatchesFallBackOrFailAndCancelReports1001() throws Exception {
        // another number than the line's fails the session check, and the screen falls back to SMS
        // without reporting a failure yet
        IanusCheckActivity screen = open(450, 201);
        type(screen, R.id.phone_et, "13900000000");
        screen.findViewById(R.id.safety_phone_next).performClick();
        await(() -> "检测失败".contentEquals(((TextView) screen.findViewById(R.id.check_progress_tv)).getText()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(result[0]);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.vercode_et).getVisibility());

        // a code sent to one number does not pass for another
        screen.findViewById(R.id.get_vCode_tv).performClick();
        await(() -> !SessionStore.getInstance(screen).getAppId().isEmpty());
        type(screen, R.id.phone_et, "13900000001");
        type(screen, R.id.vercode_et, sms("13900000000"));
        screen.findViewById(R.id.safety_phone_next).performClick();
        await(() -> result[0] != null);
        assertEquals("验证码错误", result[2]);

        // the title's back icon cancels
        screen.findViewById(R.id.sp_title_iv).performClick();
        assertEquals("1001", result[1]);

        // an unknown store gets no session
        result[0] = null;
        Ianus.getInstance().init(host, "");
        Ianus.getInstance().start(host, 410, 201, null, null, listener);
        await(() -> result[0] != null);
        assertEquals("store unknown", result[2]);
        assertNull(shadowOf(host).peekNextStartedActivity());
    }

    /** A carrier SDK's failure names the channel of the SDK that failed. */
    @Test
    public void aCarrierFailureNamesItsOwnChannel() throws Exception {
        String[] channel = new String[1];
        AuthCallback callback = new AuthCallback() {
            @Override public void onFailed(int code, String resultDesc, String successChannel) { channel[0] = successChannel; }
        };
        // the telecom gateway gets no code without a network
        shadowOf(host.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        LoginManager.getInstance(host).fetchVerifyCode(callback);
        await(() -> channel[0] != null);
        assertEquals("ty", channel[0]);

        channel[0] = null;
        // China Mobile's SSO gives no token to a line without a number (the SDK reads the line
        // through the context of the first app that asked for it, which later tests share)
        shadowOf((TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46000");
        Context sdk = ReflectionHelpers.getField(AuthnHelper.getInstance(host), "context");
        TelephonyManager sdkLine = (TelephonyManager) sdk.getSystemService(Context.TELEPHONY_SERVICE);
        String line = sdkLine.getLine1Number();
        shadowOf(sdkLine).setLine1Number("");
        LoginManager.getInstance(host).fetchVerifyCode(callback);
        shadowOf(sdkLine).setLine1Number(line);
        await(() -> channel[0] != null);
        assertEquals("yd", channel[0]);
    }

    private IanusCheckActivity open(int level, int cardType) throws Exception {
        Ianus.getInstance().start(host, level, cardType, null, null, listener);
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(IanusCheckActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(IanusCheckActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        type(activity.findViewById(id), text);
    }

    private static void type(View view, String text) {
        ((TextView) view).setText(text);
    }

    /** The last code the stand-in server sent to the number, as its phone would show it. */
    private static String sms(String mobile) throws Exception {
        String code = new String(new URL("https://verifycode.example/sms/outbox?mobile=" + mobile).openStream().readAllBytes());
        assertNotNull(code);
        assertEquals(6, code.length());
        return code;
    }

    private static String wrong(String code) {
        return code.equals("000000") ? "111111" : "000000";
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
