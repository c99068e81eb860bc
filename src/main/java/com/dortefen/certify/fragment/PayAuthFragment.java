/*
 * Collects a name and an ID number and checks both as the user types, enabling submit only when
 * both are valid and the agreement box is checked. Submitting posts them to the getAppPay
 * endpoint. One error status leads to showAuthChoice; a success turns the server's fields into an
 * Order and starts the payment SDK. The SDK's result returns through a weakly held callback to
 * showResult. showResult reports a code through finishWithResult and replaces this page with a
 * success or error page. Fields can be prefilled and locked from a JSON "q" argument, and the app
 * id comes from manifest meta-data.
 */
package com.dortefen.certify.fragment;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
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

import com.pay58.sdk.api.Pay58;
import com.pay58.sdk.api.Pay58ResultCallback;
import com.pay58.sdk.common.PayResult;
import com.pay58.sdk.order.Order;
import com.dortefen.certify.CertifyApp;
import com.dortefen.certify.CertifyItem;
import com.dortefen.certify.ErrorCode;
import com.dortefen.certify.R;
import com.dortefen.certify.WubaAgent;
import com.dortefen.certify.http.ApiCallback;
import com.dortefen.certify.http.ApiResponse;
import com.dortefen.certify.http.AuthResult;
import com.dortefen.certify.http.CertifyInfo;
import com.dortefen.certify.http.HttpRequest;
import com.dortefen.certify.http.IdCardFilter;
import com.dortefen.certify.http.IdCardWatcher;
import com.dortefen.certify.http.InputValidator;
import com.dortefen.certify.http.MaxLengthWatcher;
import com.dortefen.certify.http.MobileAuthResult;
import com.dortefen.certify.http.TypeToken;
import com.dortefen.certify.logic.CertifyPageHandler;
import com.dortefen.certify.logic.FinishPageHandler;
import com.dortefen.certify.thrid.parsefull.impl.ErrorHandler;
import com.dortefen.certify.thrid.parsefull.impl.JsonResponseParser;

import java.lang.ref.WeakReference;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class PayAuthFragment extends CertifyFragment implements TextWatcher, View.OnClickListener
{
    /**
     * Each validator is both a TextWatcher and an InputFilter; afterTextChanged and
     * updateSubmitState read their isValid state.
     */
    private InputValidator idValidator, nameValidator;

    private CheckBox agreementCheck;
    private EditText creditEdit, nameEdit;
    private TextView authorizeButton;
    private HttpRequest request;

    /**
     * Read from the manifest meta-data key "xxzl_pay" and sent in the order as "appid"; it stays
     * null when the lookup throws.
     */
    private String appId;

    // 提示信息
    private TextView hintText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.certify_fragment_pay, container, false);
        agreementCheck = (CheckBox) root.findViewById(R.id.agreement);
        // Checking or unchecking the agreement re-evaluates the submit button, just as text edits
        // do.
        agreementCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                updateSubmitState();
            }
        });

        creditEdit = (EditText) root.findViewById(R.id.credit_edit);
        nameEdit = (EditText) root.findViewById(R.id.name_edit);
        authorizeButton = (TextView) root.findViewById(R.id.authorize_button);
        hintText = (TextView) root.findViewById(R.id.txt_pay_info);

        // The validator is added before the fragment's own watcher, and TextView calls watchers in
        // the order they were added. This means the validator has updated by the time
        // afterTextChanged below reads isValid; swapping the two calls would make it read the
        // previous state.
        creditEdit.addTextChangedListener(idValidator = new IdCardWatcher());
        // setFilters replaces any filters from the layout; IdCardFilter runs first, then the
        // validator.
        creditEdit.setFilters(new InputFilter[]{new IdCardFilter(), idValidator});
        creditEdit.addTextChangedListener(this);

        nameEdit.setTextColor(getResources().getColor(R.color.certify_input));
        // The name field uses the same watcher-and-filter pairing, with a MaxLengthWatcher built
        // with 2.
        nameEdit.addTextChangedListener(nameValidator = new MaxLengthWatcher(2));
        nameEdit.setFilters(new InputFilter[]{nameValidator});
        nameEdit.addTextChangedListener(this);

        authorizeButton.setOnClickListener(this);

        loadAppId();
        return root;
    }

    private void loadAppId()
    {
        try
        {
            // NameNotFoundException only arises if the app's own package cannot be found; a dialog
            // is shown instead of crashing.
            PackageManager pm = getActivity().getPackageManager();
            ApplicationInfo application = pm.getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            appId = application.metaData.getString("xxzl_pay");
        }
        catch (PackageManager.NameNotFoundException e)
        {
            showDialog("未配置微信Appid,不能使用微信支付");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Prefilling happens here because the form views are looked up in onCreateView, which has
        // run by now.
        fillFromArguments();
        getActivity().setTitle("微信认证");
        WubaAgent.getInstance().onAction("pay", "show", "fillin");
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        request = null;
    }

    private void fillFromArguments()
    {
        // 填充姓名、身份证号
        if (getArguments() != null)
        {
            // "q" holds a JSON object string; an empty value, or one that fails to parse, leaves
            // the form and hint untouched.
            String query = getArguments().getString("q");
            if (!TextUtils.isEmpty(query))
            {
                try
                {
                    JSONObject json = new JSONObject(query);
                    CertifyInfo info = new CertifyInfo(json);
                    fillForm(info);
                }
                catch (JSONException e)
                {
                    // ignore
                }
            }
        }
    }

    private void fillForm(CertifyInfo info)
    {
        // 填充form
        if (info != null)
        {
            // The hint is set whenever the info parses, even if name or ID are missing.
            hintText.setText(info.getHint());
            // Both name and ID must be present to prefill; setText fires the watchers, so validity
            // and the submit button update at once.
            if (!TextUtils.isEmpty(info.getName()) && !TextUtils.isEmpty(info.getIdentityCard()))
            {
                creditEdit.setText(info.getIdentityCard());
                // Fields are locked when the info says verification already passed, so the user
                // can resubmit but not edit.
                creditEdit.setEnabled(!info.isPass());
                nameEdit.setText(info.getName());
                nameEdit.setEnabled(!info.isPass());
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // This fragment watches both fields, so a name edit also recolours the ID field from the
        // ID validator's current state.
        if (!idValidator.isValid())
        {
            creditEdit.setTextColor(Color.RED);
        }
        else
        {
            creditEdit.setTextColor(getResources().getColor(R.color.certify_input));
        }
        updateSubmitState();
    }


    private void updateSubmitState()
    {
        // All three conditions must hold; a single invalid field or an unchecked box keeps the
        // button disabled.
        authorizeButton.setEnabled(idValidator.isValid() && nameValidator.isValid() && agreementCheck.isChecked());
    }

    @Override
    public void onClick(View v)
    {
        // Only authorizeButton has this listener, so no view-id check is made.
        WubaAgent.getInstance().onAction("pay", "button", "fillinsubmit");
        final String name = nameEdit.getText().toString();
        final String idno = creditEdit.getText().toString();
        // The endpoint path comes from CertifyItem.WX_PAY; the fields are sent exactly as typed,
        // since the filters already restrict input.
        HttpRequest.RequestBuilder builder = new HttpRequest.RequestBuilder(getContext())
                .setUrl(HttpUrl.parse("https://api.example/authcenter/" + CertifyItem.WX_PAY.getPath() + "/getAppPay"))
                .addParam("name", name)
                .addParam("idno", idno)
                ;

        builder.usePost()
                .addInterceptor(new JsonResponseParser(new TypeToken<ApiResponse<MobileAuthResult>>()
                {

                }))
                .setListener(new ErrorHandler(getContext()))
                .setResponseListener(new ApiCallback(getContext())
                {

                    @Override
                    public void onResponse(HttpRequest request, HttpRequest.HttpResult result)
                    {
                        // Only HTTP 200 with status equal to idcard_more_error is handled here. It
                        // reads the data as an AuthResult and hands the user a choice with the
                        // WX_PAY id and "0". Every other response goes to ApiCallback's own
                        // handling.
                        if(result.code == 200){
                            ApiResponse response = (ApiResponse) result.body;
                            if(response.getStatus() == ErrorCode.idcard_more_error.getCode()){
                                AuthResult authResult = (AuthResult) response.getData(0);
                                showAuthChoice(response.getMsg(), name, idno, authResult.getShen(), authResult.getTUID(), CertifyItem.WX_PAY.getId(), "0");
                                return;
                            }
                        }
                        super.onResponse(request, result);
                    }

                    @Override
                    protected void onSuccess(ApiResponse<?> result)
                    {
                        // Each order parameter is copied from the server's MobileAuthResult,
                        // except "platfrom" (fixed to "app"), "cookie" (the app's PPU) and "appid"
                        // (from the manifest).
                        MobileAuthResult authResult = (MobileAuthResult) result.getData(0);
                        Order order = new Order();
                        order.setParameter("starttime", authResult.getStarttime());
                        order.setParameter("endtime", authResult.getEndtime());
                        order.setParameter("platfrom", "app");
                        order.setParameter("accountType", authResult.getAccountType());
                        order.setParameter("payfrom", authResult.getPayfrom());
                        order.setParameter("buyAccountId", authResult.getBuyAccountId());
                        order.setParameter("merid", authResult.getMerId());
                        order.setParameter("sign", authResult.getSign());
                        order.setParameter("orderId", authResult.getOrderId());
                        order.setParameter("orderMoney", authResult.getOrderMoney());
                        order.setParameter("validPayTime", authResult.getValidPayTime());
                        order.setParameter("productName", authResult.getProductName());
                        order.setParameter("productDesc", authResult.getProductDesc());
                        order.setParameter("notifyUrl", authResult.getNotifyUrl());
                        order.setParameter("userTrueName", authResult.getName());
                        order.setParameter("userCreId", authResult.getIdentityCard());
                        order.setParameter("cookie", CertifyApp.getInstance().getPPU());
                        order.setParameter("appid", appId);
                        // These settings go on the SDK's shared instance before every payment:
                        // only the "wechat" channel is on, recharge and account details are off,
                        // and the balance type is "200".
                        Pay58.getInstance().setPayEnable("wechat", true);
                        Pay58.getInstance().setPayEnable("alipay", false);
                        Pay58.getInstance().setPayEnable("cash", false);
                        Pay58.getInstance().setRechargeEditable(false);
                        Pay58.getInstance().setAccountInformationAvailable(false);
                        Pay58.getInstance().setBalanceType("200");
                        // The callback holds the fragment weakly, so a payment flow that outlives
                        // this page does not keep it in memory.
                        Pay58.getInstance().pay58(getActivity(), order, new PayResultCallback(PayAuthFragment.this));
                    }

                    @Override
                    protected void onError(int code, String msg)
                    {
                        // Shows the server message, then reports the same code as the flow result.
                        showDialog(msg);
                        finishWithResult(code);
                    }
                });


        request = builder.build();
        request.enqueue(CertifyApp.getInstance().getHttpClient());
    }



    /**
     * Code 0 means paid. It replaces the message with a fixed refund notice, reports SUCCESS and
     * shows the success page with FinishPageHandler. Any other code reports pay_error and shows
     * the error page with CertifyPageHandler, using the SDK's message as its text. For example,
     * code 0 with message "x" shows the notice, and code 1 with "x" shows "x".
     */
    private void showResult(int code, String msg)
    {
        CertifyFragment fragment;
        String desc = msg;
        String tag = "result";
        if (code == 0)
        {
            desc = "费用立即返还，请注意查收。";
        }
        if (code == 0)
        {
            finishWithResult(ErrorCode.SUCCESS.getCode());
             fragment = ZhimaResultFragment.newInstance("认证成功", "完成认证", "", R.drawable.certify_zhima_success, FinishPageHandler.class.getName(), desc, "pay");
        }
        else
        {
            finishWithResult(ErrorCode.pay_error.getCode());
            fragment = ErrorResultFragment.newInstance("认证未通过!", "重新认证", "", R.drawable.certify_lisence_error, CertifyPageHandler.class.getName(), desc, "pay");

        }
        replaceFragment(fragment, tag);
    }

    /**
     * Static, so it holds no implicit reference to the fragment; if the fragment has been
     * collected, the payment result is dropped.
     */
    private static class PayResultCallback implements Pay58ResultCallback
    {
        private WeakReference<PayAuthFragment> pageRef;

        private PayResultCallback(PayAuthFragment page)
        {
            pageRef = new WeakReference<PayAuthFragment>(page);
        }

        @Override
        public void pay58ResultCallback(PayResult payResult)
        {
            // pageRef is always set by the constructor; get() returns null once the fragment is
            // gone.
            if (pageRef != null && pageRef.get() != null)
            {
                PayAuthFragment page = pageRef.get();
                page.showResult(payResult.result, payResult.message);
            }
        }
    }
}
