package com.dortefen.certify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dortefen.certify.fragment.BankCardFragment;
import com.dortefen.certify.fragment.PubAccountBankListFragment;
import com.dortefen.certify.fragment.PubAccountInputFragment;
import com.dortefen.certify.fragment.PubAccountPayingFragment;
import com.dortefen.certify.fragment.ResultFragment;
import com.dortefen.certify.fragment.ZhimaResultFragment;
import com.dortefen.certify.http.JsonWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.CertifyFlowServer;
import standin.StandInServer;

/** The corporate account, from the router through the pickers, the remittance and its code. */
@RunWith(RobolectricTestRunner.class)
public class CorporateFlowTest {

    private String user;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        user = Flows.login();
    }

    /** Routes to the form, picks the bank and the city, fills it and submits: the remittance is on its way. */
    private static void submitAccount() throws Exception {
        CertifyActivity page = Flows.start(CertifyItem.PUBACCOUNT.getId(), null);
        assertTrue(Pages.top(page) instanceof BankCardFragment);

        Flows.click(page, R.id.cer_edt_bank_name);
        assertTrue(Pages.top(page) instanceof PubAccountBankListFragment);
        ListView list = page.findViewById(R.id.certify_list);
        Pages.await(() -> list.getAdapter().getCount() > 0);
        ListAdapter banks = list.getAdapter();
        int row = 0;
        while (!(banks.getItem(row) instanceof JsonWrapper && ((JsonWrapper) banks.getItem(row)).optString("name").equals("招商银行"))) row++;
        list.performItemClick(null, row, row);
        Pages.await(() -> Pages.top(page) instanceof BankCardFragment);
        assertEquals("招商银行", ((TextView) page.findViewById(R.id.cer_edt_bank_name)).getText().toString());

        Flows.click(page, R.id.cer_edt_bank_city);
        Flows.press(ShadowDialog.getLatestDialog(), Flows.OK);
        assertEquals("北京", ((TextView) page.findViewById(R.id.cer_edt_bank_city)).getText().toString());

        Flows.type(page, R.id.cer_edt_name, "某某科技有限公司");
        Flows.type(page, R.id.cer_edt_id, "91110105MA0012345X");
        Flows.type(page, R.id.cer_edt_account, "110123456789");
        Flows.type(page, R.id.cer_edt_bank_part, "北京分行");
        Flows.click(page, R.id.authorize_button);
        Pages.await(() -> Pages.top(page) instanceof PubAccountPayingFragment);
    }

    private static CertifyActivity backfill(String code) throws Exception {
        CertifyActivity page = Flows.start(CertifyItem.PUBACCOUNT.getId(), null);
        assertTrue(Pages.top(page) instanceof PubAccountInputFragment);
        int[] boxes = {R.id.cer_edt1, R.id.cer_edt2, R.id.cer_edt3, R.id.cer_edt4};
        for (int i = 0; i < 4; i++) Flows.type(page, boxes[i], code.substring(i, i + 1));
        Flows.click(page, R.id.authorize_button);
        return page;
    }

    @Test
    public void formWithPickedBankAndCityThenTheRemittanceCodeCertifies() throws Exception {
        submitAccount();
        CertifyActivity page = backfill(CertifyFlowServer.remittance(user));
        Pages.await(() -> Pages.top(page) instanceof ZhimaResultFragment);
        assertEquals(ErrorCode.SUCCESS.getCode(), shadowOf(page).getResultCode());
        // the router now sends the certified account to the success page
        CertifyActivity again = Flows.start(CertifyItem.PUBACCOUNT.getId(), null);
        assertTrue(Pages.top(again) instanceof ZhimaResultFragment);
    }

    @Test
    public void wrongCodesFailAndAfterThreeTheRouterShowsTheFailureWithRetry() throws Exception {
        submitAccount();
        String wrong = CertifyFlowServer.remittance(user).equals("0000") ? "1111" : "0000";
        for (int i = 0; i < 3; i++) {
            CertifyActivity page = backfill(wrong);
            Pages.await(() -> Pages.top(page) instanceof ResultFragment);
            assertEquals(700010, shadowOf(page).getResultCode());
        }
        CertifyActivity page = Flows.start(CertifyItem.PUBACCOUNT.getId(), null);
        assertTrue(Pages.top(page) instanceof ResultFragment);
        assertEquals(700002, shadowOf(page).getResultCode());
        assertEquals(1, Pages.top(page).getArguments().getInt("code"));
    }
}
