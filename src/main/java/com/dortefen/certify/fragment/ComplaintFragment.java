package com.dortefen.certify.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dortefen.certify.CertifyApp;
import com.dortefen.certify.ErrorCode;
import com.dortefen.certify.R;
import com.dortefen.certify.WubaAgent;
import com.dortefen.certify.http.ApiCallback;
import com.dortefen.certify.http.ApiResponse;
import com.dortefen.certify.http.HttpRequest;
import com.dortefen.certify.http.TypeToken;
import com.dortefen.certify.logic.FinishPageHandler;
import com.dortefen.certify.thrid.parsefull.impl.ErrorHandler;
import com.dortefen.certify.thrid.parsefull.impl.JsonResponseParser;

import org.json.JSONObject;

import okhttp3.HttpUrl;

/**
 * The appeal form. It shows whose identity is appealed (name, identityCard from the arguments),
 * takes the description and a phone number, and sends them with tuid, authtype, feedopt and
 * cancelReason. A taken appeal is under review: the page reports CERTIFING and shows so.
 */
public class ComplaintFragment extends CertifyFragment implements View.OnClickListener {

    private EditText contentEdit;
    private EditText phoneEdit;
    private HttpRequest request;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.certify15_complaint, container, false);
        ((TextView) view.findViewById(R.id.prompt_title)).setText(String.format("申诉人：%s  %s",
                getArguments().getString("name"), getArguments().getString("identityCard")));
        contentEdit = (EditText) view.findViewById(R.id.cer_edt1);
        phoneEdit = (EditText) view.findViewById(R.id.cer_edt_phone);
        View submit = view.findViewById(R.id.authorize_button);
        submit.setEnabled(true);
        submit.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("申诉");
    }

    @Override
    public void onClick(View v) {
        WubaAgent.getInstance().onAction("complaint", "button", "submit");
        String content = contentEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString().trim();
        if (content.length() < 10) {
            showDialog("请至少用10个字描述申诉原因");
            return;
        }
        if (!phone.matches("1\\d{10}")) {
            showDialog("请填写正确的手机号");
            return;
        }
        Bundle args = getArguments();
        request = new HttpRequest.RequestBuilder(getContext())
                .setUrl(HttpUrl.parse("https://authcenter.example/authcenter/complaint/submit"))
                .addParam("name", args.getString("name"))
                .addParam("identityCard", args.getString("identityCard"))
                .addParam("tuid", args.getString("tuid"))
                .addParam("authtype", args.getString("authtype"))
                .addParam("feedopt", args.getString("feedopt"))
                .addParam("cancelReason", args.getString("cancelReason"))
                .addParam("content", content)
                .addParam("mobile", phone)
                .usePost()
                .addInterceptor(new JsonResponseParser<ApiResponse<JSONObject>>(new TypeToken<ApiResponse<JSONObject>>() {
                }))
                .setListener(new ErrorHandler(getContext()))
                .setResponseListener(new ApiCallback(getContext()) {
                    @Override
                    protected void onSuccess(ApiResponse<?> response) {
                        finishWithResult(ErrorCode.CERTIFING.getCode());
                        replaceFragment(ZhimaResultFragment.newInstance("申诉已提交", "完成", "", R.drawable.certify_zhima_success,
                                FinishPageHandler.class.getName(), "我们将在3个工作日内处理，结果会短信通知您", "complaint"), null);
                    }

                    @Override
                    protected void onError(int code, String msg) {
                        showDialog(msg);
                    }
                }).build();
        request.enqueue(CertifyApp.getInstance().getHttpClient());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        request = null;
    }
}
