/*
 * Stands in for the WeBank face SDK (a sign-in service). init logs the order and the location it
 * is given, and logs in when it is given the input data with an ID number, a sign and a licence,
 * and the model files at the paths it names; the check then passes. Every answer goes back on the main thread. As WeBank does for the server that
 * ordered the check, it keeps the order numbers (agreementNo) of the checks that passed (passed).
 */
package com.webank.facelight.tools;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.webank.facelight.contants.WbFaceError;
import com.webank.facelight.contants.WbFaceVerifyResult;
import com.webank.facelight.listerners.WbCloudFaceVeirfyLoginListner;
import com.webank.facelight.listerners.WbCloudFaceVeirfyResultListener;
import com.webank.facelight.ui.FaceVerifyStatus;

import java.io.File;
import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WbCloudFaceVerifySdk {

    private static final String TAG = "WbCloudFaceVerifySdk";

    private static final WbCloudFaceVerifySdk instance = new WbCloudFaceVerifySdk();

    private static final Set<String> PASSED = ConcurrentHashMap.newKeySet();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private InputData loggedIn;

    public static WbCloudFaceVerifySdk getInstance() {
        return instance;
    }

    /** Whether the check of this order passed. */
    public static boolean passed(String orderNo) {
        return PASSED.contains(orderNo);
    }

    public void init(Context context, Bundle bundle, final WbCloudFaceVeirfyLoginListner listener) {
        final InputData data = (InputData) bundle.getSerializable("inputData");
        Log.d(TAG, "init " + (data == null ? null : data.agreementNo + " at " + data.location));
        final String missing = data == null || TextUtils.isEmpty(data.idNo) || TextUtils.isEmpty(data.sign)
                || TextUtils.isEmpty(data.keyLicence) ? "input" : !new File(String.valueOf(bundle.getString("ytUfatLoc"))).exists()
                || !new File(String.valueOf(bundle.getString("ytUfdmtccLoc"))).exists() ? "model" : null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (missing == null) {
                    loggedIn = data;
                    listener.onLoginSuccess();
                } else {
                    listener.onLoginFailed(new WbFaceError("41001", "missing " + missing));
                }
            }
        });
    }

    public void startWbFaceVeirifySdk(Context context, final WbCloudFaceVeirfyResultListener listener) {
        final InputData data = loggedIn;
        loggedIn = null;
        if (data != null) {
            PASSED.add(data.agreementNo);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish(new WbFaceVerifyResult(data == null ? new WbFaceError("41002", "not logged in") : null));
            }
        });
    }

    public static class InputData implements Serializable {
        final String name, idType, idNo, agreementNo, clientIp, location, appId, appVersion, nonce, userId, sign, keyLicence;
        final FaceVerifyStatus.Mode mode;

        public InputData(String name, String idType, String idNo, String agreementNo, String clientIp, String location,
                         String appId, String appVersion, String nonce, String userId, String sign,
                         FaceVerifyStatus.Mode mode, String keyLicence) {
            this.name = name;
            this.idType = idType;
            this.idNo = idNo;
            this.agreementNo = agreementNo;
            this.clientIp = clientIp;
            this.location = location;
            this.appId = appId;
            this.appVersion = appVersion;
            this.nonce = nonce;
            this.userId = userId;
            this.sign = sign;
            this.mode = mode;
            this.keyLicence = keyLicence;
        }
    }
}
