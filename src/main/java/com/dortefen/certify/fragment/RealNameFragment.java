/*
 * Real-name form: the user types an ID number and a name, ticks an agreement box and submits.
 * Validators on both fields, together with the box, decide whether the submit button is enabled,
 * and an invalid ID turns the text red. Submitting POSTs both values. A normal success opens a web
 * page at the returned URL, while the idcard_more_error status is caught early and turned into the
 * identity-choice dialog from CertifyFragment. Values passed in the "q" argument prefill both
 * fields and lock them.
 */
package com.dortefen.certify.fragment;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.dortefen.certify.http.HttpRequest;
import com.dortefen.certify.http.IdCardFilter;
import com.dortefen.certify.http.IdCardWatcher;
import com.dortefen.certify.http.InputValidator;
import com.dortefen.certify.http.MaxLengthWatcher;
import com.dortefen.certify.http.RealNameData;
import com.dortefen.certify.http.TypeToken;
import com.dortefen.certify.http.UserInfo2;
import com.dortefen.certify.thrid.parsefull.impl.ErrorHandler;
import com.dortefen.certify.thrid.parsefull.impl.JsonResponseParser;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名制
 */

public class RealNameFragment extends CertifyFragment implements TextWatcher, View.OnClickListener{
    private EditText idEdit;
    private EditText nameEdit;
    private CheckBox agreementBox;
    private TextView authorizeButton;
    private TextView promptTitle;

    /**
     * Both validators are read by updateSubmitState and afterTextChanged, so they are created in
     * onCreateView before any text change can fire.
     */
    private InputValidator idCardWatcher;
    private InputValidator nameWatcher;

    /**
     * Event tag for the logged actions, also passed to the web result page under "page".
     */
    private String pageTag = "zhima";

    private HttpRequest request;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.certify_fragment_realname, container, false);

        idEdit = (EditText) view.findViewById(R.id.credit_edit);
        nameEdit = (EditText) view.findViewById(R.id.name_edit);
        authorizeButton = (TextView) view.findViewById(R.id.authorize_button);
        promptTitle = (TextView)view.findViewById(R.id.prompt_title);

        agreementBox = (CheckBox)view.findViewById(R.id.agreement);
        agreementBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSubmitState();
            }
        });

        // The validator is registered before this fragment as a watcher, so it has already seen
        // the new text when afterTextChanged checks isValid; the name field follows the same
        // order.
        idEdit.addTextChangedListener(idCardWatcher = new IdCardWatcher());
        // IdCardFilter runs first, then the same IdCardWatcher instance acts as a second input
        // filter, so the cast needs it to implement InputFilter.
        idEdit.setFilters(new InputFilter[]{new IdCardFilter(), (InputFilter) idCardWatcher});
        idEdit.addTextChangedListener(this);
        nameEdit.addTextChangedListener(nameWatcher = new MaxLengthWatcher(2));
        nameEdit.addTextChangedListener(this);
        authorizeButton.setOnClickListener(this);

        WubaAgent.getInstance().onAction(pageTag, "show", "fillin");

        // Runs after the watchers are attached, so setText on prefilled values goes through
        // validation and updates the button.
        fillFromArguments();

        return view;
    }

    private void updateSubmitState() {
        // All three must hold; for example a valid ID and name with the box unticked keep the
        // button disabled.
        authorizeButton.setEnabled(idCardWatcher.isValid() && nameWatcher.isValid() && agreementBox.isChecked());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle("芝麻实名认证");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Acts only on request code 33 when its first permission was denied; an empty result
        // array, which Android delivers for an interrupted request, is ignored.
        if (grantResults.length != 0 && requestCode == 33 && grantResults[0] !=
                PackageManager.PERMISSION_GRANTED) {
            showDialog("没有获取相机权限", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().onBackPressed();
                }
            });
        }
    }

    private void fillFromArguments() {
        if (getArguments() != null) {
            String q = getArguments().getString("q");

            // Only null is skipped here; an empty string reaches JSONObject, throws and is
            // swallowed, which leaves the fields editable.
            if (q != null) {
                try {
                    UserInfo2 identity = new UserInfo2(new JSONObject(q));
                    fillIdentity(identity);
                } catch (JSONException e) {
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        request = null;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!idCardWatcher.isValid()) {
            // Opaque red marks an invalid ID, and a valid one returns to the normal input color.
            idEdit.setTextColor(0xffff0000);
        } else {
            idEdit.setTextColor(getResources().getColor(R.color.certify_input));
        }

        updateSubmitState();
    }

    private void fillIdentity(UserInfo2 userInfo) {
        // The fields are filled and locked only when both values are present; a partial identity
        // leaves both editable and empty.
        if (userInfo != null && !TextUtils.isEmpty(userInfo.getName()) && !TextUtils.isEmpty(userInfo.getIdentityCard())) {
            idEdit.setText(userInfo.getIdentityCard());
            idEdit.setEnabled(false);
            nameEdit.setText(userInfo.getName());
            nameEdit.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        WubaAgent.getInstance().onAction(pageTag, "button", "fillinsubmit");

        // Held as finals because the response callback reuses them for the identity-choice dialog.
        final String name = nameEdit.getText().toString();
        final String iden = idEdit.getText().toString();

        request = new HttpRequest.RequestBuilder(getContext())
                .setUrl(HttpUrl.parse("https://authcenter.example/authcenter/" + CertifyItem.REALNAME.getPath() + "/auth"))
                .addParam("name", name)
                .addParam("identityCard", iden)
                .usePost()
                .addInterceptor(new JsonResponseParser(new TypeToken<ApiResponse<RealNameData>>() {
                }))
                .setListener(new ErrorHandler(getContext()))
                .setResponseListener(new ApiCallback(getContext()) {
                    @Override
                    protected void onSuccess(ApiResponse<?> response) {
                        RealNameData result = (RealNameData) response.getData(0);
                        // The returned URL is shown in a web page pushed under the "result" tag.
                        openResult(result.getUrl());
                    }

                    @Override
                    public void onResponse(HttpRequest request, HttpRequest.HttpResult result) {
                        // Checks the raw response before ApiCallback's own handling: an HTTP 200
                        // body whose status is idcard_more_error opens the choice dialog and
                        // returns without passing the response to the superclass. Every other
                        // response, including other statuses, goes to super.
                        if (result.code == 200) {
                            ApiResponse<RealNameData> r = (ApiResponse<RealNameData>) result.body;
                            if (r.getStatus() == ErrorCode.idcard_more_error.getCode()) {
                                RealNameData realNameData = r.getData(0);
                                // getShen() becomes isRetry and picks the follow-up screen;
                                // authtype is the ZHIMA item's id and feedopt is fixed at "0".
                                showAuthChoice(r.getMsg(), name, iden, realNameData.getShen(), realNameData.getTUID(), CertifyItem.ZHIMA.getId(), "0");
                                return;
                            }
                        }
                        super.onResponse(request, result);
                    }

                    @Override
                    protected void onError(int code, String e) {
                        showDialog(e);
                        // A failure shows the message and reports the code to the activity,
                        // leaving the form in place.
                        finishWithResult(code);
                    }
                }).build();
        request.enqueue(CertifyApp.getInstance().getHttpClient());
    }

    private void openResult(String url) {
        WebFragment resultFragment = new WebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("q", url);
        bundle.putString("page", pageTag);
        resultFragment.setArguments(bundle);
        replaceFragment(resultFragment, "result");
    }
}
