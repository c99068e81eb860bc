/*
 * Collects public-account bank details (account name, id number, account number, bank, city,
 * branch) and posts them to the submitverify endpoint. The form is prefilled from BankInfo JSON in
 * the "q" argument. Each input gets its validator watcher before the fragment itself, so when
 * afterTextChanged calls updateSubmitState the validators have already seen the new text. The bank
 * comes back from PubAccountBankListFragment through onActivityResult with request code 2, and the
 * city comes from a CityPicker over RegionData. Success replaces this page with
 * PubAccountPayingFragment; failure reports the code and opens ResultFragment.
 */
package com.dortefen.certify.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dortefen.certify.CertifyApp;
import com.dortefen.certify.CertifyItem;
import com.dortefen.certify.R;
import com.dortefen.certify.WubaAgent;
import com.dortefen.certify.http.AlphaNumFilter;
import com.dortefen.certify.http.ApiCallback;
import com.dortefen.certify.http.ApiResponse;
import com.dortefen.certify.http.AuthResult;
import com.dortefen.certify.http.BankCardValidator;
import com.dortefen.certify.http.BankInfo;
import com.dortefen.certify.http.CityPicker;
import com.dortefen.certify.http.ClearButtonWatcher;
import com.dortefen.certify.http.HttpRequest;
import com.dortefen.certify.http.InputValidator;
import com.dortefen.certify.http.MaxLengthWatcher;
import com.dortefen.certify.http.RegionData;
import com.dortefen.certify.http.TypeToken;
import com.dortefen.certify.thrid.parsefull.impl.ErrorHandler;
import com.dortefen.certify.thrid.parsefull.impl.JsonResponseParser;

import java.util.List;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class BankCardFragment extends CertifyFragment implements TextWatcher, View.OnClickListener {

    private EditText nameInput, idInput;
    private EditText accountInput;
    private TextView bankNameView, bankCityView;
    private EditText branchInput;
    private TextView submitButton, promptTitle;
    /**
     * bizType tags every WubaAgent event sent from this page. cityId and bankId are sent as-is on
     * submit, while the displayed bank and city names reach the request through their validators.
     */
    private String cityId, cityName, bankId, bankName, bizType = "bankcard";
    /**
     * Supplies the province and city lists for the picker and maps a picked city name back to its
     * id.
     */
    private RegionData regionData = new RegionData();
    /**
     * Holds the pending submit request; onDestroyView drops it.
     */
    private HttpRequest submitTask;
    /**
     * Each validator is both the text watcher that judges its field and the source of the value
     * sent in submitBank through getValue().
     */
    private InputValidator nameValidator, idValidator, accountValidator,
            cityValidator, bankNameValidator, branchValidator;
    /**
     * Set in onViewCreated; onCreateView uses a local variable with the same name.
     */
    private View rootView;
    private CheckBox agreementCheck;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.certify_fragment_cbank, container, false);
        idInput = (EditText) rootView.findViewById(R.id.cer_edt_id);
        nameInput = (EditText) rootView.findViewById(R.id.cer_edt_name);
        accountInput = (EditText) rootView.findViewById(R.id.cer_edt_account);
        bankNameView = (TextView) rootView.findViewById(R.id.cer_edt_bank_name);
        bankCityView = (TextView) rootView.findViewById(R.id.cer_edt_bank_city);
        branchInput = (EditText) rootView.findViewById(R.id.cer_edt_bank_part);
        submitButton = (TextView) rootView.findViewById(R.id.authorize_button);
        promptTitle = (TextView) rootView.findViewById(R.id.prompt_title);
        agreementCheck = (CheckBox) rootView.findViewById(R.id.agreement);
        // The checkbox is not a text field, so toggling it must re-run the enable check itself.
        agreementCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSubmitState();
            }
        });

        // The assignment inside the call makes the same object the watcher, the object checked in
        // updateSubmitState and the one the clear-button watcher consults.
        idInput.addTextChangedListener(this.idValidator = new AlphaNumFilter());
        idInput.addTextChangedListener(new ClearButtonWatcher(idInput, idValidator));
        idInput.addTextChangedListener(this);

        nameInput.setTextColor(getResources().getColor(R.color.certify_input));
        // Validity of the name field comes from a MaxLengthWatcher built with 2; the bank, city
        // and branch fields use the same setup.
        nameInput.addTextChangedListener(this.nameValidator = new MaxLengthWatcher(2));
        nameInput.addTextChangedListener(new ClearButtonWatcher(nameInput, nameValidator));
        nameInput.addTextChangedListener(this);

        // The phone input type brings up a numeric keypad. setFilters replaces any existing
        // filters, so the digit filter and the card validator are the only input filters on this
        // field.
        accountInput.setInputType(InputType.TYPE_CLASS_PHONE);
        accountInput.addTextChangedListener(this.accountValidator = new BankCardValidator());
        accountInput.setFilters(new InputFilter[]{new DigitsKeyListener(), accountValidator});
        accountInput.addTextChangedListener(new ClearButtonWatcher(accountInput, accountValidator));
        accountInput.addTextChangedListener(this);

        // Bank name and city are only set by code (fillForm, the picker, onActivityResult), so
        // they get no clear button, but their watchers still feed the enable check.
        bankNameView.addTextChangedListener(this.bankNameValidator = new MaxLengthWatcher(2));
        bankNameView.addTextChangedListener(this);

        bankCityView.addTextChangedListener(this.cityValidator = new MaxLengthWatcher(2));
        bankCityView.addTextChangedListener(this);

        branchInput.addTextChangedListener(this.branchValidator = new MaxLengthWatcher(2));
        branchInput.addTextChangedListener(new ClearButtonWatcher(branchInput, branchValidator));
        branchInput.addTextChangedListener(this);
        submitButton.setOnClickListener(this);
        bankCityView.setOnClickListener(this);
        bankNameView.setOnClickListener(this);
        // Runs after every watcher is attached, so prefilled text goes through the validators and
        // can enable the button at once.
        loadBankInfo();
        return rootView;
    }

    /**
     * Enabled only when all six validators accept their field and the agreement is checked; any
     * empty or rejected field keeps the button disabled.
     */
    private void updateSubmitState() {
        submitButton.setEnabled(idValidator.isValid()
                && nameValidator.isValid()
                && accountValidator.isValid()
                && cityValidator.isValid()
                && bankNameValidator.isValid()
                && branchValidator.isValid()
                && bankNameValidator.isValid() && agreementCheck.isChecked());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
        // onResume runs after this and sets a different title, so this one is only briefly
        // visible.
        getActivity().setTitle("对公账号");
        WubaAgent.getInstance().onAction(bizType, "show", "fillin");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.submitTask = null;
    }

    private void loadBankInfo() {
        // The "q" argument holds BankInfo JSON. Bank name, bank id, city id and city name are taken from it
        // only while bankName is null, so a bank already picked survives when the view is rebuilt.
        // Empty or unparsable JSON leaves the form blank.
        if (getArguments() != null) {
            String ocrInfo = getArguments().getString("q");
            try {
                if (!TextUtils.isEmpty(ocrInfo)) {
                    BankInfo info = new BankInfo(new JSONObject(ocrInfo));
                    if (bankName == null) {
                        bankName = info.getBankName();
                        bankId = info.getBankId();
                        cityId = info.getCityId();
                        cityName = info.getCityName();
                    }
                    fillForm(info);
                }
            } catch (JSONException ignore) {
            }
        }
    }

    /**
     * Bank and city names come from the fields rather than from info, so a bank picked earlier is
     * shown instead of the one in the JSON.
     */
    private void fillForm(BankInfo info) {
        idInput.setText(info.getNumber());
        bankNameView.setText(bankName);
        branchInput.setText(info.getBankBranchName());
        bankCityView.setText(cityName);
        accountInput.setText(info.getAccountNumber());
        nameInput.setText(info.getAccountName());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Called for every change in any of the six fields, keeping the button state current.
        updateSubmitState();
    }

    @Override
    public void onClick(View v) {
        // Dispatch compares view identity because one listener serves the submit button, the city
        // field and the bank field.
        if (v == submitButton)
            submitBank();
        else if (v == bankCityView) {
            List<String> provinces = regionData.getProvinces();
            CityPicker picker = new CityPicker.CityPickerBuilder(getContext(), new CityPicker.OnCityPickedListener() {
                @Override
                public void onCityPicked(int pid, int cid, int did, View view) {
                    // pid and cid index the province and city lists given to setPicker; the third
                    // index is unused because no third list is supplied. The id is then looked up
                    // from the city name.
                    String city = regionData.getCity().get(pid).get(cid);
                    cityName = city;
                    bankCityView.setText(city);
                    cityId = String.valueOf(regionData.getCityId(city));
                }
            }).build();
            picker.setPicker(provinces, regionData.getCity(), null);
            picker.show();
        } else if (v == bankNameView) {
            // Request code 2 here is the code onActivityResult checks before taking the bank name
            // and id.
            PubAccountBankListFragment bankList = new PubAccountBankListFragment();
            bankList.setTargetFragment(this, 2);
            replaceFragment(bankList, "bank");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("对公账号认证");
    }

    private void submitBank() {
        WubaAgent.getInstance().onAction(bizType, "button", "fillinsubmit");
        // Values come from the validators, not straight from the views; cityId and bankId come
        // from the fields set by the JSON, the picker or the bank list.
        String name = nameValidator.getValue(), idNo = idValidator.getValue();
        String account = accountValidator.getValue(), city = cityValidator.getValue();
        String bank = bankNameValidator.getValue(), branch = branchValidator.getValue();
        this.submitTask = new HttpRequest.RequestBuilder(getContext())
                .setUrl(HttpUrl.parse("https://authcenter.example/authcenter/" +
                        CertifyItem.PUBACCOUNT.getPath() + "/submitverify"))
                .addParam("accountName", name)
                .addParam("number", idNo)
                .addParam("accountNumber", account)
                .addParam("cityName", city)
                .addParam("cityId", cityId)
                .addParam("bankId", bankId)
                .addParam("bankBranchName", branch)
                .addParam("bankName", bank)
                .usePost()
                .addInterceptor(new JsonResponseParser(new TypeToken<ApiResponse<AuthResult>>() {
                }))
                .setListener(new ErrorHandler(getContext()))
                .setResponseListener(new ApiCallback(getContext()) {

                    @Override
                    protected void onSuccess(ApiResponse<?> response) {
                        onSubmitSuccess(0, "");
                    }

                    @Override
                    protected void onFailure(int code, String error) {
                        onSubmitError(code, error);
                    }
                })
                .build();
        this.submitTask.enqueue(CertifyApp.getInstance().getHttpClient());
    }

    private void onSubmitSuccess(int code, String error) {
        replaceFragment(new PubAccountPayingFragment(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 0 is taken as a pick. If the "id" extra is missing, String.valueOf
        // turns null into the four-character string "null", which is then sent as bankId.
        if (requestCode == 2 && resultCode == 0) {
            bankName = data.getStringExtra("name");
            bankNameView.setText(bankName);
            bankId = String.valueOf(data.getStringExtra("id"));
        }
    }

    private void onSubmitError(int code, String error) {
        // The failure code is reported before the result page replaces this one.
        finishWithResult(code);
        ResultFragment fragment = new ResultFragment();
        Bundle bundle = new Bundle();
        bundle.putString("q", error);
        // 1: failure page with the retry button
        bundle.putInt("code", 1);
        // With "try" false, pressing the retry button on ResultFragment goes back instead of
        // re-fetching the form data.
        bundle.putBoolean("try", false);
        fragment.setArguments(bundle);
        replaceFragment(fragment, "");
    }
}
