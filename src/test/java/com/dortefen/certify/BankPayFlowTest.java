package com.dortefen.certify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.dortefen.certify.fragment.BankAuthFragment;
import com.dortefen.certify.fragment.ErrorResultFragment;
import com.dortefen.certify.fragment.PayAuthFragment;
import com.dortefen.certify.fragment.ZhimaResultFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CertifyFlowServer;
import standin.StandInServer;

/** Bank card with an SMS code and pay, each started as JS starts it. */
@RunWith(RobolectricTestRunner.class)
public class BankPayFlowTest {

    private static final String CARD = "6222020200112233446";  // passes the card-number check

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        Flows.login();
    }

    /** Fills the bank form, asks for the code and answers the page on which the countdown runs. */
    private static CertifyActivity askCode(String phone) throws Exception {
        CertifyActivity page = Flows.start(CertifyItem.BANK.getId(), null);
        assertTrue(Pages.top(page) instanceof BankAuthFragment);
        Flows.type(page, R.id.cer_edt_name, "李四");
        Flows.type(page, R.id.cer_edt_id, Flows.newId());
        Flows.type(page, R.id.cer_edt_account, CARD);
        Flows.type(page, R.id.cer_edt_phone, phone);
        Flows.click(page, R.id.txt_code);
        TextView codeButton = page.findViewById(R.id.txt_code);
        Pages.await(() -> "120s".equals(String.valueOf(codeButton.getHint())));
        return page;
    }

    @Test
    public void bankCardAsksTheSmsCodeCountsDownAndPassesWithTheCode() throws Exception {
        String phone = "13800138001";
        CertifyActivity page = askCode(phone);
        TextView codeButton = page.findViewById(R.id.txt_code);
        assertFalse(codeButton.isEnabled());
        Flows.advance(1000);
        assertEquals("119s", codeButton.getHint().toString());

        Flows.type(page, R.id.cer_edt_code, CertifyFlowServer.sms(phone));
        assertTrue(page.findViewById(R.id.authorize_button).isEnabled());
        Flows.click(page, R.id.authorize_button);
        Pages.await(() -> Pages.top(page) instanceof ZhimaResultFragment);
        assertEquals(ErrorCode.SUCCESS.getCode(), shadowOf(page).getResultCode());
        assertTrue(codeButton.isEnabled());
    }

    @Test
    public void aWrongSmsCodeShowsTheServersMessage() throws Exception {
        String phone = "13800138002";
        CertifyActivity page = askCode(phone);
        String code = CertifyFlowServer.sms(phone);
        Flows.type(page, R.id.cer_edt_code, code.equals("000000") ? "111111" : "000000");
        Flows.click(page, R.id.authorize_button);
        Pages.await(() -> Pages.top(page) instanceof ErrorResultFragment);
        assertEquals("验证码错误", ((TextView) page.findViewById(R.id.result_reson)).getText().toString());
        assertEquals(600004, shadowOf(page).getResultCode());
    }

    @Test
    public void payMakesTheOrderAndTheUnpaidAnswerShowsTheFailure() throws Exception {
        CertifyActivity page = Flows.start(CertifyItem.WX_PAY.getId(), null);
        assertTrue(Pages.top(page) instanceof PayAuthFragment);
        assertEquals("支付0.01元完成微信认证，费用立即返还", ((TextView) page.findViewById(R.id.txt_pay_info)).getText().toString());
        Flows.type(page, R.id.name_edit, "王五");
        Flows.type(page, R.id.credit_edit, Flows.newId());
        Flows.click(page, R.id.authorize_button);

        Pages.await(() -> Pages.top(page) instanceof ErrorResultFragment);
        assertEquals(ErrorCode.pay_error.getCode(), shadowOf(page).getResultCode());
        String reason = ((TextView) page.findViewById(R.id.result_reson)).getText().toString();
        assertTrue(reason, reason.matches("订单[0-9a-f]{16}未支付"));
    }
}
