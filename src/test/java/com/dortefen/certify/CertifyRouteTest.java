package com.dortefen.certify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Certification start rules (the start through the bridge is ISDCertificationWLKTest): types without a page, unknown pages. */
@RunWith(RobolectricTestRunner.class)
public class CertifyRouteTest {

    @Test
    public void typesWithoutAPageGoToTheWebWorkspaceAndUnknownPagesFinish() {
        assertNull(CertifyItem.value("-2").getFragment());
        assertEquals("FaceAuthFragment", CertifyItem.CHALEENGE.getFragment());

        CertifyActivity unknown = Pages.open("NoSuchFragment", null, null).get();
        assertTrue(unknown.isFinishing());
        assertEquals(ErrorCode.CANCEL.getCode(), shadowOf(unknown).getResultCode());
    }
}
