/*
 * Cancels a user's real-name certification. Name and id card come from UserInfo2 JSON in the "q"
 * argument, and the user picks a preset reason or types one. If the user has passed face
 * verification, a complaint is opened. Otherwise a cancel request is posted, FaceVerifyManager
 * runs face verification, requestCallback reports the outcome and asks getAuthState for the final
 * state, and showResult opens the success or failure page. cancelReason is shared between the
 * radio listener, the text watcher and onClick, which refuses to continue while it is empty.
 */
package com.dortefen.certify.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.dortefen.certify.http.PermissionHelper;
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

public class CancelAuthFragment extends CertifyFragment implements View.OnClickListener {
    private UserInfo2 userInfo;
    private EditText reasonInput;
    private RadioGroup reasonGroup;
    private HttpRequest httpTask;
    private String cancelReason, userName, idNumber;
    private TextView authorizeButton;
    /**
     * A CANCEL result is ignored, so the form stays as it was. Any other result is reported, with
     * the SUCCESS code mapped to 0 (SUCCESS gives finishWithResult(0); code 5 gives
     * finishWithResult(5)). The server is then asked for the actual state.
     */
    private FaceVerifyManager.VerifyCallback requestCallback = new FaceVerifyManager.VerifyCallback() {
        @Override
        public void onVerifyFinished(int resultCode, AuthResult result) {
            if (resultCode != ErrorCode.CANCEL.getCode()) {
                finishWithResult(resultCode == ErrorCode.SUCCESS.getCode() ?
                        0 : resultCode);
                checkAuthState(result);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.certify_fragment_cancel, container, false);
        view.findViewById(R.id.authorize_button).setOnClickListener(this);
        final TextView countView = (TextView) view.findViewById(R.id.cer_txt_count);
        reasonInput = (EditText) view.findViewById(R.id.cer_edt1);
        final View promptInput = view.findViewById(R.id.cer_input);
        reasonGroup = (RadioGroup) view.findViewById(R.id.cer_rg);
        reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // cer_rd_4 is the free-text option: the input shows and the typed text becomes the
                // reason. Other options use their button label as the reason.
                promptInput.setVisibility(checkedId == R.id.cer_rd_4 ? View.VISIBLE : View.GONE);
                if (checkedId == R.id.cer_rd_4) {
                    cancelReason = reasonInput.getText().toString();
                } else {
                    RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                    cancelReason = radioButton.getText().toString();
                }
            }
        });

        // The text only counts as the reason while the free-text option is checked. The counter
        // shows the untrimmed length, so "ab " displays 3/100字 while the stored reason is "ab".
        reasonInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int id = reasonGroup.getCheckedRadioButtonId();
                if (id == R.id.cer_rd_4) {
                    cancelReason = s.toString().trim();
                    countView.setText(String.format("%s/100字", s.length()));
                }
            }
        });

        // The button starts enabled or not according to the layout; bindUserInfo enables it once a
        // name and id card are present.
        authorizeButton = (TextView) view.findViewById(R.id.authorize_button);
        authorizeButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so authorizeButton already exists when bindUserInfo enables it.
        loadArguments();
        getActivity().setTitle("取消实名认证");
        WubaAgent.getInstance().onAction("cancelAuth", "show", "fillin");
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        this.httpTask = null;
    }

    /**
     * Empty or unparsable JSON is ignored silently: no dialog appears and userInfo stays unset.
     */
    private void loadArguments() {
        if (getArguments() != null) {
            String userInfo = getArguments().getString("q");
            if (!TextUtils.isEmpty(userInfo)) {
                try {
                    bindUserInfo(new UserInfo2(new JSONObject(userInfo)));
                } catch (JSONException ignore) {
                }
            }
        }
    }

    /**
     * Stores the info even if incomplete. A missing name or id card shows a failure dialog whose
     * button leaves the page.
     */
    private void bindUserInfo(UserInfo2 info) {
        this.userInfo = info;
        if (info != null && !TextUtils.isEmpty(info.getName())
                && !TextUtils.isEmpty(info.getIdentityCard())) {
            userName = info.getName();
            idNumber = info.getIdentityCard();
            authorizeButton.setEnabled(true);
        } else {
            showDialog("请求失败", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().onBackPressed();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        WubaAgent.getInstance().onAction("cancelAuth", "button", "otherAuth");
        // The prompt depends on the selection: free text chosen but empty asks for text; nothing
        // chosen asks for a reason.
        if (TextUtils.isEmpty(cancelReason)) {
            int id = reasonGroup.getCheckedRadioButtonId();
            showDialog(id == R.id.cer_rd_4 ? "请填写原因" : "请选择取消原因");
        } else {
            // "2" here matches the feedopt value showResult puts on the result page.
            if (userInfo.facePass()) {
                openComplaint(userName, idNumber, "", CertifyItem.ZHIMA.getId(),
                        "2", cancelReason);
            } else
                submitCancel();
        }
    }

    private void submitCancel() {
        // Camera permission is requested with code 13 before the request is built.
        PermissionHelper.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 13);
        HttpRequest.RequestBuilder builder = new HttpRequest.RequestBuilder(getContext())
                .setUrl(HttpUrl.parse("https://authcenter.example/authcenter/" + CertifyItem.ZHIMA.getPath() + "/auth"))
                .addParam("name", userName)
                .addParam("identityCard", idNumber)
                .addParam("cancelReason", cancelReason)
                .addParam("faceAuthType", String.valueOf(5));
        FaceVerifyManager.getInstance(getActivity()).addMetaInfo(builder)
                .usePost()
                .addInterceptor(new JsonResponseParser(new TypeToken<ApiResponse<AuthResult>>() {
                }))
                .setListener(new ErrorHandler(getContext()))
                .setResponseListener(new ApiCallback(getContext()) {

                    @Override
                    protected void onSuccess(ApiResponse<?> response) {
                        // The first data item must be an AuthResult; it starts face verification,
                        // whose outcome arrives in requestCallback.
                        AuthResult result = (AuthResult) response.getData(0);
                        FaceVerifyManager.getInstance(getActivity())
                                .start(CancelAuthFragment.this, result,requestCallback);
                    }

                    @Override
                    protected void onFailure(int code, String error) {
                        showDialog(error);
                        finishWithResult(code);
                    }
                });
        httpTask = builder.build();
        httpTask.enqueue(CertifyApp.getInstance().getHttpClient());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result from request code 23000 other than 1 pops the back stack down to the entry with
        // id 0, keeping that entry.
        if (resultCode != 1 && requestCode == 23000) {
            getActivity().getSupportFragmentManager().popBackStack(0, 0);
        }
    }

    /**
     * Sends faceAuthType "5", matching the value the cancel request sent. No ErrorHandler is
     * attached here, so failures only reach onFailure, which shows the failure page.
     */
    private void checkAuthState(AuthResult result) {
        HttpRequest.RequestBuilder builder = new HttpRequest.RequestBuilder(getContext())
                .setUrl(HttpUrl.parse("https://authcenter.example/authcenter/faceauth/getAuthState"))
                .addParam("faceAuthType", "5")
                .addInterceptor(new JsonResponseParser(new TypeToken<ApiResponse<AuthState>>() {
                }))
                .setResponseListener(new ApiCallback(getContext()) {

                    @Override
                    protected void onSuccess(ApiResponse<?> response) {
                        AuthState state = (AuthState) response.getData(0);
                        // ZHIMA's status is set to 1 whenever the state call succeeds, whatever
                        // the returned state is.
                        CertifyItem.ZHIMA.setStatus(1);
                        if (state != null && state.getStatus() == 1) {
                            showResult(ErrorCode.SUCCESS.getCode(), false);
                        } else {
                            // Any state other than 1, including a null state, counts as a failure;
                            // doubt() == 1 marks it as illegal, which adds "无法认证" to the failure
                            // page.
                            showResult(ErrorCode.faceauth_error.getCode(),
                                    state != null && state.doubt() == 1);
                        }
                    }

                    @Override
                    protected void onFailure(int code, String error) {
                        showResult(ErrorCode.faceauth_error.getCode(), false);
                    }
                });
        // Adds the verification parameters from the face result after the listener is set but
        // before build, so they are part of the built request.
        FaceVerifyManager.getInstance(getActivity()).addRequestParams(builder, result);
        httpTask = builder.build();
        httpTask.enqueue(CertifyApp.getInstance().getHttpClient());
    }

    /**
     * Reports the result first, then opens the result page. That page needs this fragment's
     * arguments and an arguments bundle from the newInstance/newInstance3 factories.
     */
    private void showResult(int resultCode, boolean illegal) {
        finishWithResult(resultCode);
        Fragment fragment;
        if (resultCode == ErrorCode.SUCCESS.getCode()) {
            fragment = ZhimaResultFragment.newInstance("已取消实名认证",
                    "取消实名认证成功",
                    "",
                    R.drawable.certify_zhima_success,
                    FinishPageHandler.class.getName(),
                    "",
                    "cancelAuth");
        } else {
            fragment = ErrorResultFragment.newInstance("取消实名认证失败",
                    "重试", illegal ? "无法认证" : "", R.drawable.certify_lisence_error,
                    CertifyPageHandler.class.getName(), null, "cancelAuth");
        }
        // Relies on the factory having set an arguments bundle, and on this fragment having
        // arguments, for the tuid and authtype copies.
        Bundle bundle = fragment.getArguments();
        bundle.putString("tuid", getArguments().getString("tuid"));
        bundle.putString("authtype", getArguments().getString("authtype"));
        bundle.putString("name", userName);
        bundle.putString("feedopt", "2");
        bundle.putString("cancelReason", cancelReason);
        bundle.putString("identityCard", idNumber);
        replaceFragment(fragment, "result");
    }
}
