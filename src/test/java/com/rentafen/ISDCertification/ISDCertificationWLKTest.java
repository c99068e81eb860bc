package com.rentafen.ISDCertification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.dortefen.certify.CertifyActivity;
import com.dortefen.certify.ErrorCode;
import com.dortefen.certify.Flows;
import com.dortefen.certify.R;
import com.dortefen.certify.TransActivity;
import com.dortefen.certify.fragment.RealNameFragment;
import com.dortefen.certify.fragment.WebFragment;
import com.dortefen.certify.widget.CWebView;
import com.dortefen.xxzl.common.Kolkie;
import com.dortefen.xxzl.common.KolkieActivity;
import com.facebook.react.bridge.ReactApplicationContext;
import com.reactnativenavigation.controllers.NavigationActivity;
import com.rentafen.weiliaoke.MainApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.JsBridge;
import standin.StandInServer;

/** The module ISDCertificationWLK from JS, through the bridge, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class ISDCertificationWLKTest {

    /** The caller of startActivityForResult: keeps what comes back. */
    public static class Caller extends Activity {
        int requestCode = -1, resultCode = -1;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
        }
    }

    private ReactApplicationContext react;
    private JsBridge js;
    private Caller caller;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        react = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        js = new JsBridge(react, Collections.singletonList(new ISDCertificationWLKPackage()));
        caller = Robolectric.setupActivity(Caller.class);
        react.onHostResume(caller);
    }

    @Test
    public void startOpensTheItemsPageFromTheServerAndTheResultReachesTheCaller() throws Exception {
        IntentForResult trans = start("https://m.example/cert?appid=a1", "chat-c1");
        assertEquals(23000, trans.requestCode);
        assertEquals(TransActivity.class.getName(), trans.intent.getComponent().getClassName());

        // "-4" asks the server for the item's state, then opens CertifyActivity on RealNameFragment
        TransActivity router = Robolectric.buildActivity(TransActivity.class, trans.intent).setup().get();
        IntentForResult page = awaitStarted(router);
        assertEquals(23000, page.requestCode);
        assertEquals(CertifyActivity.class.getName(), page.intent.getComponent().getClassName());
        assertEquals("RealNameFragment", page.intent.getData().getFragment());
        assertEquals(0, new org.json.JSONObject(page.intent.getStringExtra("q")).getInt("status"));
        CertifyActivity certify = Robolectric.buildActivity(CertifyActivity.class, page.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RealNameFragment form = (RealNameFragment) certify.getSupportFragmentManager().findFragmentById(R.id.activity_certify);
        assertEquals("a1", form.getArguments().getString("appid"));

        // the page's result goes through TransActivity back to the caller
        assertEquals(ErrorCode.CANCEL.getCode(), shadowOf(router).getResultCode());
        shadowOf(router).receiveResult(page.intent, ErrorCode.SUCCESS.getCode(), null);
        assertTrue(router.isFinishing());
        shadowOf(caller).receiveResult(trans.intent, shadowOf(router).getResultCode(), shadowOf(router).getResultIntent());
        assertEquals(23000, caller.requestCode);
        assertEquals(ErrorCode.SUCCESS.getCode(), caller.resultCode);
    }

    @Test
    public void aRealNameSuccessReachesJsAsISDCertificationEnd0() throws Exception {
        // the JS host that MainApplication's activity callbacks serve
        NavigationActivity host = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        JsBridge app = ((MainApplication) RuntimeEnvironment.getApplication()).getReactGateway().getBridge();
        app.call("ISDCertificationWLK", "startISDCertification", "[\"https://m.example/cert\", \"" + UUID.randomUUID() + "\"]");
        IntentForResult trans = shadowOf(host).getNextStartedActivityForResult();
        TransActivity router = Robolectric.buildActivity(TransActivity.class, trans.intent).setup().get();
        IntentForResult page = awaitStarted(router);
        CertifyActivity certify = Robolectric.buildActivity(CertifyActivity.class, page.intent).setup().get();
        ((EditText) certify.findViewById(R.id.name_edit)).setText("张三");
        ((EditText) certify.findViewById(R.id.credit_edit)).setText(Flows.newId());
        certify.findViewById(R.id.authorize_button).performClick();
        await(() -> certify.getSupportFragmentManager().findFragmentById(R.id.activity_certify) instanceof WebFragment);
        // what the result page's script calls
        ((CWebView) certify.getSupportFragmentManager().findFragmentById(R.id.activity_certify).getView()).finish(0, "ok");
        await(() -> shadowOf(certify).getResultCode() == ErrorCode.SUCCESS.getCode());

        // each result goes back as Android hands it on
        shadowOf(router).receiveResult(page.intent, shadowOf(certify).getResultCode(), shadowOf(certify).getResultIntent());
        shadowOf(host).receiveResult(trans.intent, shadowOf(router).getResultCode(), shadowOf(router).getResultIntent());
        List<JsBridge.Event> ends = app.events("ISDCertificationEnd");
        assertEquals(1, ends.size());
        assertEquals(0, ends.get(0).data());
    }

    @Test
    public void webTypesGoToTheWebContainerAndARefusalFinishesWithItsCode() throws Exception {
        IntentForResult list = route("-1", null);
        assertEquals(KolkieActivity.class.getName(), list.intent.getComponent().getClassName());
        assertEquals(23000, list.requestCode);
        assertEquals("certify", list.intent.getStringExtra(Kolkie.EXTRA_WORKSPACE));
        assertEquals("authType=-1", list.intent.getStringExtra(Kolkie.EXTRA_ARGS));
        // a type without an item also goes there, with the caller's url as ref
        IntentForResult unknown = route("99", "https%3A%2F%2Fm.example%2Fx");
        assertEquals(KolkieActivity.class.getName(), unknown.intent.getComponent().getClassName());
        assertEquals("authType=99&ref=https%3A%2F%2Fm.example%2Fx", unknown.intent.getStringExtra(Kolkie.EXTRA_ARGS));
        // a url with its own query stays one ref value
        IntentForResult query = route("99", "https://m.example/x?a=1&b=2");
        assertEquals("authType=99&ref=https%3A%2F%2Fm.example%2Fx%3Fa%3D1%26b%3D2", query.intent.getStringExtra(Kolkie.EXTRA_ARGS));

        // without a user the server refuses; TransActivity finishes with the server's code
        IntentForResult trans = start(null, null);
        TransActivity router = Robolectric.buildActivity(TransActivity.class, trans.intent).setup().get();
        await(router::isFinishing);
        assertEquals(401, shadowOf(router).getResultCode());
    }

    @Test
    public void deviceIdReportsTheDeviceToTheServer() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("deviceid", Context.MODE_PRIVATE);
        js.call("ISDCertificationWLK", "ISDCertificationDeviceId", "[\"chat-c2\"]");
        await(() -> prefs.getString("deviceId", null) != null);
        assertNotNull(prefs.getString("uuid", null));
    }

    private IntentForResult start(String url, String chatId) throws Exception {
        js.call("ISDCertificationWLK", "startISDCertification",
                new org.json.JSONArray().put(url == null ? org.json.JSONObject.NULL : url)
                        .put(chatId == null ? org.json.JSONObject.NULL : chatId).toString());
        return shadowOf(caller).getNextStartedActivityForResult();
    }

    private static IntentForResult route(String type, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransActivity.class)
                .putExtra("certify", type).putExtra("url", url);
        TransActivity router = Robolectric.buildActivity(TransActivity.class, intent).setup().get();
        return shadowOf(router).getNextStartedActivityForResult();
    }

    private static IntentForResult awaitStarted(Activity activity) throws InterruptedException {
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
