/*
 * Runs a bank-card verification form: the user enters identity number, name, card number and
 * phone, requests an SMS code, then submits everything for authentication. Each input gets a
 * validator that is both its text watcher and an input filter, and the fragment itself watches
 * every field so the submit button is enabled only while all validators pass and the agreement is
 * checked. Requesting a code stores the returned rid and starts a 120-second countdown driven by
 * CountdownHandler messages; submitting sends that rid with the code. The outcome is either a
 * choice dialog for the idcard_more_error status or a success or error page that replaces this
 * fragment.
 */
package com.dortefen.certify.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.dortefen.certify.http.BankCardValidator;
import com.dortefen.certify.http.ClearButtonWatcher;
import com.dortefen.certify.http.HttpRequest;
import com.dortefen.certify.http.IdCardFilter;
import com.dortefen.certify.http.IdCardWatcher;
import com.dortefen.certify.http.InputValidator;
import com.dortefen.certify.http.JsonResponse;
import com.dortefen.certify.http.MaxLengthWatcher;
import com.dortefen.certify.http.PhoneValidator;
import com.dortefen.certify.http.TypeToken;
import com.dortefen.certify.http.UserInfo2;
import com.dortefen.certify.logic.CertifyPageHandler;
import com.dortefen.certify.logic.FinishPageHandler;
import com.dortefen.certify.thrid.parsefull.impl.ErrorHandler;
import com.dortefen.certify.thrid.parsefull.impl.JsonResponseParser;

import java.lang.ref.WeakReference;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class BankAuthFragment extends CertifyFragment implements TextWatcher, View.OnClickListener {

    private EditText idEdit;
    private EditText nameEdit;
    private EditText accountEdit;
    private EditText phoneEdit;
    private EditText codeEdit;
    private TextView promptView;
    private TextView authorizeButton;
    private TextView codeButton;

    private InputValidator idValidator;
    private InputValidator nameValidator;
    private InputValidator accountValidator;
    private InputValidator phoneValidator;
    private InputValidator codeValidator;

    private CheckBox agreementBox;

    /**
     * Most recent getCaptcha or auth request; each send replaces it and onDestroyView clears it.
     */
    private HttpRequest request;

    /**
     * Posts the one-second countdown ticks; message what 1 carries the remaining seconds in arg1.
     */
    private Handler handler;

    /**
     * Seconds left on the code button; 0 means no countdown is running.
     */
    private int countdown;
    /**
     * Page key used for every event reported here and handed to the result pages.
     */
    private String actionPage = "bankcard";

    /**
     * Request id from the last successful getCaptcha reply, sent back with the auth request; null
     * until a code has been requested.
     */
    private String rid;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than onCreateView so it outlives view recreation; it holds
        // the fragment only weakly.
        handler = new CountdownHandler(this);
        // Without this, onCreateOptionsMenu is not called and the bank list item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_bank, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item shows the list of supported banks in place of this form.
        if (item.getItemId() == R.id.action_bank) {
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            BankListFragment bankList = new BankListFragment();
            transaction.replace(R.id.activity_certify, bankList);
            // The back stack entry lets Back return to the form with its entries.
            transaction.addToBackStack("banklist");
            // Commits even after the activity state was saved, accepting that the transaction may
            // be lost on restore.
            transaction.commitAllowingStateLoss();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.certify_fragment_bank, container, false);
        idEdit = (EditText) view.findViewById(R.id.cer_edt_id);
        nameEdit = (EditText) view.findViewById(R.id.cer_edt_name);
        accountEdit = (EditText) view.findViewById(R.id.cer_edt_account);
        phoneEdit = (EditText) view.findViewById(R.id.cer_edt_phone);
        codeEdit = (EditText) view.findViewById(R.id.cer_edt_code);
        authorizeButton = (TextView) view.findViewById(R.id.authorize_button);
        codeButton = (TextView) view.findViewById(R.id.txt_code);
        promptView = (TextView) view.findViewById(R.id.prompt_title);
        agreementBox = (CheckBox) view.findViewById(R.id.agreement);
        agreementBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSubmitState();
            }
        });
        // Every field follows the same pattern: validator as watcher and filter, a
        // ClearButtonWatcher tied to that validator, then this fragment as the last watcher, so
        // updateSubmitState reads validator state after the validators have seen the edit.
        idEdit.addTextChangedListener(idValidator = new IdCardWatcher());
        // setFilters replaces any filters the field already had, leaving only these two.
        idEdit.setFilters(new InputFilter[]{new IdCardFilter(), idValidator});
        idEdit.addTextChangedListener(new ClearButtonWatcher(idEdit, idValidator));
        idEdit.addTextChangedListener(this);
        nameEdit.setTextColor(getResources().getColor(R.color.certify_input));
        nameEdit.addTextChangedListener(nameValidator = new MaxLengthWatcher(2));
        nameEdit.setFilters(new InputFilter[]{nameValidator});
        nameEdit.addTextChangedListener(new ClearButtonWatcher(nameEdit, nameValidator));
        nameEdit.addTextChangedListener(this);
        // The phone input type brings up a numeric keypad; the DigitsKeyListener filter below is
        // what limits entries to digits.
        accountEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        accountEdit.addTextChangedListener(accountValidator = new BankCardValidator());
        accountEdit.setFilters(new InputFilter[]{new DigitsKeyListener(), accountValidator});
        accountEdit.addTextChangedListener(new ClearButtonWatcher(accountEdit, accountValidator));
        accountEdit.addTextChangedListener(this);
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneEdit.addTextChangedListener(phoneValidator = new PhoneValidator());
        phoneEdit.setFilters(new InputFilter[]{new DigitsKeyListener(), phoneValidator});
        phoneEdit.addTextChangedListener(new ClearButtonWatcher(phoneEdit, phoneValidator));
        phoneEdit.addTextChangedListener(this);
        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // This validator watches the text, but unlike the others it is not among the field's
        // filters.
        codeEdit.addTextChangedListener(codeValidator = new MaxLengthWatcher(4));
        codeEdit.setFilters(new InputFilter[]{new DigitsKeyListener()});
        codeEdit.addTextChangedListener(new ClearButtonWatcher(codeEdit, codeValidator));
        codeEdit.addTextChangedListener(this);

        // Only these two views use this listener, which onClick relies on.
        authorizeButton.setOnClickListener(this);
        codeButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up a countdown interrupted by onPause; paused at 87 seconds, ticking restarts from
        // 87.
        if (countdown != 0) {
            startCountdown(countdown);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops pending ticks so nothing touches the views while paused; countdown keeps its value
        // for onResume.
        handler.removeMessages(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view exists because fillForm writes into the edit fields.
        fillFromArguments();
        getActivity().setTitle("银行卡认证");
        WubaAgent.getInstance().onAction(actionPage, "show", "fillin");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference to the last request along with the view.
        request = null;
    }

    private void updateSubmitState() {
        // All five validators and the agreement box must pass; any single invalid field keeps
        // submission disabled.
        authorizeButton.setEnabled(idValidator.isValid() && nameValidator.isValid()
                && accountValidator.isValid() && codeValidator.isValid() && phoneValidator.isValid() && agreementBox.isChecked());
    }

    private void fillFromArguments() {
        if (getArguments() != null) {
            // Argument "q" is expected to hold a JSON object describing the user; a parse error
            // leaves the form empty and editable.
            final String query = getArguments().getString("q");
            if (!TextUtils.isEmpty(query)) {
                try {
                    fillForm(new UserInfo2(new JSONObject(query)));
                } catch (JSONException e) {
                    // Ignore
                }
            }
        }
    }

    private void fillForm(UserInfo2 info) {
        // Prefills only when both name and identity number are present; those two fields are then
        // locked and the prompt hidden.
        if (info != null && !TextUtils.isEmpty(info.getName()) && !TextUtils.isEmpty(info.getIdentityCard())) {
            promptView.setVisibility(View.GONE);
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

        // Fires for edits in any of the five fields, since this fragment watches them all.
        updateSubmitState();
    }


    @Override
    public void onClick(View v) {
        // Any other click comes from codeButton, the only other view registered with this
        // listener.
        if (v == authorizeButton) {
            submitAuth();
        } else {
            requestCaptcha();
        }
    }

    private void requestCaptcha() {
        // The number is taken from the phone validator, not from the raw field text.
        final String mobile = phoneValidator.getValue();
        request = new HttpRequest.RequestBuilder(getContext())
                .setUrl(HttpUrl.parse("https://auth.example/authcenter/" + CertifyItem.BANK.getPath() + "/getCaptcha"))
                .addParam("mobile", mobile)
                .usePost()
                .addInterceptor(new JsonResponseParser<ApiResponse<JsonResponse>>(
                        new TypeToken<ApiResponse<JsonResponse>>() {
                        }))
                .setListener(new ErrorHandler(getContext()))
                .setResponseListener(new ApiCallback(getContext()) {
                    @Override
                    protected void onSuccess(ApiResponse<?> result) {
                        // The rid must be kept: submitAuth sends it along with the code.
                        JsonResponse info = (JsonResponse) result.getData(0);
                        rid = info.rid();
                        // While counting, the phone field and the code button stay disabled.
                        startCountdown(120);

                    }

                    @Override
                    protected void onFailure(int status, String msg) {
                        // On failure only the message is shown; no countdown starts, so the button
                        // stays usable.
                        showDialog(msg);
                    }
                }).build();
        request.enqueue(CertifyApp.getInstance().getHttpClient());
    }

    private void submitAuth() {
        WubaAgent.getInstance().onAction(actionPage, "button", "fillinsubmit");
        // Values come from the validators rather than from the raw field text.
        final String name = nameValidator.getValue();
        final String idCard = idValidator.getValue();
        final String bankNo = accountValidator.getValue();
        final String code = codeValidator.getValue();
        final String mobile = phoneValidator.getValue();
        request = new HttpRequest.RequestBuilder(getContext())
                .setUrl(HttpUrl.parse("https://auth.example/authcenter/" + CertifyItem.BANK.getPath() + "/auth"))
                .addParam("name", name)
                .addParam("identityCard", idCard)
                .addParam("bankNo", bankNo)
                .addParam("mobile", mobile)
                .addParam("rid", rid)
                .addParam("code", code)
                .usePost()
                .addInterceptor(new JsonResponseParser<ApiResponse<AuthResult>>(
                        new TypeToken<ApiResponse<AuthResult>>() {
                        }))
                .setListener(new ErrorHandler(getContext()))
                .setResponseListener(new ApiCallback(getContext()) {
                    @Override
                    public void onResponse(HttpRequest request, HttpRequest.HttpResult result) {
                        // An HTTP 200 whose body status equals idcard_more_error is handled here
                        // and returns early, so the base onResponse does not run for it.
                        if (result.code == 200) {
                            ApiResponse body = (ApiResponse) result.body;
                            if (body.getStatus() == ErrorCode.idcard_more_error.getCode()) {
                                AuthResult res = (AuthResult) body.getData(0);
                                // Passes the server message, the submitted name and identity
                                // number, the shen and TUID values from the result, and the ZHIMA
                                // item id.
                                showAuthChoice(body.getMsg(), name, idCard, res.getShen(), res.getTUID(),
                                        CertifyItem.ZHIMA.getId(), "0");
                                return;
                            }
                        }
                        super.onResponse(request, result);
                    }

                    @Override
                    protected void onSuccess(ApiResponse<?> result) {
                        // Success carries no message, so the result page gets an empty one.
                        onAuthResult(0, "");
                    }

                    @Override
                    protected void onFailure(int status, String msg) {
                        onAuthResult(status, msg);
                    }
                }).build();
        request.enqueue(CertifyApp.getInstance().getHttpClient());
    }

    private void onAuthResult(int result, String msg) {
        // Stops any running code countdown and re-enables the phone field and code button before
        // leaving the form.
        startCountdown(0);
        // 0 means success; any other status is passed on unchanged.
        finishWithResult(result != 0 ? result : 0);
        // Zero shows the success page with FinishPageHandler, anything else the error page with
        // CertifyPageHandler; both carry msg and actionPage and replace this fragment under tag
        // "result".
        replaceFragment(result == 0 ? ZhimaResultFragment.newInstance("认证成功", "完成认证",
                "", R.drawable.certify_zhima_success, FinishPageHandler.class.getName(),
                msg, actionPage)
                : ErrorResultFragment.newInstance("认证未通过!", "重新认证", "",
                R.drawable.certify_lisence_error, CertifyPageHandler.class.getName(), msg, actionPage), "result");
    }

    private void startCountdown(int seconds) {
        // Clears any pending tick first so only one chain of messages runs, even when a new
        // countdown starts midway.
        handler.removeMessages(1);
        // kept so that onResume can continue the countdown after a pause
        countdown = seconds;
        // A hint is shown only while the text is empty, so "120s" appears during counting and is
        // hidden once the button text is set again at 0.
        codeButton.setHint(String.format("%ss", seconds));
        if (seconds > 0) {
            codeButton.setText("");
            phoneEdit.setEnabled(false);
            codeButton.setEnabled(false);
            // Each tick schedules the next with one second less: 120 posts 119 after 1000 ms, down
            // to 0, which takes the else branch and schedules nothing.
            handler.sendMessageDelayed(Message.obtain(null, 1, seconds - 1, 0), 1000);
        } else {
            phoneEdit.setEnabled(true);
            codeButton.setText("立即获取");
            codeButton.setEnabled(true);
        }
    }

    /**
     * Drives the countdown by calling startCountdown with each message's arg1.
     */
    private static class CountdownHandler extends Handler {

        /**
         * Weak, so delayed messages don't keep a destroyed fragment reachable; once the reference
         * is cleared a tick does nothing.
         */
        private WeakReference<BankAuthFragment> ownerRef;

        public CountdownHandler(BankAuthFragment fragment) {
            ownerRef = new WeakReference<BankAuthFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (ownerRef != null && ownerRef.get() != null) {
                ownerRef.get().startCountdown(msg.arg1);
            }
        }
    }
}
