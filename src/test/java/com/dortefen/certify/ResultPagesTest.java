package com.dortefen.certify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dortefen.certify.fragment.CertifyFragment;
import com.dortefen.certify.fragment.ErrorResultFragment;
import com.dortefen.certify.fragment.RealNameFragment;
import com.dortefen.certify.fragment.ZhimaResultFragment;
import com.dortefen.certify.logic.CertifyPageHandler;
import com.dortefen.certify.logic.FinishPageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The success and failure pages with their page handlers, and the video appeal page. */
@RunWith(RobolectricTestRunner.class)
public class ResultPagesTest {

    private static CertifyActivity over(CertifyActivity page, CertifyFragment result) {
        ((CertifyFragment) Pages.top(page)).replaceFragment(result, "result");
        Pages.top(page);
        return page;
    }

    @Test
    public void successPageFinishesByButtonOrAfterItsCountdown() {
        CertifyActivity page = over(Pages.open("RealNameFragment", null, null).get(), ZhimaResultFragment.newInstance(
                "认证成功", "完成认证", "", R.drawable.certify_zhima_success, FinishPageHandler.class.getName(), "", "zhima"));
        TextView button = page.findViewById(R.id.result_button);
        assertEquals("5s后，完成认证", button.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("2s后，完成认证", button.getText().toString());
        assertFalse(page.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(page.isFinishing());

        CertifyActivity other = over(Pages.open("RealNameFragment", null, null).get(), ZhimaResultFragment.newInstance(
                "认证成功", "完成认证", "", R.drawable.certify_zhima_success, FinishPageHandler.class.getName(), "", "zhima"));
        other.findViewById(R.id.result_button).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void failurePageGoesBackToRetryOrFinishes() {
        CertifyActivity page = over(Pages.open("RealNameFragment", null, null).get(), ErrorResultFragment.newInstance(
                "认证未通过!", "重新认证", "", R.drawable.certify_lisence_error, CertifyPageHandler.class.getName(), "姓名不符", "zhima"));
        assertEquals(View.GONE, page.findViewById(R.id.btn_feedback).getVisibility());
        assertEquals("姓名不符", ((TextView) page.findViewById(R.id.result_reson)).getText().toString());
        page.findViewById(R.id.result_button).performClick();
        assertTrue(Pages.top(page) instanceof RealNameFragment);
        assertFalse(page.isFinishing());

        over(page, ErrorResultFragment.newInstance("认证未通过!", "重新认证", "", R.drawable.certify_lisence_error,
                CertifyPageHandler.class.getName(), null, "zhima"));
        page.findViewById(R.id.btn_finish).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void aPageWithoutAHandlerGoesBackOnItsButton() {
        CertifyActivity page = over(Pages.open("RealNameFragment", null, null).get(), ErrorResultFragment.newInstance(
                "认证未通过!", "重新认证", "", R.drawable.certify_lisence_error, "no.such.Handler", null, "zhima"));
        page.findViewById(R.id.result_button).performClick();
        assertTrue(Pages.top(page) instanceof RealNameFragment);
    }

    @Test
    public void videoAppealReportsUnderReviewAndBackCloses() {
        CertifyActivity page = Pages.open("VideoAppealFragment", null, null).get();
        assertEquals(ErrorCode.CERTIFING.getCode(), shadowOf(page).getResultCode());
        assertEquals("视频申诉", page.getTitle().toString());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }
}
