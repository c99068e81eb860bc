/*
 * Runs one face-verification attempt for a CertifyFragment. start stores the AuthResult and
 * callback and shows a DownloadFragment. startVerify then shows a loading dialog and picks a
 * provider path by the request's face type. Every provider path ends in finishWithResult, which
 * dismisses the dialog and hands the result code to the VerifyCallback once. The manager is a lazy
 * singleton whose activity is replaced by getInstance and cleared after the dialog is dismissed or
 * metaInfo is added, so each use needs a fresh non-null activity.
 */
package com.dortefen.certify.logic;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.webank.facelight.contants.WbFaceError;
import com.webank.facelight.contants.WbFaceVerifyResult;
import com.webank.facelight.listerners.WbCloudFaceVeirfyLoginListner;
import com.webank.facelight.listerners.WbCloudFaceVeirfyResultListener;
import com.webank.facelight.tools.WbCloudFaceVerifySdk;
import com.webank.facelight.ui.FaceVerifyStatus;
import com.dortefen.certify.ErrorCode;
import com.dortefen.certify.R;
import com.dortefen.certify.fragment.CertifyFragment;
import com.dortefen.certify.fragment.DownloadFragment;
import com.dortefen.certify.http.AuthResult;
import com.dortefen.certify.http.HttpRequest;
import com.dortefen.certify.http.LocationUtils;
import com.dortefen.certify.http.ResourceDownloader;
import com.zmxy.android.phone.sdk.ServiceFactory;
import com.zmxy.android.phone.sdk.interfaces.ICallback;

import java.util.Map;

public class FaceVerifyManager {

    /**
     * AuthResult from the last start call with non-null data. startVerify reads it, and
     * finishWithResult passes it back to the callback.
     */
    private AuthResult request;

    private boolean verifying = false;

    /**
     * Cleared after the first delivery, so later finishWithResult calls in the same attempt reach
     * no one.
     */
    private VerifyCallback callback;

    /**
     * Host for dialogs, native loading and SDK calls. getInstance replaces it with any non-null
     * argument.
     */
    private Activity activity;

    private static FaceVerifyManager instance;

    /**
     * The first call creates the instance. Later calls keep it and only swap the activity when the
     * argument is non-null, so getInstance(null) returns the instance unchanged.
     */
    public static FaceVerifyManager getInstance(Activity activity){
        if (instance == null) {
            instance = new FaceVerifyManager(activity);
        }else{
            if (activity != null){
                instance.activity = activity;
            }
        }
        return instance;
    }

    private FaceVerifyManager(Activity activity){
        this.activity = activity;
    }

    /**
     * Null data is ignored, leaving any earlier request and callback in place. Otherwise the
     * DownloadFragment is added to the activity_certify container with a bottom slide animation.
     * commitAllowingStateLoss lets the transaction commit even after the host's state has been
     * saved. Without a FragmentManager nothing is shown, but the request is still stored.
     */
    public void start(CertifyFragment fragment, AuthResult data, VerifyCallback callback){
        if (data != null) {
            this.callback = callback;
            verifying = true;
            request = data;

            DownloadFragment downloadFragment = DownloadFragment.newInstance(data);
            if (fragment.getFragmentManager() != null) {
                FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.certify_bottom_in, 0, 0, R.anim.certify_bottom_out);
                transaction.add(R.id.activity_certify, downloadFragment);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    public void reset() {
        verifying = false;
    }

    /**
     * Adds metaInfo from ServiceFactory for the current activity, then clears the activity
     * reference. A later dialog or verification therefore needs getInstance to supply an activity
     * again.
     */
    public HttpRequest.RequestBuilder addMetaInfo(HttpRequest.RequestBuilder builder){
        builder.addParam("metaInfo", ServiceFactory.build().getMetaInfo(activity));
        activity = null;

        return builder;
    }

    /**
     * Copies the AuthResult signing and token fields onto the builder and returns the same builder
     * for chaining.
     */
    public HttpRequest.RequestBuilder addRequestParams(HttpRequest.RequestBuilder builder, AuthResult data){
        builder .addParam("bizNO", data.getBizNO())
                .addParam("apiNonce", data.getApiNonce())
                .addParam("apiAppId", data.getApiAppId())
                .addParam("apiSign", data.getApiSign())
                .addParam("agreementNo", data.getAgreementNo())
                .addParam("cwToken", data.getCwToken())
                .addParam("cwLabels", data.getCwLabels());

        return builder;
    }

    /**
     * Both native libraries must load before the service starts. Any Throwable, including
     * UnsatisfiedLinkError, ends the attempt with faceauth_error.
     */
    private void startZhimaVerify(final AuthResult result){
        try {
            System.loadLibrary("deviceid_1.0");
            System.loadLibrary("toyger");
        }catch (Throwable e){
            e.printStackTrace();
            finishWithResult(ErrorCode.faceauth_error.getCode());
            return;
        }
        ServiceFactory.build().startService(activity, result.getZmUrl(), new ICallback() {
            @Override
            public void onResponse(Map<String, String> map) {
                // Only the exact string "true" under "passed" counts as success; a missing key or
                // any other value gives faceauth_error. A null map delivers nothing, so the
                // callback stays pending.
                if (map != null) {
                    Log.d("zm", map.toString());
                    boolean passed = "true".equals(map.get("passed"));

                    finishWithResult(passed?ErrorCode.SUCCESS.getCode() : ErrorCode.faceauth_error.getCode());
                }
            }
        });
    }

    private void startWubaVerify(AuthResult result){
        // One-shot router callback: it forwards the code and then unregisters itself, so a later
        // certify run cannot reach this manager.
        CertifyRouter.getInstance().setCallback(new CertifyCallback() {
            @Override
            public void onCertifyResult(int code, String data) {
                finishWithResult(code);
                CertifyRouter.getInstance().setCallback(null);
            }
        });

        // cwLabels is passed in the customer-id position, which ends up under "number" in the
        // launch bundle.
        CertifyRouter.getInstance().launchCertify(activity, result.getCwLabels(), result.getCwToken(), result.getOrderId());
    }

    /**
     * Loads the native liveness library first and fails with faceauth_error on any Throwable, like
     * the zhima path. It then refreshes the location so the SDK input carries current coordinates.
     */
    private void startTencentVerify(AuthResult data){
        try {
            System.loadLibrary("youtulivecheck");
        }catch (Throwable e){
            e.printStackTrace();
            finishWithResult(ErrorCode.faceauth_error.getCode());
            return;
        }
        LocationUtils.update(activity);
        Bundle bundle = new Bundle();
        // The SDK input combines the identity and signing fields from AuthResult with a location
        // string such as lgt=116.3;lat=39.9, and it selects REFLECTION mode.
        bundle.putSerializable(
                "inputData",
                new WbCloudFaceVerifySdk.InputData(
                        data.getName(),
                        data.getIdType(),
                        data.getIdentityCard(),
                        data.getAgreementNo(),
                        data.getClientIp(),
                        String.format("lgt=%s;lat=%s", LocationUtils.getLongitude(), LocationUtils.getLatitude()),
                        data.getApiAppId(),
                        data.getApiAppVersion(),
                        data.getApiNonce(),
                        data.getApiUserId(),
                        data.getApiSign(),
                        FaceVerifyStatus.Mode.REFLECTION,
                        data.getKeyLicence()));
        // The SDK reads two model files, under fixed names, from ResourceDownloader's resource
        // directory for this activity.
        bundle.putString("ytUfdmtccLoc", ResourceDownloader.getResourceDir(activity) + "/ufdmtcc.bin");

        bundle.putString("ytUfatLoc", ResourceDownloader.getResourceDir(activity) + "/ufat.bin");

        // 初始化
        WbCloudFaceVerifySdk.getInstance().init(activity, bundle, new TencentLoginListener(this));
    }

    /**
     * Static nested class with an explicit owner reference. The owner is nulled after the first
     * result or login failure, so any later callback does nothing.
     */
    private static class TencentLoginListener implements WbCloudFaceVeirfyLoginListner {

        private FaceVerifyManager owner;

        private TencentLoginListener(FaceVerifyManager owner){
            this.owner = owner;
        }

        @Override
        public void onLoginSuccess() {
            Log.d("ContentValues", "onLoginSuccess");
            // 登录成功
            if (owner != null  && owner.activity != null){
                // If the owner or its activity is gone when login succeeds, no SDK session starts
                // and no result is delivered.
                WbCloudFaceVerifySdk.getInstance().startWbFaceVeirifySdk(owner.activity, new WbCloudFaceVeirfyResultListener() {
                    // 检测结束后返回的结果
                    @Override
                    public void onFinish(WbFaceVerifyResult wbFaceVerifyResult) {
                        if (owner != null) {
                            if (wbFaceVerifyResult == null) {
                                owner.finishWithResult(ErrorCode.faceauth_error.getCode());
                            }else {
                                // Success maps to SUCCESS. A failure whose error code is "41000"
                                // maps to CANCEL. A null result or any other failure maps to
                                // faceauth_error.
                                if (wbFaceVerifyResult.isSuccess()) {
                                    owner.finishWithResult(ErrorCode.SUCCESS.getCode());
                                }else {
                                    WbFaceError error = wbFaceVerifyResult.getError();
                                    if (error != null && error.getCode().equals("41000")) {
                                        owner.finishWithResult(ErrorCode.CANCEL.getCode());
                                    }else {
                                        owner.finishWithResult(ErrorCode.faceauth_error.getCode());
                                    }
                                }
                            }
                            owner = null;
                        }
                    }
                });
            }
        }

        @Override
        public void onLoginFailed(WbFaceError wbFaceError) {
            // A login failure ends the attempt with faceauth_error and detaches the owner, so a
            // repeated failure is reported only once.
            if (owner != null) {
                owner.finishWithResult(ErrorCode.faceauth_error.getCode());

                if ("online".equals("dev")){
                    Log.d("face", wbFaceError.getReason());
                }

                owner = null;
            }
        }
    }

    /**
     * Dismisses the dialog before notifying, then clears the callback, so each attempt reports at
     * most once.
     */
    private void finishWithResult(int result){
        dismissLoadingDialog();

        if (callback != null) {
            callback.onVerifyFinished(result, request);
            callback = null;
        }
    }

    /**
     * Does nothing without a stored request. getFaceType must be non-null, because equals is
     * called on it. "zhima", "tencent" and "wuba" select the provider paths.
     */
    public void startVerify() {
        if (request != null) {
            showLoadingDialog();
            if (request.getFaceType().equals("zhima")) {
                startZhimaVerify(request);
            } else if (request.getFaceType().equals("tencent")){
                startTencentVerify(request);
            } else if (request.getFaceType().equals("wuba")){
                startWubaVerify(request);
            } else {
                handleUnsupportedType(request);
            }
        }
    }

    // 300 is the loading dialog id
    private void showLoadingDialog(){
        // Activity dialogs belong on the UI thread, so a call from another thread posts the same
        // showDialog there.
        if (Looper.myLooper() == Looper.getMainLooper()){
            activity.showDialog(300);
        }else{
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showDialog(300);
                }
            });
        }
    }

    /**
     * Removing the dialog also clears the activity. The next attempt therefore needs getInstance
     * to supply an activity before startVerify.
     */
    private void dismissLoadingDialog(){
        if (Looper.myLooper() == Looper.getMainLooper()){
            activity.removeDialog(300);
            activity = null;
        }else{
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.removeDialog(300);
                    activity = null;
                }
            });
        }
    }

    /**
     * An unsupported face type only closes the loading dialog, so the VerifyCallback is never
     * invoked for it.
     */
    private void handleUnsupportedType(AuthResult result){
        dismissLoadingDialog();
    }

    /**
     * Receives the final ErrorCode value together with the AuthResult that was being verified.
     */
    public interface VerifyCallback{
        void onVerifyFinished(int result, AuthResult data);
    }
}
