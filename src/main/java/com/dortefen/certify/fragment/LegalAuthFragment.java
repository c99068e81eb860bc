/*
 * Runs legal-person authentication for a company. The user fills in the legal person's name and ID
 * number and the company's name and code, and each field is checked as it is typed. Submitting
 * starts a chain of calls: /auth returns an AuthResult, and FaceVerifyManager runs face
 * verification with it. Its callback posts /submitLicense, and a status of 0 there leads to
 * /getAuthResult, whose answer picks the result fragment. enterpriseInfo comes from the arguments,
 * and authTask holds whichever request was enqueued last. Camera permission is requested on
 * creation, and if it is denied the fragment backs out after a dialog.
 */
package com.dortefen.certify.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.dortefen.certify.CertifyApp;
import com.dortefen.certify.CertifyItem;
import com.dortefen.certify.ErrorCode;
import com.dortefen.certify.R;
import com.dortefen.certify.WubaAgent;
import com.dortefen.certify.http.ApiCallback;
import com.dortefen.certify.http.ApiResponse;
import com.dortefen.certify.http.AlphaNumFilter;
import com.dortefen.certify.http.AuthResult;
import com.dortefen.certify.http.AuthState;
import com.dortefen.certify.http.EnterpriseInfo;
import com.dortefen.certify.http.HttpRequest;
import com.dortefen.certify.http.IdCardFilter;
import com.dortefen.certify.http.IdCardWatcher;
import com.dortefen.certify.http.InputValidator;
import com.dortefen.certify.http.MaxLengthWatcher;
import com.dortefen.certify.http.PermissionHelper;
import com.dortefen.certify.http.TypeToken;
import com.dortefen.certify.logic.CertifyPageHandler;
import com.dortefen.certify.logic.FaceVerifyManager;
import com.dortefen.certify.logic.FinishPageHandler;
import com.dortefen.certify.thrid.parsefull.impl.ErrorHandler;
import com.dortefen.certify.thrid.parsefull.impl.JsonResponseParser;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class LegalAuthFragment extends CertifyFragment implements TextWatcher, View.OnClickListener {
    private EditText legalNameEdit, legalIdEdit;
    private EditText companyNameEdit, companyCodeEdit;
    private CheckBox agreementCheck;
    private View authorizeButton;

    /**
     * Each validator is installed both as a TextWatcher and as an InputFilter on its field. Its
     * isValid() result drives both the red text colour and whether the authorize button is
     * enabled.
     */
    private InputValidator idCardWatcher;
    private InputValidator legalNameWatcher;
    private InputValidator companyNameWatcher;
    private InputValidator companyCodeWatcher;

    /**
     * Stays null when there are no arguments or the JSON fails to parse. In that case enterpriseID
     * and type are sent as empty strings.
     */
    private EnterpriseInfo enterpriseInfo;
    /**
     * Every request in the chain overwrites this field, so it only refers to the most recent one.
     */
    private HttpRequest authTask;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The answer arrives in onRequestPermissionsResult and is matched there by the same
        // request code, 13.
        PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 13);
        WubaAgent.getInstance().onAction("corporation", "show", "fillin");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.certify_fragment_legal, container, false);

        legalIdEdit = (EditText) root.findViewById(R.id.edt_legal_id);
        companyNameEdit = (EditText) root.findViewById(R.id.edt_company);
        legalNameEdit = (EditText) root.findViewById(R.id.edt_legal);
        companyCodeEdit = (EditText) root.findViewById(R.id.edt_company_code);
        agreementCheck = (CheckBox) root.findViewById(R.id.agreement);
        // Agreement is one of the five conditions for submitting, so toggling it must recompute
        // the button state.
        agreementCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSubmitState();
            }
        });

        root.findViewById(R.id.btn_help).setOnClickListener(this);

        // The same watcher object is registered as a listener and also placed in the filter array
        // after IdCardFilter. Filters run in array order, so IdCardFilter sees the input first.
        legalIdEdit.addTextChangedListener(idCardWatcher = new IdCardWatcher());
        legalIdEdit.setFilters(new InputFilter[]{new IdCardFilter(), idCardWatcher});
        // The fragment's own watcher is added after the validator. Listeners fire in the order
        // they were added, so afterTextChanged reads validity that has already been updated.
        legalIdEdit.addTextChangedListener(this);

        companyNameEdit.addTextChangedListener(companyNameWatcher = new MaxLengthWatcher(2));
        companyNameEdit.setFilters(new InputFilter[]{companyNameWatcher});
        companyNameEdit.addTextChangedListener(this);

        legalNameEdit.addTextChangedListener(legalNameWatcher = new MaxLengthWatcher(2));
        legalNameEdit.setFilters(new InputFilter[]{legalNameWatcher});
        legalNameEdit.addTextChangedListener(this);

        companyCodeEdit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        companyCodeEdit.addTextChangedListener(companyCodeWatcher = new AlphaNumFilter());
        companyCodeEdit.setFilters(new InputFilter[]{companyCodeWatcher});
        companyCodeEdit.addTextChangedListener(this);

        authorizeButton = root.findViewById(R.id.authorize_button);
        authorizeButton.setOnClickListener(this);

        legalIdEdit.setTextColor(getResources().getColor(R.color.certify_input));
        companyNameEdit.setTextColor(getResources().getColor(R.color.certify_input));
        legalNameEdit.setTextColor(getResources().getColor(R.color.certify_input));
        companyCodeEdit.setTextColor(getResources().getColor(R.color.certify_input));

        // This runs after all listeners are attached, so the prefilled text goes through
        // validation and updates the button state.
        fillFromArguments();

        return root;
    }

    /**
     * Every condition must hold. For example, four valid fields with the agreement unchecked still
     * leave the button disabled.
     */
    private void updateSubmitState() {
        boolean enable = idCardWatcher.isValid() &&
                companyNameWatcher.isValid() &&
                legalNameWatcher.isValid() &&
                companyCodeWatcher.isValid() &&
                agreementCheck.isChecked();

        authorizeButton.setEnabled(enable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, such as from an interrupted request, is ignored.
        if (grantResults.length == 0) {
            return;
        }

        // Only the first entry is checked because exactly one permission was requested.
        if (requestCode == 13 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            showDialog("没有获取相机权限", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming the dialog leaves this screen through the activity's back
                    // handling.
                    getActivity().onBackPressed();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("营业执照法人认证");
    }

    /**
     * Reads a JSON string stored under "q". A missing or empty value is skipped. Malformed JSON is
     * logged, and the form stays blank and editable.
     */
    private void fillFromArguments() {
        if (getArguments() != null) {
            String info = getArguments().getString("q");
            if (!TextUtils.isEmpty(info)) {
                try {
                    fillForm(new EnterpriseInfo(new JSONObject(info)));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Response callbacks check getView() before touching the UI, which covers replies that
        // arrive after the view is gone.
        authTask = null;
    }

    private void fillForm(EnterpriseInfo info) {
        if (info != null) {
            this.enterpriseInfo = info;
            legalNameEdit.setText(info.getUserName());
            legalIdEdit.setText(info.getUserCardNo());
            // A field stays editable only when its flag equals 0. Any other value locks the
            // prefilled text in place.
            legalNameEdit.setEnabled(info.getCan_legalPersonNameInput_no() == 0);
            legalIdEdit.setEnabled(info.getCan_legalPersonIdNoInput_no() == 0);

            companyNameEdit.setText(info.getCompanyName());
            companyCodeEdit.setText(info.getCompanyRegNo());
            companyNameEdit.setEnabled(info.getCan_corpNameInput_no() == 0);
            companyCodeEdit.setEnabled(info.getCan_corpNumberInput_no() == 0);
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
        // This one method is shared by the ID, company name, legal name and company code fields.
        // Only the ID and company code fields are turned red when invalid.
        if (!idCardWatcher.isValid()) {
            legalIdEdit.setTextColor(Color.RED);
        } else {
            legalIdEdit.setTextColor(getResources().getColor(R.color.certify_input));
        }

        if (!companyCodeWatcher.isValid()) {
            companyCodeEdit.setTextColor(Color.RED);
        } else {
            companyCodeEdit.setTextColor(getResources().getColor(R.color.certify_input));
        }

        updateSubmitState();
    }

    @Override
    public void onClick(View v) {
        // Opens the help page in a WebFragment on the back stack under "help". Using
        // commitAllowingStateLoss lets the commit go through even after state has been saved.
        if (v.getId() == R.id.btn_help) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();

            WebFragment fragment = new WebFragment();
            Bundle bundle = new Bundle();
            String url = "https://authcenter.example/authcenter/" + CertifyItem.LICENSE.getPath() + "/help";
            bundle.putString("q", url);
            fragment.setArguments(bundle);
            ft.replace(R.id.activity_certify, fragment);
            ft.addToBackStack("help");
            ft.commitAllowingStateLoss();
        } else {
            // Only the help button and the authorize button use this listener, so any other click
            // is a submit.
            WubaAgent.getInstance().onAction("corporation", "button", "fillinsubmit");

            // Posts the four form fields plus the enterprise ID and type. The reply is parsed as
            // ApiResponse<AuthResult>, and its data item 0 feeds face verification.
            HttpRequest.RequestBuilder builder = new HttpRequest.RequestBuilder(getContext())
                    .setUrl(HttpUrl.parse("https://authcenter.example/authcenter/" + CertifyItem.LegalAuth.getPath() + "/auth"))
                    .addParam("legalPersonName", legalNameEdit.getText().toString())
                    .addParam("legalPersonIdNo", legalIdEdit.getText().toString())
                    .addParam("corpName", companyNameEdit.getText().toString())
                    .addParam("corpNumber", companyCodeEdit.getText().toString())
                    .addParam("enterpriseID", enterpriseInfo != null ? enterpriseInfo.getEnterpriseID() : "")
                    .addParam("type", enterpriseInfo == null ? "" : enterpriseInfo.getType())
                    .setListener(new ErrorHandler(getContext()))
                    .addInterceptor(new JsonResponseParser(new TypeToken<ApiResponse<AuthResult>>() {
                    }))
                    .setResponseListener(new ApiCallback(getContext()) {
                        @Override
                        protected void onSuccess(ApiResponse<?> result) {
                            // If the view has been destroyed, the chain stops here and face
                            // verification is never started.
                            if (getView() == null) return;
                            AuthResult data = (AuthResult) result.getData(0);
                            FaceVerifyManager.getInstance(getActivity()).start(LegalAuthFragment.this, data, authCallback);
                        }

                        @Override
                        protected void onError(int errCode, String message) {
                            // The error code is recorded through finishWithResult even without a
                            // view. The dialog is shown only while the view exists.
                            finishWithResult(errCode);
                            if (getView() != null) showDialog(message);
                        }
                    }).usePost();

            // The meta info must be added before build(), or the request would go out without it.
            FaceVerifyManager.getInstance(getActivity()).addMetaInfo(builder);

            authTask = builder.build();
            authTask.enqueue(CertifyApp.getInstance().getHttpClient());
        }

    }

    /**
     * Sends no form parameters and parses the reply as ApiResponse<AuthState>. A status of 1 maps
     * to SUCCESS, while a null state or any other status maps to faceauth_error.
     */
    private void queryAuthResult() {
        authTask = new HttpRequest.RequestBuilder(getContext())
                .setUrl(HttpUrl.parse("https://authcenter.example/authcenter/" + CertifyItem.LegalAuth.getPath() + "/getAuthResult"))
                .addInterceptor(new JsonResponseParser(new TypeToken<ApiResponse<AuthState>>() {
                }))
                .setListener(new ErrorHandler(getContext()))
                .setResponseListener(new ApiCallback(getContext()) {

                    @Override
                    protected void onSuccess(ApiResponse<?> result) {
                        AuthState state = (AuthState) result.getData(0);
                        // ZHIMA is marked with status 1 before the outcome is checked, so this
                        // happens on both branches.
                        CertifyItem.ZHIMA.setStatus(1);
                        if (state != null && state.getStatus() == 1) {
                            showResult(ErrorCode.SUCCESS.getCode(), "");
                        } else {
                            showResult(ErrorCode.faceauth_error.getCode(), "");
                        }
                    }

                    @Override
                    protected void onError(int errCode, String message) {
                        showResult(ErrorCode.faceauth_error.getCode(), message);
                    }
                }).build();

        authTask.enqueue(CertifyApp.getInstance().getHttpClient());
    }

    /**
     * finishWithResult runs first and always runs, so the result is recorded even when no view is
     * left to show a page. Success opens ZhimaResultFragment with FinishPageHandler; any other
     * code opens ErrorResultFragment with CertifyPageHandler.
     */
    private void showResult(int result, String message) {
        finishWithResult(result);
        if (getView() == null) return;

        Fragment fragment;
        if (result == ErrorCode.SUCCESS.getCode()) {

            fragment = ZhimaResultFragment.newInstance("认证成功", "完成认证", "",
                    R.drawable.certify_zhima_success, FinishPageHandler.class.getName(), message, "corporation");
        } else {
            fragment = ErrorResultFragment.newInstance("认证未通过!", "重新认证", "",
                    R.drawable.certify_lisence_error, CertifyPageHandler.class.getName(), message, "corporation");
        }

        replaceFragment(fragment, "result");
    }

    /**
     * SUCCESS moves on to submitAuth. CANCEL does nothing and leaves the user on the form. Any
     * other code goes straight to the result page carrying that code.
     */
    private FaceVerifyManager.VerifyCallback authCallback = new FaceVerifyManager.VerifyCallback() {
        @Override
        public void onVerifyFinished(int code, AuthResult result) {
            if (ErrorCode.SUCCESS.getCode() == code) {
                submitAuth(result);

            } else if (code != ErrorCode.CANCEL.getCode()) {
                showResult(code, "");
            }
        }
    };

    /**
     * Reposts the current field values together with the verification parameters that
     * addRequestParams writes into the builder. A reply with status 0 triggers queryAuthResult;
     * any other status shows legalauth_error with the server's message.
     */
    private void submitAuth(AuthResult result) {
        HttpRequest.RequestBuilder builder = new HttpRequest.RequestBuilder(getContext())
                .setUrl(HttpUrl.parse("https://authcenter.example/authcenter/" + CertifyItem.LegalAuth.getPath() + "/submitLicense"))
                .addParam("corpName", companyNameEdit.getText().toString())
                .addParam("corpNumber", companyCodeEdit.getText().toString())
                .addParam("enterpriseID", enterpriseInfo != null ? enterpriseInfo.getEnterpriseID() : "")
                .addParam("legalPersonName", legalNameEdit.getText().toString())
                .addParam("legalPersonIdNo", legalIdEdit.getText().toString())
                .addParam("type", enterpriseInfo == null ? "" : enterpriseInfo.getType())
                .setListener(new ErrorHandler(getContext()))
                .addInterceptor(new JsonResponseParser(new TypeToken<ApiResponse<Object>>() {
                }))
                .setResponseListener(new ApiCallback(getContext()) {
                    @Override
                    protected void onSuccess(ApiResponse<?> result) {
                        if (getView() == null) return;
                        if (result.getStatus() == 0) {
                            queryAuthResult();
                        } else {
                            showResult(ErrorCode.legalauth_error.getCode(), result.getMsg());
                        }
                    }

                    @Override
                    protected void onError(int errCode, String message) {
                        // Transport or API errors skip the result query and show the page with the
                        // received code.
                        showResult(errCode, message);
                    }
                }).usePost();

        FaceVerifyManager.getInstance(getActivity()).addRequestParams(builder, result);
        authTask = builder.build();
        authTask.enqueue(CertifyApp.getInstance().getHttpClient());
    }
}
