package com.dortefen.certify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortefen.certify.fragment.LicenseAuthFragment;
import com.dortefen.certify.fragment.LicenseConfirmFragment;
import com.dortefen.certify.fragment.LicenseResultFragment;
import com.dortefen.xxzl.common.R.id;
import com.dortefen.xxzl.dayu.DaYu;
import com.dortefen.xxzl.vcode.CaptchaListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.StandInServer;

/** The business licence, from the photo through the captcha to the result page. */
@RunWith(RobolectricTestRunner.class)
public class LicenseFlowTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        Flows.login();
        // the device is on Wi-Fi (DaYu's profile reads the network's type name)
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        // PicService runs in its own binder: the host hands its binder to bindService
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PicService.class),
                Robolectric.setupService(PicService.class).onBind(new Intent()));
    }

    /** Picks a photo of the size given from the album on the confirm page. */
    private static void pickPhoto(CertifyActivity page, int size) throws Exception {
        File photo = new File(page.getCacheDir(), "licence" + size + ".png");
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", photo);
        Dialog before = ShadowDialog.getLatestDialog();
        Flows.click(page, R.id.btn_ok);
        ((android.support.v7.app.AlertDialog) Flows.dialog(before)).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult album = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        shadowOf(page).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    @Test
    public void photoIsCompressedAndUploadedThenTheFormPassesTheCaptcha() throws Exception {
        // the server takes the photo only with the certification's order id
        CertifyActivity page = Flows.start(CertifyItem.LICENSE.getId(), "https://m.example/license?oid=o1");
        assertTrue(Pages.top(page) instanceof LicenseConfirmFragment);
        pickPhoto(page, 800);
        Pages.await(() -> Pages.top(page) instanceof LicenseAuthFragment);
        String url = Pages.top(page).getArguments().getString("url");
        assertTrue(url, url.startsWith("https://authcenter.example/authcenter/license/image/"));
        assertTrue(Pages.top(page).getArguments().getString("bitmap").contains("compress_"));

        Flows.type(page, R.id.edt_company, "某某科技有限公司");
        Flows.type(page, R.id.edt_company_code, "91110105MA0012345X");
        Flows.type(page, R.id.edt_legal, "郑十");
        Dialog before = ShadowDialog.getLatestDialog();
        Flows.click(page, R.id.edt_time);
        Flows.press(Flows.dialog(before), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("长期", ((TextView) page.findViewById(R.id.edt_time)).getText().toString());
        Pages.await(() -> !TextUtils.isEmpty(DaYu.getInstance().getToken()));

        before = ShadowDialog.getLatestDialog();
        Flows.click(page, R.id.authorize_button);
        // the page hears a solved captcha with a token that the captcha server never issued: refused, a new captcha comes
        Dialog forged = Flows.dialog(before);
        View.OnClickListener submit = shadowOf(forged.<View>findViewById(id.xxzl_captcha_submit)).getOnClickListener();
        ((CaptchaListener) ReflectionHelpers.getField(submit, "val$listener")).onFinish(1, "r1", "forged");
        Dialog captcha = Flows.dialog(forged);
        String[] sum = ((TextView) captcha.findViewById(id.xxzl_captcha_question)).getText().toString().split(" ");
        ((EditText) captcha.findViewById(id.xxzl_captcha_answer)).setText(String.valueOf(Integer.parseInt(sum[0]) + Integer.parseInt(sum[2])));
        captcha.findViewById(id.xxzl_captcha_submit).performClick();

        Pages.await(() -> Pages.top(page) instanceof LicenseResultFragment);
        assertEquals(ErrorCode.CERTIFING.getCode(), shadowOf(page).getResultCode());
    }

    @Test
    public void aPhotoUnder600PixelsIsRefusedBeforeAnyUpload() throws Exception {
        CertifyActivity page = Flows.start(CertifyItem.LICENSE.getId(), null);
        pickPhoto(page, 400);
        Dialog refused = Flows.dialog(null);
        assertEquals("图片过小，请上传清晰图片", ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        assertTrue(Pages.top(page) instanceof LicenseConfirmFragment);
    }
}
