package com.dortefen.certify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The form fields' rules that the bank, corporate and legal-person flows rest on. */
@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {

    private static void tap(EditText field, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, field.getWidth() - 1, 1, 0);
        field.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void bankFormTakesOnlyACardAndAMobileThatPassAndAFieldsClearButtonEmptiesIt() {
        CertifyActivity page = Pages.open("BankAuthFragment", null, null).get();
        View submit = page.findViewById(R.id.authorize_button);
        Flows.type(page, R.id.cer_edt_name, "李四");
        Flows.type(page, R.id.cer_edt_id, Flows.newId());
        Flows.type(page, R.id.cer_edt_code, "123456");
        Flows.type(page, R.id.cer_edt_phone, "13800138000");
        for (String card : new String[]{"62220202001", "62220202001122334455"}) {
            Flows.type(page, R.id.cer_edt_account, card);
            assertFalse(card, submit.isEnabled());
        }
        Flows.type(page, R.id.cer_edt_account, "622202020011");
        assertTrue(submit.isEnabled());
        for (String phone : new String[]{"1380013800", "23800138000", "138001380001"}) {
            Flows.type(page, R.id.cer_edt_phone, phone);
            assertFalse(phone, submit.isEnabled());
        }

        EditText card = page.findViewById(R.id.cer_edt_account);
        assertNotNull(card.getCompoundDrawables()[2]);
        tap(card, MotionEvent.ACTION_DOWN);
        tap(card, MotionEvent.ACTION_UP);
        assertEquals("", card.getText().toString());
        assertNull(card.getCompoundDrawables()[2]);
    }

    @Test
    public void companyCodeKeepsLettersAndDigitsAndRemittanceBoxesKeepDigits() {
        CertifyActivity legal = Pages.open("LegalAuthFragment", null, null).get();
        View submit = legal.findViewById(R.id.authorize_button);
        Flows.type(legal, R.id.edt_company, "某某科技有限公司");
        Flows.type(legal, R.id.edt_legal, "吴九");
        Flows.type(legal, R.id.edt_legal_id, Flows.newId());
        Flows.type(legal, R.id.edt_company_code, "9111-0105 MA00123");
        assertEquals("91110105MA00123", ((EditText) legal.findViewById(R.id.edt_company_code)).getText().toString());
        assertTrue(submit.isEnabled());
        Flows.type(legal, R.id.edt_company_code, "91110105MA0012");
        assertFalse(submit.isEnabled());
        Flows.type(legal, R.id.edt_company_code, "91110105MA0012345X99");
        assertEquals("91110105MA0012345X", ((EditText) legal.findViewById(R.id.edt_company_code)).getText().toString());

        CertifyActivity input = Pages.open("PubAccountInputFragment", null, null).get();
        Flows.type(input, R.id.cer_edt1, "a");
        assertEquals("", ((EditText) input.findViewById(R.id.cer_edt1)).getText().toString());
        Flows.type(input, R.id.cer_edt1, "7");
        assertEquals("7", ((EditText) input.findViewById(R.id.cer_edt1)).getText().toString());
    }
}
