/*
 * Headless face-verification step: it draws an empty view and, once its view exists, reads the
 * name and ID number from the "q" argument and starts the check. The flow runs in order. A POST
 * returns an AuthResult, FaceVerifyManager runs the face capture with it, and its callback either
 * queries the auth state or ends the check as not completed. finishVerify reports the code to the
 * activity and replaces this fragment with a success page or an error page. The request in flight
 * is kept in a field and dropped when the view is destroyed.
 */
package com.dortefen.certify.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortefen.certify.CertifyApp;
import com.dortefen.certify.CertifyItem;
import com.dortefen.certify.ErrorCode;
import com.dortefen.certify.R;
import com.dortefen.certify.WubaAgent;
import com.dortefen.certify.http.ApiCallback;
import com.dortefen.certify.http.ApiResponse;
import com.dortefen.certify.http.AuthResult;
import com.dortefen.certify.http.AuthState;
import com.dortefen.certify.http.HttpRequest;
import com.dortefen.certify.http.TypeToken;
import com.dortefen.certify.http.UserInfo2;
import com.dortefen.certify.logic.FaceVerifyManager;
import com.dortefen.certify.logic.FinishPageHandler;
import com.dortefen.certify.logic.ResultPageHandler;
import com.dortefen.certify.thrid.parsefull.impl.ErrorHandler;
import com.dortefen.certify.thrid.parsefull.impl.JsonResponseParser;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 芝麻人脸识别
 */
public class FaceAuthFragment extends CertifyFragment {
    /**
     * Holds the request in flight, first the auth call and later the state query; reset to null in
     * onDestroyView.
     */
    private HttpRequest request;

    private UserInfo2 identityInfo;
    private String name;
    private String identityCard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A blank view, because everything visible here comes from dialogs and the result page
        // that follows.
        return new View(getContext());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Parsing the arguments here starts the network flow at once, and again each time the view
        // is recreated.
        loadArguments();

        getActivity().setTitle("人脸核身");
        WubaAgent.getInstance().onAction("bodyface", "show", "fillin");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        request = null;
    }

    private void loadArguments() {
        if (getArguments() != null) {
            String q = getArguments().getString("q");

            // A missing or empty "q" does nothing, and malformed JSON is swallowed, so in both
            // cases no request is sent and no dialog appears.
            if (!TextUtils.isEmpty(q)) {
                try {
                    UserInfo2 userInfo = new UserInfo2(new JSONObject(q));
                    setIdentity(userInfo);
                } catch (JSONException e) {
                }
            }
        }
    }

    private void setIdentity(UserInfo2 userInfo) {
        identityInfo = userInfo;

        // Both values must be non-empty; for example a "q" holding only a name falls to the error
        // dialog, whose button backs out of the screen.
        if (userInfo != null && !TextUtils.isEmpty(userInfo.getName()) && !TextUtils.isEmpty(userInfo.getIdentityCard())) {
            name = userInfo.getName();
            identityCard = userInfo.getIdentityCard();

            startVerify();
        } else {
            showDialog("请求失败", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FaceAuthFragment.this.getActivity().onBackPressed();
                }
            });
        }
    }

    private void startVerify() {
        // Reached only from loadArguments after getArguments() was checked, so the orderId and ext
        // lookups have a bundle; absent keys are sent as empty strings.
        HttpRequest.RequestBuilder builder = new HttpRequest.RequestBuilder(getContext())
                .setUrl(HttpUrl.parse("https://authcenter.example/authcenter/" + CertifyItem.ZHIMA.getPath() + "/auth"))
                .addParam("name", name)
                .addParam("identityCard", identityCard)
                .addParam("faceAuthType", String.valueOf(6))
                .addParam("orderId", getArguments().getString("orderId", ""))
                .addParam("ext", getArguments().getString("ext", ""))
                .usePost()
                .addInterceptor(new JsonResponseParser(new TypeToken<ApiResponse<AuthResult>>() {
                }))
                .setListener(new ErrorHandler(getContext()))
                .setResponseListener(new ApiCallback(getContext()) {
                    @Override
                    protected void onSuccess(ApiResponse<?> response) {
                        AuthResult result = (AuthResult) response.getData(0);
                        // The AuthResult is handed to the face capture, which reports back through
                        // faceAuthCallback.
                        FaceVerifyManager.getInstance(getActivity()).start(FaceAuthFragment.this, result, faceAuthCallback);
                    }

                    @Override
                    protected void onError(int code, String e) {
                        showDialog(e);
                        // A failed auth request shows the message and reports its code, but opens
                        // no result page.
                        finishWithResult(code);
                    }
                });

        // Must run before build so the extra fields become part of the request.
        FaceVerifyManager.getInstance(getActivity()).addMetaInfo(builder);

        request = builder.build();
        request.enqueue(CertifyApp.getInstance().getHttpClient());
    }

    private FaceVerifyManager.VerifyCallback faceAuthCallback = new FaceVerifyManager.VerifyCallback() {
        @Override
        public void onVerifyFinished(int code, AuthResult authResult) {
            // Any code other than CANCEL goes on to the server state query, which then decides the
            // outcome.
            if (code != ErrorCode.CANCEL.getCode()) {
                queryAuthState(authResult);
            } else {
                // A cancelled capture is reported as faceauth_error with a fixed message, without
                // asking the server.
                finishVerify(ErrorCode.faceauth_error.getCode(), null, "核身未完成");
            }
        }
    };

    private void queryAuthState(final AuthResult authResult) {
        HttpRequest.RequestBuilder builder = new HttpRequest.RequestBuilder(getContext())
                .setUrl(HttpUrl.parse("https://authcenter.example/authcenter/faceauth/getAuthState"))
                .addParam("bizNO", authResult.getBizNO())
                .addParam("apiNonce", authResult.getApiNonce())
                .addParam("apiAppId", authResult.getApiAppId())
                .addParam("apiSign", authResult.getApiSign())
                .addParam("agreementNo", authResult.getAgreementNo())
                .addParam("aliyunToken", authResult.getAliyunToken())
                .addParam("aliyunTicketId", authResult.getAliyunTicketId())
                .addParam("cwLabels", authResult.getCwLabels())
                .addParam("cwToken", authResult.getCwToken())
                .addParam("orderId", getArguments().getString("orderId", ""))
                .addParam("ext", getArguments().getString("ext", ""))
                .addParam("faceAuthType", "6")
                .addInterceptor(new JsonResponseParser(new TypeToken<ApiResponse<AuthState>>() {
                }))
                .setListener(new ErrorHandler(getContext()))
                .setResponseListener(new ApiCallback(getContext()) {
                    @Override
                    protected void onSuccess(ApiResponse<?> response) {
                        AuthState authState = (AuthState) response.getData(0);
                        // Only status 1 counts as success; a missing AuthState or any other status
                        // becomes faceauth_error with a null message, so status 0, for example,
                        // leads to the error page.
                        finishVerify(authState != null && authState.getStatus() == 1 ? ErrorCode.SUCCESS.getCode() : ErrorCode.faceauth_error.getCode(), authResult, null);
                    }

                    @Override
                    protected void onError(int code, String e) {
                        // The error code and message from the state query are passed on unchanged.
                        finishVerify(code, authResult, e);
                    }
                });
        // Added before build, as in startVerify.
        FaceVerifyManager.getInstance(getActivity()).addRequestParams(builder, authResult);
        request = builder.build();
        request.enqueue(CertifyApp.getInstance().getHttpClient());
    }

    private void finishVerify(int code, AuthResult result, String msg) {
        // The code reaches the activity first, or is parked until resume if the fragment is
        // detached, before the page is swapped.
        finishWithResult(code);

        Fragment resultFragment;
        // Only an exact match with SUCCESS picks the success page, whose non-empty button text
        // starts its auto-advance countdown; every other code gets the error page with msg as its
        // reason.
        if (code == ErrorCode.SUCCESS.getCode()) {
            resultFragment = ZhimaResultFragment.newInstance("核身通过", "完成核身",
                    "", R.drawable.certify_zhima_success, FinishPageHandler.class.getName(), "", "passwort");
        } else {
            resultFragment = ErrorResultFragment.newInstance("核身未通过", "重试",
                    "", R.drawable.certify_lisence_error, ResultPageHandler.class.getName(), msg, "passwort");
        }

        // Added to the back stack under the "result" tag.
        replaceFragment(resultFragment, "result");
    }
}
