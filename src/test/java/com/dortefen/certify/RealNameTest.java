package com.dortefen.certify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.dortefen.certify.fragment.RealNameFragment;
import com.dortefen.certify.fragment.WebFragment;
import com.dortefen.certify.fragment.ZhimaResultFragment;
import com.dortefen.certify.widget.CWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import standin.StandInServer;

/** Real-name certification against the stand-in certification server. */
@RunWith(RobolectricTestRunner.class)
public class RealNameTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        login(UUID.randomUUID().toString());
    }

    private static void login(String user) {
        CertifyApp.getInstance().config("YOUR_APP_ID", user, user);
    }

    /** A fresh valid ID number. */
    private static String newId() {
        return Flows.newId();
    }

    private static CertifyActivity fill(String name, String id) {
        CertifyActivity page = Pages.open("RealNameFragment", null, null).get();
        ((EditText) page.findViewById(R.id.name_edit)).setText(name);
        ((EditText) page.findViewById(R.id.credit_edit)).setText(id);
        return page;
    }

    @Test
    public void submitsNameAndIdAndShowsTheResultPageTheServerNames() throws Exception {
        CertifyActivity page = fill("张三", newId());
        TextView submit = page.findViewById(R.id.authorize_button);
        assertTrue(submit.isEnabled());
        submit.performClick();

        Pages.await(() -> Pages.top(page) instanceof WebFragment);
        String url = Pages.top(page).getArguments().getString("q");
        assertTrue(url, url.startsWith("https://authcenter.example/authcenter/realname/result?ticket="));
        CWebView web = (CWebView) Pages.top(page).getView();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        String html;
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(html, html.contains("certify.finish(0,"));

        web.finish(0, "ok");  // what the page's script calls
        Pages.await(() -> Pages.top(page) instanceof ZhimaResultFragment);
        assertEquals(ErrorCode.SUCCESS.getCode(), shadowOf(page).getResultCode());
    }

    @Test
    public void identityFromQIsPrefilledAndLocked() throws Exception {
        String id = newId();
        CertifyActivity page = Pages.open("RealNameFragment",
                new JSONObject().put("name", "李四").put("identityCard", id).toString(), null).get();
        EditText idEdit = page.findViewById(R.id.credit_edit), nameEdit = page.findViewById(R.id.name_edit);
        assertEquals(id, idEdit.getText().toString());
        assertEquals("李四", nameEdit.getText().toString());
        assertFalse(idEdit.isEnabled() || nameEdit.isEnabled());
        assertTrue(page.findViewById(R.id.authorize_button).isEnabled());
    }

    @Test
    public void idNumbersFailingTheCheckDoNotSubmit() {
        String good = newId();
        char wrongCheck = good.charAt(17) == '0' ? '1' : '0';
        for (String bad : new String[]{good.substring(0, 17) + wrongCheck, good.substring(0, 17),
                Pages.idNumber("11010519901301001"), Pages.idNumber("11010519900100001")}) {
            CertifyActivity page = fill("张三", bad);
            assertFalse(bad, page.findViewById(R.id.authorize_button).isEnabled());
            assertEquals(0xffff0000, ((EditText) page.findViewById(R.id.credit_edit)).getCurrentTextColor());
        }
        // a one-character name does not pass either
        assertFalse(fill("张", good).findViewById(R.id.authorize_button).isEnabled());
        // the field takes only digits and X, at most 18
        CertifyActivity page = fill("张三", "");
        EditText idEdit = page.findViewById(R.id.credit_edit);
        idEdit.setText(good.substring(0, 10) + "-a " + good.substring(10) + "12x");
        assertEquals(good, idEdit.getText().toString());
    }

    @Test
    public void anIdHeldByAnotherUserOffersTheAppealAndAnUnknownUserIsRefused() throws Exception {
        String id = newId();
        CertifyActivity first = fill("王五", id);
        first.findViewById(R.id.authorize_button).performClick();
        Pages.await(() -> Pages.top(first) instanceof WebFragment);

        login(UUID.randomUUID().toString());
        CertifyActivity second = fill("王五", id);
        second.findViewById(R.id.authorize_button).performClick();
        Pages.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog choice = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) choice.findViewById(android.R.id.message)).getText().toString().contains("其他账号"));
        assertTrue(Pages.top(second) instanceof RealNameFragment);
        choice.dismiss();

        login(null);
        CertifyActivity anonymous = fill("赵六", newId());
        anonymous.findViewById(R.id.authorize_button).performClick();
        Pages.await(() -> shadowOf(anonymous).getResultCode() == 401);
        assertTrue(Pages.top(anonymous) instanceof RealNameFragment);
    }
}
