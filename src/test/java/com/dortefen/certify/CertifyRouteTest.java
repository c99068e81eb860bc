package com.dortefen.certify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.dortefen.certify.fragment.RealNameFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** C1: the start of a certification, routing by type, and the result back to the caller. */
@RunWith(RobolectricTestRunner.class)
public class CertifyRouteTest {

    @Test
    public void startsTransActivityAndRoutesTheJsTypeToItsPage() {
        Activity caller = Robolectric.setupActivity(Activity.class);
        CertifyApp.getInstance().config("YOUR_APP_ID", "chat1", "chat1");
        CertifyApp.startCertify(caller, "-4", "https://m.example/cert?appid=a1", null);

        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(23000, started.requestCode);
        assertEquals("com.dortefen.certify.TransActivity", started.intent.getComponent().getClassName());
        assertEquals("-4", started.intent.getStringExtra("certify"));
        assertEquals("https://m.example/cert?appid=a1", started.intent.getStringExtra("url"));

        // TransActivity opens the item's page with the index answer as "q" and the url's parameters as "bundle"
        CertifyItem item = CertifyItem.value("-4");
        Bundle bundle = new Bundle();
        bundle.putString("appid", "a1");
        CertifyActivity page = Pages.open(item.getFragment(), "{\"status\":0}", bundle).get();
        assertTrue(Pages.top(page) instanceof RealNameFragment);
        assertEquals("a1", Pages.top(page).getArguments().getString("appid"));
        // nothing decided yet: the caller gets CANCEL
        assertEquals(ErrorCode.CANCEL.getCode(), shadowOf(page).getResultCode());
    }

    @Test
    public void typesWithoutAPageGoToTheWebWorkspaceAndUnknownPagesFinish() {
        assertNull(CertifyItem.value("-1").getFragment());
        assertNull(CertifyItem.value("-2").getFragment());
        assertNull(CertifyItem.value("no-such-type"));
        assertEquals("FaceAuthFragment", CertifyItem.CHALEENGE.getFragment());

        CertifyActivity unknown = Pages.open("NoSuchFragment", null, null).get();
        assertTrue(unknown.isFinishing());
        assertEquals(ErrorCode.CANCEL.getCode(), shadowOf(unknown).getResultCode());
    }
}
