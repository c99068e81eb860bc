/*
 * Sends the name, ID number and order id from the arguments to the auth endpoint when the button
 * is pressed, and passes the returned AuthResult to FaceVerifyManager, which runs face
 * verification and reports back to authCallback. When verification ends with any code other than
 * CANCEL, the fragment reports that code and then asks getAuthState for the server's verdict. That
 * verdict picks a success page or an error page, which is swapped in with replaceFragment.
 * authRequest holds the most recent request and is cleared when the view is destroyed; the
 * response handlers return early once the view is gone.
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
import com.dortefen.certify.http.TypeToken;
import com.dortefen.certify.logic.CertifyPageHandler;
import com.dortefen.certify.logic.FaceVerifyManager;
import com.dortefen.certify.logic.FinishPageHandler;
import com.dortefen.certify.thrid.parsefull.impl.ErrorHandler;
import com.dortefen.certify.thrid.parsefull.impl.JsonResponseParser;

import okhttp3.HttpUrl;

public class IdentityFormFragment extends CertifyFragment implements View.OnClickListener {
    /**
     * Set by onClick and by fetchAuthState, each call replacing the previous request, and set to
     * null in onDestroyView.
     */
    private HttpRequest authRequest;
    private TextView authorizeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.certify_face_id, container, false);
        authorizeButton = (TextView) view.findViewById(R.id.authorize_button);
        authorizeButton.setOnClickListener(this);
        return view;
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
    public void onClick(View view) {
        WubaAgent.getInstance().onAction("bodyface", "button", "fillinsubmit");
        // The ID number is read under the key IdCard here, but the result page receives it under
        // identityCard. orderId falls back to an empty string, and faceAuthType is sent as the
        // fixed value 8.
        final String name = getArguments().getString("name");
        final String idNumber = getArguments().getString("IdCard");
        HttpRequest.RequestBuilder builder = new HttpRequest.RequestBuilder(getContext())
                .setUrl(HttpUrl.parse("https://authcenter.example/authcenter/" + CertifyItem.ZHIMA.getPath() + "/auth"))
                .addParam("name", name).addParam("identityCard", idNumber)
                .addParam("orderId", getArguments().getString("orderId", ""))
                .addParam("faceAuthType", String.valueOf(8));
        // The manager adds its shared metadata parameters before the request is switched to POST
        // and built.
        FaceVerifyManager.getInstance(getActivity()).addMetaInfo(builder);
        builder.usePost().addInterceptor(new JsonResponseParser<ApiResponse<AuthResult>>(new TypeToken<ApiResponse<AuthResult>>() {
        }))
                .setListener(new ErrorHandler(getContext()))
                .setResponseListener(new ApiCallback(getContext()) {
                    @Override
                    public void onResponse(HttpRequest request, HttpRequest.HttpResult result) {
                        if (getView() == null) {
                            return;
                        }
                        // A 200 response whose status equals idcard_more_error goes to
                        // showAuthChoice with the first data item, and the default handling is
                        // skipped; any other result goes to the default ApiCallback handling.
                        if (result.code == 200) {
                            ApiResponse<AuthResult> response = (ApiResponse<AuthResult>) result.body;
                            if (response.getStatus() == ErrorCode.idcard_more_error.getCode()) {
                                AuthResult authResult = response.getData(0);
                                showAuthChoice(response.getMsg(), name, idNumber, authResult.getShen(), authResult.getTUID(), CertifyItem.ZHIMA.getId(), "0");
                                return;
                            }
                        }
                        super.onResponse(request, result);
                    }

                    @Override
                    protected void onSuccess(ApiResponse<?> apiResult) {
                        AuthResult authResult = (AuthResult) apiResult.getData(0);
                        // Verification is hosted by this fragment, and its outcome arrives in
                        // authCallback.
                        FaceVerifyManager.getInstance(getActivity()).start(IdentityFormFragment.this, authResult, authCallback);
                    }

                    @Override
                    protected void onError(int code, String msg) {
                        // Shows the server message, then reports its code as the result.
                        showDialog(msg);
                        finishWithResult(code);
                    }
                });
        authRequest = builder.build();
        authRequest.enqueue(CertifyApp.getInstance().getHttpClient());
    }

    /**
     * Asks the server for the verdict after verification; the order id and the parameters the
     * manager adds from authResult identify the attempt.
     */
    private void fetchAuthState(final AuthResult authResult) {
        HttpRequest.RequestBuilder builder = new HttpRequest.RequestBuilder(getContext())
                .setUrl(HttpUrl.parse("https://authcenter.example/authcenter/" + CertifyItem.ZHIMA.getPath() + "/getAuthState"))
                .addParam("orderId", getArguments().getString("orderId", ""))
                .addInterceptor(new JsonResponseParser<ApiResponse<AuthState>>(new TypeToken<ApiResponse<AuthState>>() {
                }))
                .setListener(new ErrorHandler(getContext()))
                .setResponseListener(new ApiCallback(getContext()) {
                    @Override
                    protected void onSuccess(ApiResponse<?> apiResult) {
                        if (getView() == null) {
                            return;
                        }
                        AuthState authState = (AuthState) apiResult.getData(0);

                        // Status 1 means passed. Any other status, or no state at all, leads to
                        // the error page, with clearOrder true only when doubt returns 1.
                        if (authState != null && authState.getStatus() == 1) {
                            showResult(ErrorCode.SUCCESS.getCode(), false);
                        } else {
                            showResult(ErrorCode.faceauth_error.getCode(), authState != null && authState.doubt() == 1);
                        }
                    }

                    @Override
                    protected void onError(int code, String msg) {
                        if (getView() == null) {
                            return;
                        }
                        // A failed query is shown as a face-auth failure with clearOrder false.
                        showResult(ErrorCode.faceauth_error.getCode(), false);
                    }
                });
        FaceVerifyManager.getInstance(getActivity()).addRequestParams(builder, authResult);
        this.authRequest = builder.build();
        this.authRequest.enqueue(CertifyApp.getInstance().getHttpClient());
    }

    /**
     * CANCEL is dropped: no result is reported and no state query runs. SUCCESS is reported as 0
     * and any other code as it is; for example, code 5 is reported as 5, and the state query still
     * runs.
     */
    private FaceVerifyManager.VerifyCallback authCallback = new FaceVerifyManager.VerifyCallback() {

        @Override
        public void onVerifyFinished(int code, final AuthResult authResult) {
            if (code != ErrorCode.CANCEL.getCode()) {
                finishWithResult(code == ErrorCode.SUCCESS.getCode() ? 0 : code);
                fetchAuthState(authResult);
            }
        }
    };

    /**
     * Reports errCode again before building the page. SUCCESS gives the success page with
     * FinishPageHandler; any other code gives the error page with CertifyPageHandler, with the
     * third text set only when clearOrder is true.
     */
    private void showResult(final int errCode, boolean clearOrder) {
        finishWithResult(errCode);
        final String name = getArguments().getString("name");
        final String idNumber = getArguments().getString("IdCard");
        Fragment fragment = null;
        if (errCode == ErrorCode.SUCCESS.getCode()) {
            fragment = ZhimaResultFragment.newInstance("认证成功", "完成认证", "", R.drawable.certify_zhima_success, FinishPageHandler.class.getName(), "", "bodyface");
        } else {
            fragment = ErrorResultFragment.newInstance("认证未通过!", "重新认证", clearOrder ? "无法认证" : "", R.drawable.certify_lisence_error, CertifyPageHandler.class.getName(), null, "bodyface");
        }
        // Writes into the bundle that newInstance attached, so the name, feedopt and ID number
        // reach the result page.
        Bundle bundle = fragment.getArguments();
        bundle.putString("name", name);
        bundle.putString("feedopt", "1");
        bundle.putString("identityCard", idNumber);
        replaceFragment(fragment, "result");
    }

}
