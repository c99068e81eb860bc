/*
 * Collects a four-character back-fill code in four single-character boxes and submits it for
 * public-account verification. Each box gets a digit filter and this fragment as a watcher;
 * afterTextChanged enables the authorize button only when all four boxes hold text. Each box also
 * gets a FocusJumpWatcher, which keeps one character and moves focus to the neighbouring box.
 * onClick joins the boxes and posts the code. The outcome is recorded with finishWithResult, and
 * showResult then swaps in a success or failure page.
 */
package com.dortefen.certify.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dortefen.certify.CertifyApp;
import com.dortefen.certify.CertifyItem;
import com.dortefen.certify.ErrorCode;
import com.dortefen.certify.R;
import com.dortefen.certify.http.ApiCallback;
import com.dortefen.certify.http.ApiResponse;
import com.dortefen.certify.http.AuthState;
import com.dortefen.certify.http.DigitInputFilter;
import com.dortefen.certify.http.HttpRequest;
import com.dortefen.certify.http.TypeToken;
import com.dortefen.certify.logic.FinishPageHandler;
import com.dortefen.certify.thrid.parsefull.impl.ErrorHandler;
import com.dortefen.certify.thrid.parsefull.impl.JsonResponseParser;

import okhttp3.HttpUrl;

public class PubAccountInputFragment extends CertifyFragment implements TextWatcher, View.OnClickListener {
    private EditText firstInput;
    private EditText secondInput;
    private EditText thirdInput;
    private EditText fourthInput;
    private TextView authorizeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.certify_cbank_input, container, false);

        firstInput = (EditText) root.findViewById(R.id.cer_edt1);
        secondInput = (EditText) root.findViewById(R.id.cer_edt2);
        thirdInput = (EditText) root.findViewById(R.id.cer_edt3);
        fourthInput = (EditText) root.findViewById(R.id.cer_edt4);
        // One fragment instance watches all four boxes, because afterTextChanged rechecks every
        // box no matter which one changed.
        firstInput.setFilters(new InputFilter[]{new DigitInputFilter()});
        firstInput.addTextChangedListener(this);
        secondInput.setFilters(new InputFilter[]{new DigitInputFilter()});
        secondInput.addTextChangedListener(this);
        thirdInput.setFilters(new InputFilter[]{new DigitInputFilter()});
        thirdInput.addTextChangedListener(this);
        fourthInput.setFilters(new InputFilter[]{new DigitInputFilter()});
        fourthInput.addTextChangedListener(this);
        firstInput.addTextChangedListener(new FocusJumpWatcher(firstInput));
        secondInput.addTextChangedListener(new FocusJumpWatcher(secondInput));
        thirdInput.addTextChangedListener(new FocusJumpWatcher(thirdInput));
        fourthInput.addTextChangedListener(new FocusJumpWatcher(fourthInput));
        authorizeButton = (TextView) root.findViewById(R.id.authorize_button);
        authorizeButton.setOnClickListener(this);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Puts focus in the first box so typing starts at the first character.
        firstInput.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("对公账号认证");
    }

    @Override
    public void onClick(View v) {
        // Joins the boxes left to right, e.g. boxes 3, 0, 7, 1 give "3071". No lengths are checked
        // here; the button is enabled only when every box is non-empty.
        String code = firstInput.getText().toString() + secondInput.getText().toString()
                + thirdInput.getText().toString() + fourthInput.getText().toString();

        HttpRequest.RequestBuilder builder = new HttpRequest.RequestBuilder(getContext())
                .setUrl(HttpUrl.parse("https://authcenter.example/authcenter/" + CertifyItem.PUBACCOUNT.getPath() + "/backfill"));
        builder.addParam("backFillCode", code).usePost().addInterceptor(
                new JsonResponseParser(new TypeToken<ApiResponse<AuthState>>() {

                })).setListener(new ErrorHandler(getContext())).setResponseListener(new ApiCallback(getContext()) {
            @Override
            protected void onSuccess(ApiResponse<?> response) {
                // Records ErrorCode.SUCCESS's code, then shows the success page with an empty
                // description.
                finishWithResult(ErrorCode.SUCCESS.getCode());
                showResult(0, "");
            }

            @Override
            protected void onError(int code, String msg) {
                // The error code is recorded for every failure. Only code 700010 opens the failure
                // page with the server message; every other code goes to the base ApiCallback
                // error handling.
                finishWithResult(code);
                if (code == 700010) {
                    showResult(1, msg);
                } else {
                    super.onError(code, msg);
                }
            }
        });
        builder.build().enqueue(CertifyApp.getInstance().getHttpClient());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Enabled only while all four boxes hold at least one character, so clearing any box
        // disables the button again.
        authorizeButton.setEnabled(firstInput.getText().length() > 0
                && secondInput.getText().length() > 0
                && thirdInput.getText().length() > 0
                && fourthInput.getText().length() > 0);
    }

    /**
     * requestCode 0 picks ZhimaResultFragment with FinishPageHandler as its callback class. Any
     * other value builds a ResultFragment whose arguments hold the message under "q", the code
     * under "code" and "try" set to false. replaceFragment gets a null tag.
     */
    private void showResult(int requestCode, String desc) {
        Fragment fragment;
        if (requestCode == 0) {
            fragment = ZhimaResultFragment.newInstance("认证成功", "完成认证", "", R.drawable.certify_zhima_success,
                    FinishPageHandler.class.getName(), desc, "pubaccount");
        } else {
            fragment = new ResultFragment();
            Bundle bundle = new Bundle();
            bundle.putString("q", desc);
            bundle.putInt("code", requestCode);
            bundle.putBoolean("try", false);
            fragment.setArguments(bundle);
        }
        replaceFragment(fragment, null);
    }

    /**
     * Keeps its box at one character and moves focus between neighbours. An edit that empties the
     * box moves focus to the left neighbour; any other edit moves it to the right neighbour. The
     * neighbours are the views named by the box's nextFocusLeft and nextFocusRight ids.
     */
    private static class FocusJumpWatcher implements TextWatcher {
        private EditText editText;
        private View leftFocusView = null;
        private View rightFocusView = null;

        private FocusJumpWatcher(EditText editText) {
            this.editText = editText;
            // -1 is View.NO_ID, meaning no neighbour is set. The lookup searches only under the
            // box's parent, so a neighbour outside that parent stays null.
            if (this.editText.getNextFocusLeftId() != -1) {
                leftFocusView = ((ViewGroup)this.editText.getParent()).findViewById(this.editText.getNextFocusLeftId());
            }
            if (this.editText.getNextFocusRightId() != -1) {
                rightFocusView = ((ViewGroup)this.editText.getParent()).findViewById(this.editText.getNextFocusRightId());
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
            // Keeps only the newest character. For example, typing 5 into a box holding 2 gives
            // "25", and delete(0, 1) leaves "5".
            if (s.length() > 1) {
                s.delete(0, s.length() - 1);
            }
            // Length 0 means a deletion emptied the box, so focus moves left. A box with no
            // neighbour on that side keeps focus.
            if (s.length() == 0) {
                if (leftFocusView != null) {
                    leftFocusView.requestFocus(View.FOCUS_LEFT);
                }
            } else {
                if (rightFocusView != null) {
                    rightFocusView.requestFocus(View.FOCUS_RIGHT);
                }
            }
        }
    }
}
