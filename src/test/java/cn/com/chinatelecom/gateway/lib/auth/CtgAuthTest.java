package cn.com.chinatelecom.gateway.lib.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cn.com.chinatelecom.gateway.R;
import cn.com.chinatelecom.gateway.lib.request.ApiClient;
import cn.com.chinatelecom.gateway.lib.ui.CTGACCustomButton;
import cn.com.chinatelecom.gateway.lib.ui.WebviewActivity;

import com.dortefen.xxzl.ianus.Ianus;
import com.dortefen.xxzl.ianus.safety.SignatureConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** CtgAuth's carrier login against the gateway stand-in, with the app that the verification server's config names. */
@RunWith(RobolectricTestRunner.class)
public class CtgAuthTest {

    private final Object[] answer = new Object[4];
    private Application app;
    private TelephonyManager tm;
    private String appId;
    private String appSecret;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("+8613312345678");
        Ianus.getInstance().init(app, "store-ctg");
        await(() -> SignatureConfig.getInstance().getTyAppId() != null);
        appId = SignatureConfig.getInstance().getTyAppId();
        appSecret = SignatureConfig.getInstance().getTyAppKey();
        CtgAuth.getInstance().init(app, appId, appSecret);
    }

    @Test
    public void preLoginCodeNumberStatusAndButtonLoginAnswerFromTheGateway() throws Exception {
        CtgAuth.getInstance().getMobileVerifyCode(app, preCode());
        await(() -> answer[0] != null);
        assertEquals("success", answer[0]);
        assertEquals(32, ((String) answer[1]).length());
        assertTrue((Long) answer[2] > System.currentTimeMillis() + 590_000);

        answer[0] = null;
        CtgAuth.getInstance().getGetMobileStatus(app, status());
        await(() -> answer[0] != null);
        assertEquals("success", answer[0]);
        assertEquals("133****5678", answer[1]);

        answer[0] = null;
        CTGACCustomButton button = button();
        CtgAuth.getInstance().loginWithBtn(button.getContext(), button, login());
        button.findViewById(R.id.bt).performClick();
        await(() -> answer[0] != null && !"click".equals(answer[0]));
        assertEquals("success", answer[0]);
        assertEquals(32, ((String) answer[1]).length());
    }

    /** The gateway learns the line from the network, so an app that may not read the number gets it masked. */
    @Test
    public void numberStatusNeedsNoPhoneStatePermission() throws Exception {
        shadowOf(tm).setReadPhoneStatePermission(false);
        CtgAuth.getInstance().getGetMobileStatus(app, status());
        await(() -> answer[0] != null);
        assertEquals("133****5678", answer[1]);
    }

    @Test
    public void webLoginScreenLoadsTheSignedLoginPageAndBackCancels() throws Exception {
        String url = ApiClient.buildAutoLoginUrl(appId, appSecret, new HashMap<>());
        Intent intent = new Intent(app, WebviewActivity.class).putExtra("requestWebviewUrl", url).putExtra("appSecret", appSecret);
        WebviewActivity screen = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        WebView web = find(screen.getWindow().getDecorView(), WebView.class);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(url).openConnection()).getResponseCode());

        CTGACCustomButton button = button();
        CtgAuth.getInstance().loginWithBtn(button.getContext(), button, login());
        screen.onBackPressed();
        assertEquals("fail", answer[0]);
        assertEquals(-7002, answer[1]);

        // only the gateway's own pages are loaded
        intent.putExtra("requestWebviewUrl", "https://example.com/login");
        WebviewActivity other = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        assertEquals(null, shadowOf(find(other.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
    }

    /** The gateway's rules: a line without a number, a wrong secret, a hidden button, a spent access code. */
    @Test
    public void refusalsReachTheListenersWithTheirCodes() throws Exception {
        shadowOf(tm).setLine1Number(null);
        CtgAuth.getInstance().getMobileVerifyCode(app, preCode());
        await(() -> answer[0] != null);
        assertEquals("fail", answer[0]);
        assertEquals(-8001, answer[1]);
        shadowOf(tm).setLine1Number("13312345678");

        answer[0] = null;
        CtgAuth.getInstance().init(app, appId, "not-the-secret");
        CtgAuth.getInstance().getGetMobileStatus(app, status());
        await(() -> answer[0] != null);
        assertEquals(-10001, answer[1]);
        CtgAuth.getInstance().init(app, appId, appSecret);

        answer[0] = null;
        CTGACCustomButton button = button();
        button.findViewById(R.id.bt).setVisibility(View.GONE);
        CtgAuth.getInstance().loginWithBtn(button.getContext(), button, login());
        button.findViewById(R.id.bt).performClick();
        await(() -> answer[0] != null && !"click".equals(answer[0]));
        assertEquals(-8103, answer[1]);

        // network auth takes an access code once
        answer[0] = null;
        CtgAuth.getInstance().getMobileVerifyCode(app, preCode());
        await(() -> answer[0] != null);
        String code = (String) answer[1];
        assertFalse(ApiClient.requestNetworkAuth(app, appId, appSecret, code, false, null).accessToken.isEmpty());
        assertEquals(-10002, ApiClient.requestNetworkAuth(app, appId, appSecret, code, false, null).result);
    }

    private CTGACCustomButton button() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CTGACCustomButton button = new CTGACCustomButton(activity);
        activity.setContentView(button, new LinearLayout.LayoutParams(600, 200));
        return button;
    }

    private PreCodeListener preCode() {
        return new PreCodeListener() {
            @Override public void onFail(int code, String msg) { set("fail", code, msg, null); }
            @Override public void onSuccess(int code, String accessCode, String msg, String operatorType, long expireTime) {
                set("success", accessCode, expireTime, operatorType);
            }
        };
    }

    private StatusListener status() {
        return new StatusListener() {
            @Override public void onFail(int code, String msg) { set("fail", code, msg, null); }
            @Override public void onSuccess(int code, String msg, String desenPhone, String operatorType) { set("success", desenPhone, msg, operatorType); }
        };
    }

    private LoginListener login() {
        return new LoginListener() {
            @Override public void onClick() { set("click", null, null, null); }
            @Override public void onFail(int code, String msg) { set("fail", code, msg, null); }
            @Override public void onSuccess(int code, String accessToken, String msg) { set("success", accessToken, msg, null); }
        };
    }

    private synchronized void set(Object kind, Object a, Object b, Object c) {
        answer[1] = a;
        answer[2] = b;
        answer[3] = c;
        answer[0] = kind;
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
