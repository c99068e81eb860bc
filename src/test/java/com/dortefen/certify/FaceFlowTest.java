package com.dortefen.certify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.dortefen.certify.fragment.CancelAuthFragment;
import com.dortefen.certify.fragment.ComplaintFragment;
import com.dortefen.certify.fragment.DownloadFragment;
import com.dortefen.certify.fragment.ErrorResultFragment;
import com.dortefen.certify.fragment.FaceAuthFragment2;
import com.dortefen.certify.fragment.IdentityFormFragment;
import com.dortefen.certify.fragment.LegalAuthFragment;
import com.dortefen.certify.fragment.VideoRecordFragment;
import com.dortefen.certify.fragment.ZhimaResultFragment;
import com.dortefen.certify.logic.FaceVerifyManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import standin.CertifyFlowServer;
import standin.StandInServer;

/**
 * Face, cancel and legal person. The face check first fetches the vendor's libraries,
 * whose fixed digests no stand-in archive can match, so each test sees that check fail and then
 * starts the verification as the page does once the libraries are there. The face manager's
 * package is instrumented (robolectric.properties, so that these tests share the sandbox of the
 * stand-in server's state) and loading the vendor's native libraries is the host's no-op.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceFlowTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        Flows.login();
    }

    /** The download page fails on the digests; then the verification starts as after a good download. */
    private static void faceCheck(CertifyActivity page) throws Exception {
        Pages.await(() -> page.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DownloadFragment));
        Dialog failed = Flows.dialog(null);
        assertEquals("资源更新失败", ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        Flows.press(failed, Flows.OK);
        FaceVerifyManager.getInstance(page).startVerify();
    }

    @Test
    public void faceFormGoesThroughTheVendorCheckAndTheServerStateToTheResult() throws Exception {
        CertifyActivity page = Flows.start(CertifyItem.ZHIMA.getId(), null);
        assertTrue(Pages.top(page) instanceof FaceAuthFragment2);
        Flows.type(page, R.id.name_edit, "赵六");
        Flows.type(page, R.id.credit_edit, Flows.newId());
        Flows.click(page, R.id.authorize_button);
        faceCheck(page);
        Pages.await(() -> Pages.top(page) instanceof ZhimaResultFragment);
        assertEquals(ErrorCode.SUCCESS.getCode(), shadowOf(page).getResultCode());
    }

    @Test
    public void tencentTypeRunsTheWebankCheckWithTheDeviceLocation() throws Exception {
        CertifyFlowServer.faceType(Flows.login(), "tencent");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(116.397);
        here.setLatitude(39.909);
        here.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
        CertifyActivity page = Flows.start(CertifyItem.ZHIMA.getId(), null);
        Flows.type(page, R.id.name_edit, "孙七");
        Flows.type(page, R.id.credit_edit, Flows.newId());
        // the model files that the WeBank archive unpacks
        File models = new File(page.getFilesDir(), "assets");
        models.mkdirs();
        Files.write(new File(models, "ufat.bin").toPath(), "ufat".getBytes());
        Files.write(new File(models, "ufdmtcc.bin").toPath(), "ufdmtcc".getBytes());
        Flows.click(page, R.id.authorize_button);
        faceCheck(page);
        Pages.await(() -> Pages.top(page) instanceof ZhimaResultFragment);
        assertEquals(ErrorCode.SUCCESS.getCode(), shadowOf(page).getResultCode());
        assertTrue(ShadowLog.getLogsForTag("WbCloudFaceVerifySdk").stream().anyMatch(l -> l.msg.endsWith(" at lgt=116.397;lat=39.909")));
    }

    @Test
    public void wubaTypeRecordsTheDigitsOnVideoAndTheUploadDecides() throws Exception {
        String id = Flows.newId();
        CertifyActivity page = Flows.start(CertifyItem.FACEID.getId(), "https://m.example/face?name=%E5%AD%99%E4%B8%83&IdCard=" + id + "&orderId=o1");
        assertTrue(Pages.top(page) instanceof IdentityFormFragment);
        Flows.click(page, R.id.authorize_button);
        faceCheck(page);

        Intent video = shadowOf(page).getNextStartedActivity();
        CertifyActivity recorder = Flows.open(video);
        assertTrue(Pages.top(recorder) instanceof VideoRecordFragment);
        String digits = video.getBundleExtra("bundle").getString("number");
        shadowOf(recorder).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Flows.click(recorder, R.id.btnRec);
        Flows.advance(3500);  // the 3 s countdown
        assertEquals(digits, ((TextView) recorder.findViewById(R.id.txtShowing)).getText().toString());
        // what the camera's recorder writes
        Files.write(new File(recorder.getCacheDir(), "recorder.mp4").toPath(), ("video " + digits).getBytes());
        Flows.advance(6000);

        Pages.await(recorder::isFinishing);
        Pages.await(() -> Pages.top(page) instanceof ZhimaResultFragment);
        assertEquals(ErrorCode.SUCCESS.getCode(), shadowOf(page).getResultCode());
    }

    @Test
    public void theAppealFromABankCardHeldByAnotherUserPassesTheFaceCheck() throws Exception {
        String id = Flows.newId(), phone = "13800138010";
        CertifyActivity first = Flows.start(CertifyItem.ZHIMA.getId(), null);
        Flows.type(first, R.id.name_edit, "钱二");
        Flows.type(first, R.id.credit_edit, id);
        Flows.click(first, R.id.authorize_button);
        faceCheck(first);
        Pages.await(() -> Pages.top(first) instanceof ZhimaResultFragment);

        // another user's bank card with that ID number: "否，申诉" opens the face form of the appeal
        Flows.login();
        CertifyActivity page = Flows.start(CertifyItem.BANK.getId(), null);
        Flows.type(page, R.id.cer_edt_name, "钱二");
        Flows.type(page, R.id.cer_edt_id, id);
        Flows.type(page, R.id.cer_edt_account, "6222020200112233446");
        Flows.type(page, R.id.cer_edt_phone, phone);
        Flows.click(page, R.id.txt_code);
        Pages.await(() -> "120s".equals(String.valueOf(((TextView) page.findViewById(R.id.txt_code)).getHint())));
        Flows.type(page, R.id.cer_edt_code, CertifyFlowServer.sms(phone));
        Dialog before = ShadowDialog.getLatestDialog();
        Flows.click(page, R.id.authorize_button);
        Flows.press(Flows.dialog(before), Flows.OK);
        assertTrue(Pages.top(page) instanceof FaceAuthFragment2);
        Flows.click(page, R.id.authorize_button);
        faceCheck(page);
        Pages.await(() -> Pages.top(page) instanceof ZhimaResultFragment);
        assertEquals(ErrorCode.SUCCESS.getCode(), shadowOf(page).getResultCode());
    }

    private static CertifyActivity cancelPage(boolean facePass) throws Exception {
        String q = new JSONObject().put("name", "周八").put("identityCard", Flows.newId()).put("facePass", facePass).toString();
        return Pages.open("CancelAuthFragment", q, null).get();
    }

    @Test
    public void cancelSendsThePickedOrWrittenReasonAndShowsTheResult() throws Exception {
        CertifyActivity page = cancelPage(false);
        assertTrue(Pages.top(page) instanceof CancelAuthFragment);
        Flows.click(page, R.id.cer_rd_4);
        Flows.click(page, R.id.authorize_button);
        assertEquals("请填写原因", ((TextView) Flows.dialog(null).findViewById(android.R.id.message)).getText().toString());
        Flows.type(page, R.id.cer_edt1, "换了新的账号");
        assertEquals("6/100字", ((TextView) page.findViewById(R.id.cer_txt_count)).getText().toString());
        Flows.click(page, R.id.authorize_button);
        faceCheck(page);
        Pages.await(() -> Pages.top(page) instanceof ZhimaResultFragment);
        assertEquals(ErrorCode.SUCCESS.getCode(), shadowOf(page).getResultCode());
        assertEquals("换了新的账号", Pages.top(page).getArguments().getString("cancelReason"));
    }

    @Test
    public void cancelAfterAPassedFaceCheckGoesToTheComplaint() throws Exception {
        CertifyActivity page = cancelPage(true);
        Flows.click(page, R.id.cer_rd_1);
        Flows.click(page, R.id.authorize_button);
        assertTrue(Pages.top(page) instanceof ComplaintFragment);
        assertEquals("信息填写错误", Pages.top(page).getArguments().getString("cancelReason"));
        Flows.type(page, R.id.cer_edt1, "本人身份证被他人冒用认证");
        Flows.type(page, R.id.cer_edt_phone, "13900139000");
        Flows.click(page, R.id.authorize_button);
        Pages.await(() -> Pages.top(page) instanceof ZhimaResultFragment);
        assertEquals(ErrorCode.CERTIFING.getCode(), shadowOf(page).getResultCode());
    }

    private static CertifyActivity legalForm(String id) throws Exception {
        CertifyActivity page = Flows.start(CertifyItem.LegalAuth.getId(), null);
        assertTrue(Pages.top(page) instanceof LegalAuthFragment);
        Flows.type(page, R.id.edt_company, "某某科技有限公司");
        Flows.type(page, R.id.edt_company_code, "91110105MA0012345X");
        Flows.type(page, R.id.edt_legal, "吴九");
        Flows.type(page, R.id.edt_legal_id, id);
        Flows.click(page, R.id.authorize_button);
        return page;
    }

    @Test
    public void legalPersonFormFaceCheckSubmitAndResult() throws Exception {
        CertifyActivity page = legalForm(Flows.newId());
        faceCheck(page);
        Pages.await(() -> Pages.top(page) instanceof ZhimaResultFragment);
        assertEquals(ErrorCode.SUCCESS.getCode(), shadowOf(page).getResultCode());
    }

    @Test
    public void legalPersonWithAnIdTheServerRefusesStaysOnTheForm() throws Exception {
        String id = Flows.newId();
        CertifyActivity page = legalForm(id.substring(0, 17) + (id.charAt(17) == '0' ? '1' : '0'));
        assertTrue(Pages.top(page) instanceof LegalAuthFragment);
    }
}
