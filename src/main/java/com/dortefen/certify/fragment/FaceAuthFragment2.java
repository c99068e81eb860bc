/*
 * Runs face verification: the user confirms name and identity number, the form posts an auth
 * request, and a successful reply's AuthResult is handed to FaceVerifyManager to start the face
 * check. When the check reports back through listener, the fragment passes the result to
 * finishWithResult and queries getAuthState, whose answer picks the success or the error page. A
 * cancelled check is ignored and the form stays in place. request holds the latest of these two
 * server calls.
 */
package com.dortefen.certify.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import com.dortefen.certify.http.IdCardFilter;
import com.dortefen.certify.http.IdCardWatcher;
import com.dortefen.certify.http.InputValidator;
import com.dortefen.certify.http.MaxLengthWatcher;
import com.dortefen.certify.http.TypeToken;
import com.dortefen.certify.http.UserInfo2;
import com.dortefen.certify.logic.CertifyPageHandler;
import com.dortefen.certify.logic.FaceVerifyManager;
import com.dortefen.certify.logic.FinishPageHandler;
import com.dortefen.certify.thrid.parsefull.impl.ErrorHandler;
import com.dortefen.certify.thrid.parsefull.impl.JsonResponseParser;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceAuthFragment2 extends CertifyFragment implements TextWatcher, View.OnClickListener {

    private EditText idEdit;
    private EditText nameEdit;
    private TextView promptView;
    private TextView authorizeButton;

    private InputValidator idValidator;
    private InputValidator nameValidator;

    private CheckBox agreementBox;

    private HttpRequest request;

    /**
     * Called by FaceVerifyManager when the face check ends. A CANCEL code does nothing; SUCCESS
     * becomes 0 for finishWithResult, any other code is passed unchanged, and in both cases the
     * server state is checked next.
     */
    FaceVerifyManager.VerifyCallback listener = new FaceVerifyManager.VerifyCallback() {
        @Override
        public void onVerifyFinished(int resultCode, AuthResult authResult) {
            if (resultCode != ErrorCode.CANCEL.getCode()) {
                finishWithResult(resultCode == ErrorCode.SUCCESS.getCode() ? 0 : resultCode);
                checkAuthState(authResult);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.certify_fragment_body, container, false);
        idEdit = (EditText) view.findViewById(R.id.credit_edit);
        nameEdit = (EditText) view.findViewById(R.id.name_edit);
        authorizeButton = (TextView) view.findViewById(R.id.authorize_button);
        promptView = (TextView) view.findViewById(R.id.prompt_title);
        agreementBox = (CheckBox) view.findViewById(R.id.agreement);
        agreementBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSubmitState();
            }
        });
        // Unlike the bank form there are no clear-button watchers; this fragment is still added
        // after the validators, so it reads their updated state.
        idEdit.addTextChangedListener(idValidator = new IdCardWatcher());
        idEdit.setFilters(new InputFilter[]{new IdCardFilter(), idValidator});
        idEdit.addTextChangedListener(this);
        nameEdit.setTextColor(getResources().getColor(R.color.certify_input));
        nameEdit.addTextChangedListener(nameValidator = new MaxLengthWatcher(2));
        nameEdit.setFilters(new InputFilter[]{nameValidator});
        nameEdit.addTextChangedListener(this);

        authorizeButton.setOnClickListener(this);
        return view;
    }

    private void updateSubmitState() {
        // Needs a valid identity number, a valid name and the checked agreement.
        authorizeButton.setEnabled(idValidator.isValid() && nameValidator.isValid() && agreementBox.isChecked());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fillFromArguments();
        WubaAgent.getInstance().onAction("bodyface", "show", "fillin");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume so the title comes back whenever this fragment returns to the front.
        getActivity().setTitle("人脸认证");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        request = null;
    }

    private void fillFromArguments() {
        if (getArguments() != null) {
            // Same "q" JSON contract as the bank form; invalid JSON is ignored and the fields stay
            // editable.
            String query = getArguments().getString("q");
            try {
                if (!TextUtils.isEmpty(query)) {
                    fillForm(new UserInfo2(new JSONObject(query)));
                }
            } catch (JSONException e) {
                // Ignore
            }
        }
    }

    private void fillForm(UserInfo2 info) {
        // Both values must be present; the prompt then switches to certify_tip_id_has and both
        // fields are locked.
        if (info != null && !TextUtils.isEmpty(info.getName()) && !TextUtils.isEmpty(info.getIdentityCard())) {
            promptView.setText(R.string.certify_tip_id_has);
            idEdit.setText(info.getIdentityCard());
            idEdit.setEnabled(false);
            nameEdit.setText(info.getName());
            nameEdit.setEnabled(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The identity number shows red while its validator rejects it, and the input colour
        // otherwise.
        if (!idValidator.isValid()) {
            idEdit.setTextColor(Color.RED);
        } else {
            idEdit.setTextColor(getResources().getColor(R.color.certify_input));
        }
        updateSubmitState();
    }

    @Override
    public void onClick(View v) {
        // Only authorizeButton is registered, so every click here is a submit.
        WubaAgent.getInstance().onAction("bodyface", "button", "fillinsubmit");
        // Read from the raw field text, which for a prefilled form is the locked argument values.
        final String name = nameEdit.getText().toString();
        final String idCard = idEdit.getText().toString();
        // faceAuthType comes from the arguments and is 1 when missing.
        HttpRequest.RequestBuilder builder = new HttpRequest.RequestBuilder(getContext())
                .setUrl(HttpUrl.parse("https://auth.example/authcenter/" + CertifyItem.ZHIMA.getPath() + "/auth"))
                .addParam("name", name)
                .addParam("identityCard", idCard)
                .addParam("faceAuthType", String.valueOf(getArguments().getInt("faceAuthType", 1)));
        // The face manager's metadata is added to the builder before the POST is built.
        FaceVerifyManager.getInstance(getActivity()).addMetaInfo(builder);
        builder.usePost()
                .addInterceptor(new JsonResponseParser<ApiResponse<AuthResult>>(
                        new TypeToken<ApiResponse<AuthResult>>() {
                        }))
                .setListener(new ErrorHandler(getContext()))
                .setResponseListener(new ApiCallback(getContext()) {
                    @Override
                    public void onResponse(HttpRequest request, HttpRequest.HttpResult result) {
                        if (result.code == 200) {
                            ApiResponse body = (ApiResponse) result.body;
                            // Same idcard_more_error branch as the bank form; the base onResponse
                            // is skipped for it.
                            if (body.getStatus() == ErrorCode.idcard_more_error.getCode()) {
                                AuthResult res = (AuthResult) body.getData(0);
                                showAuthChoice(body.getMsg(), name, idCard, res.getShen(), res.getTUID(),
                                        CertifyItem.ZHIMA.getId(), "0");
                                return;
                            }
                        }
                        super.onResponse(request, result);
                    }

                    @Override
                    protected void onSuccess(ApiResponse<?> result) {
                        AuthResult res = (AuthResult) result.getData(0);
                        // The face check starts with the AuthResult from this reply; its outcome
                        // arrives in listener.
                        FaceVerifyManager.getInstance(getActivity()).start(FaceAuthFragment2.this, res, listener);
                    }

                    @Override
                    protected void onFailure(int status, String msg) {
                        // Failure shows the message and reports the status but leaves the user on
                        // the form.
                        showDialog(msg);
                        finishWithResult(status);
                    }
                });
        request = builder.build();
        request.enqueue(CertifyApp.getInstance().getHttpClient());
    }


    private void checkAuthState(AuthResult authResult) {
        HttpRequest.RequestBuilder builder = new HttpRequest.RequestBuilder(getContext())
                .setUrl(HttpUrl.parse("https://auth.example/authcenter/" + CertifyItem.ZHIMA.getPath() + "/getAuthState"))
                .addInterceptor(new JsonResponseParser<ApiResponse<AuthState>>(
                        new TypeToken<ApiResponse<AuthState>>() {
                        }))
                .setResponseListener(new ApiCallback(getContext()) {
                    @Override
                    protected void onSuccess(ApiResponse<?> result) {
                        AuthState state = (AuthState) result.getData(0);
                        // ZHIMA status is set to 1 on any successful reply, before the returned
                        // state is inspected.
                        CertifyItem.ZHIMA.setStatus(1);
                        // Only a non-null state with status 1 passes. A state with status 0 and
                        // doubt 1 gives faceauth_error with loseFace true; a null state gives
                        // faceauth_error with loseFace false.
                        if (state == null || state.getStatus() != 1) {
                            onAuthResult(ErrorCode.faceauth_error.getCode(), state != null && state.doubt() == 1);
                        } else {
                            onAuthResult(ErrorCode.SUCCESS.getCode(), false);
                        }
                    }

                    @Override
                    protected void onFailure(int status, String msg) {
                        // A failed state query counts as a failed face check, without the loseFace
                        // text.
                        onAuthResult(ErrorCode.faceauth_error.getCode(), false);
                    }
                });
        // The manager's parameters go on after the listener is set and before build.
        FaceVerifyManager.getInstance(getActivity()).addRequestParams(builder, authResult);
        request = builder.build();
        request.enqueue(CertifyApp.getInstance().getHttpClient());
    }

    private void onAuthResult(int result, boolean loseFace) {
        // Reports the final code, after listener already passed on the verifier's result.
        finishWithResult(result);
        final String name = nameEdit.getText().toString();
        final String idCard = idEdit.getText().toString();
        // Success shows the success page; otherwise the error page, with the extra text only when
        // loseFace is true.
        Fragment resultFragment = result == ErrorCode.SUCCESS.getCode()
                ? ZhimaResultFragment.newInstance("认证成功", "完成认证",
                "", R.drawable.certify_zhima_success, FinishPageHandler.class.getName(),
                "", "bodyface")
                : ErrorResultFragment.newInstance("认证未通过!", "重新认证",
                loseFace ? "无法认证" : "", R.drawable.certify_lisence_error, CertifyPageHandler.class.getName(),
                null, "bodyface");
        // Name, identity number and feedopt "1" are added to the result page's arguments so they
        // travel with it.
        resultFragment.getArguments().putString("name", name);
        resultFragment.getArguments().putString("feedopt", "1");
        resultFragment.getArguments().putString("identityCard", idCard);
        replaceFragment(resultFragment, "result");
    }
}
