/*
 * Runs face verification for the "name" and "IdCard" arguments in three steps. onClick posts an
 * auth request with face meta info attached. On success, FaceVerifyManager.start runs the face
 * check and reports back to faceAuthCallback, which calls queryAuthState to fetch the final state
 * from the server. showFinalResult then replaces this page with a success or failure result. A
 * response whose status equals ErrorCode.idcard_more_error goes to showAuthChoice instead.
 * authRequest holds the latest request and is cleared when the view is destroyed.
 */
package com.dortefen.certify.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import com.dortefen.certify.http.HttpRequest.HttpResult;
import com.dortefen.certify.http.TypeToken;
import com.dortefen.certify.logic.CertifyPageHandler;
import com.dortefen.certify.logic.FaceVerifyManager;
import com.dortefen.certify.logic.FinishPageHandler;
import com.dortefen.certify.thrid.parsefull.impl.ErrorHandler;
import com.dortefen.certify.thrid.parsefull.impl.JsonResponseParser;

import okhttp3.HttpUrl;

public class ZhimaFaceFragment extends CertifyFragment implements View.OnClickListener {
    private TextView authorizeButton;

    private HttpRequest authRequest;


    /**
     * A CANCEL code ends the flow: no code is recorded and no state is queried. SUCCESS is
     * recorded as 0, and any other code is recorded unchanged. queryAuthState then runs, and
     * showFinalResult calls finishWithResult again with the code derived from the server.
     */
    private FaceVerifyManager.VerifyCallback faceAuthCallback = new FaceVerifyManager.VerifyCallback() {
        @Override
        public void onVerifyFinished(int code, AuthResult result) {
            if (code != ErrorCode.CANCEL.getCode()) {
                int errorCode = code;
                if (code == ErrorCode.SUCCESS.getCode()) {
                    errorCode = 0;
                }
                finishWithResult(errorCode);
                queryAuthState(result);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.certify_face_id, container, false);

        authorizeButton = (TextView) root.findViewById(R.id.authorize_button);
        authorizeButton.setOnClickListener(this);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WubaAgent.getInstance().onAction("bodyface", "show", "fillin");
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("人脸认证");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        authRequest = null;
    }

    @Override
    public void onClick(View v) {
        WubaAgent.getInstance().onAction("bodyface", "button", "fillinsubmit");
        // Stored as finals so the anonymous callback can pass them to showAuthChoice; the identity
        // card is read under "IdCard" but sent as "identityCard".
        final String name = getArguments().getString("name");
        final String idCard = getArguments().getString("IdCard");
        // orderId falls back to an empty string when the argument is absent; faceAuthType is
        // always sent as "1".
        HttpRequest.RequestBuilder builder = new HttpRequest.RequestBuilder(getContext()).setUrl(HttpUrl.parse("https://authcenter.example/authcenter/" + CertifyItem.ZHIMA.getPath() + "/auth"))
                .addParam("name", name).addParam("identityCard", idCard).addParam("orderId", getArguments().getString("orderId", "")).addParam("faceAuthType", String.valueOf(1));
        // Meta info is added before build, so it becomes part of the posted request.
        FaceVerifyManager.getInstance(getActivity()).addMetaInfo(builder);
        builder.usePost().addInterceptor(
                new JsonResponseParser(new TypeToken<ApiResponse<AuthResult>>() {

                })).setListener(new ErrorHandler(getContext())).setResponseListener(new ApiCallback(getContext()) {
            @Override
            public void onResponse(HttpRequest request, HttpResult result) {
                // Checked before the base handling. An HTTP 200 body whose status equals
                // idcard_more_error shows an auth choice built from the returned AuthResult, then
                // returns without calling super.onResponse. Every other response goes to the base
                // handling.
                if (result.code == 200) {
                    ApiResponse response = (ApiResponse) result.body;
                    if (response.getStatus() == ErrorCode.idcard_more_error.getCode()) {
                        AuthResult authResult = (AuthResult) response.getData(0);
                        showAuthChoice(response.getMsg(), name, idCard, authResult.getShen(), authResult.getTUID(), CertifyItem.ZHIMA.getId(), "0");
                        return;
                    }
                }
                super.onResponse(request, result);
            }

            @Override
            protected void onSuccess(ApiResponse<?> response) {
                AuthResult authResult = (AuthResult) response.getData(0);
                // The first data item is passed to FaceVerifyManager, and its result comes back
                // later through faceAuthCallback.
                FaceVerifyManager.getInstance(getActivity()).start(ZhimaFaceFragment.this, authResult, faceAuthCallback);
            }

            @Override
            protected void onError(int code, String msg) {
                // Shows the message and records the code; this page stays in place, so the user
                // can tap the button again.
                showDialog(msg);
                finishWithResult(code);
            }
        });
        authRequest = builder.build();

        authRequest.enqueue(CertifyApp.getInstance().getHttpClient());
    }

    private void queryAuthState(AuthResult authResult) {
        HttpRequest.RequestBuilder builder = new HttpRequest.RequestBuilder(getContext())
                .setUrl(HttpUrl.parse("https://authcenter.example/authcenter/" + CertifyItem.ZHIMA.getPath() + "/getAuthState"))
                .addParam("orderId", getArguments().getString("orderId", ""));
        builder.addInterceptor(new JsonResponseParser(new TypeToken<ApiResponse<AuthState>>() {

        })).setListener(new ErrorHandler(getContext())).setResponseListener(new ApiCallback(getContext()) {
            @Override
            protected void onSuccess(ApiResponse<?> response) {
                AuthState state = (AuthState) response.getData(0);
                // Status 1 counts as success. A null state or any other status is a face-auth
                // failure, and doubt() == 1 also labels the failure page's second button "无法认证".
                if (state != null && state.getStatus() == 1) {
                    showFinalResult(ErrorCode.SUCCESS.getCode(), false);
                } else {
                    showFinalResult(ErrorCode.faceauth_error.getCode(), state != null && state.doubt() == 1);
                }
            }

            @Override
            protected void onError(int code, String msg) {
                // Any failed state query, whatever its code, gives a failure result with doubt
                // false.
                showFinalResult(ErrorCode.faceauth_error.getCode(), false);
            }
        });
        // Parameters from the face result are added after the listeners are set and before build,
        // so they are included in the state query.
        FaceVerifyManager.getInstance(getActivity()).addRequestParams(builder, authResult);
        authRequest = builder.build();
        authRequest.enqueue(CertifyApp.getInstance().getHttpClient());
    }

    /**
     * Records the final code, then builds the result page. Success uses FinishPageHandler. Failure
     * uses ErrorResultFragment with CertifyPageHandler as its callback, so its retry button goes
     * to that handler's onAuthAgain.
     */
    private void showFinalResult(int code, boolean doubt) {
        finishWithResult(code);
        Fragment fragment;
        String name = getArguments().getString("name");
        String idCard = getArguments().getString("IdCard");
        if (code == ErrorCode.SUCCESS.getCode()) {
            fragment = ZhimaResultFragment.newInstance("认证成功", "完成认证", "", R.drawable.certify_zhima_success,
                    FinishPageHandler.class.getName(), "", "bodyface");
        } else {
            fragment = ErrorResultFragment.newInstance("认证未通过!", "重新认证", doubt ? "无法认证" : "",
                    R.drawable.certify_lisence_error, CertifyPageHandler.class.getName(), null,
                    "bodyface");
        }
        // Adds keys to the bundle that newInstance already filled, so the result page receives
        // "name", "identityCard" and "feedopt" alongside its display values; "result" is the tag
        // passed to replaceFragment.
        Bundle args = fragment.getArguments();
        args.putString("name", name);
        args.putString("feedopt", "1");
        args.putString("identityCard", idCard);
        replaceFragment(fragment, "result");
    }
}
