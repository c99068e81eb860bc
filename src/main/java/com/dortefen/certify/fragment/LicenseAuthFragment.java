/*
 * Runs business-licence authentication. The form holds the company and legal-person fields, a
 * validity date chosen from a picker, and a licence photo. Picking a photo compresses it, checks
 * its size and uploads it, and the returned URL is kept in imageUrl. Submitting posts /authv2 with
 * the fields, imageUrl and a token and event data from the DaYu singleton. Error code 600003 opens
 * a captcha, and passing it resubmits with the captcha values. DaYu is set up in onCreate, starts
 * collecting on each onResume, and is stopped in onDestroy.
 */
package com.dortefen.certify.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.dortefen.certify.CertifyApp;
import com.dortefen.certify.CertifyItem;
import com.dortefen.certify.ErrorCode;
import com.dortefen.certify.R;
import com.dortefen.certify.WubaAgent;
import com.dortefen.certify.http.ApiCallback;
import com.dortefen.certify.http.ApiResponse;
import com.dortefen.certify.http.AlphaNumFilter;
import com.dortefen.certify.http.EnterpriseInfo;
import com.dortefen.certify.http.HttpRequest;
import com.dortefen.certify.http.ImagePicker;
import com.dortefen.certify.http.ImageUtils;
import com.dortefen.certify.http.InputValidator;
import com.dortefen.certify.http.MaxLengthWatcher;
import com.dortefen.certify.http.TimePicker;
import com.dortefen.certify.http.TypeToken;
import com.dortefen.certify.http.UploadResult;
import com.dortefen.certify.http.LicenseAuthData;
import com.dortefen.certify.logic.ImageCompressor;
import com.dortefen.certify.thrid.parsefull.impl.ErrorHandler;
import com.dortefen.certify.thrid.parsefull.impl.JsonResponseParser;
import com.dortefen.certify.widget.ActionSheet;
import com.dortefen.certify.widget.ImageDisplayer;
import com.dortefen.xxzl.dayu.DaYu;
import com.dortefen.xxzl.vcode.Captcha;
import com.dortefen.xxzl.vcode.CaptchaListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseAuthFragment extends CertifyFragment implements TextWatcher, View.OnClickListener {
    private EditText legalNameEdit;
    private EditText companyNameEdit, companyCodeEdit;
    private TextView timeView;
    /**
     * The thumbnail's tag holds the path of the current photo. A null tag means no photo is
     * present, and onClick uses this to choose between the picker and a preview.
     */
    private ImageView thumbView;
    private CheckBox agreementCheck;
    private View authorizeButton;

    private InputValidator legalNameWatcher;
    private InputValidator companyNameWatcher;
    private InputValidator companyCodeWatcher;

    private ImagePicker photoHelper;
    /**
     * Starts from the "url" argument and is replaced after each successful upload. It is sent as
     * the "url" parameter on submit.
     */
    private String imageUrl;
    private HttpRequest authTask;
    private Runnable pendingAction;

    private EnterpriseInfo enterpriseInfo;
    private TimePicker timePicker;

    /**
     * Kept so that onDestroy passes activityDestroy the same activity that onCreate registered,
     * without depending on getActivity() at that point.
     */
    private Activity hostActivity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.hostActivity = getActivity();

        // The activity is registered with DaYu and DaYu is initialized with the application before
        // any collection starts in onResume.
        DaYu.getInstance().activityCreate(getActivity());
        DaYu.init(getActivity().getApplication());

        WubaAgent.getInstance().onAction("lincense", "show", "fillin");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Arguments are dereferenced here without a null check, so this fragment needs arguments
        // holding "url", "bitmap" and "q".
        photoHelper = new ImagePicker(this);
        imageUrl = getArguments().getString("url");

        View root = inflater.inflate(R.layout.certify_fragment_lisence, container, false);
        thumbView = (ImageView) root.findViewById(R.id.img_thumb);
        timeView = (TextView) root.findViewById(R.id.edt_time);
        companyNameEdit = (EditText) root.findViewById(R.id.edt_company);
        legalNameEdit = (EditText) root.findViewById(R.id.edt_legal);
        companyCodeEdit = (EditText) root.findViewById(R.id.edt_company_code);
        agreementCheck = (CheckBox) root.findViewById(R.id.agreement);
        agreementCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSubmitState();
            }
        });

        root.findViewById(R.id.btn_help).setOnClickListener(this);

        thumbView.setOnClickListener(this);

        // The date TextView is not editable. Taps open the picker, and changes to its text still
        // run validation through afterTextChanged.
        timeView.setOnClickListener(this);
        timeView.addTextChangedListener(this);

        // The same MaxLengthWatcher object serves as the filter and as a listener, so its
        // isValid() reflects the filtered text.
        companyNameEdit.setFilters(new InputFilter[]{companyNameWatcher = new MaxLengthWatcher(2)});
        companyNameEdit.addTextChangedListener(companyNameWatcher);
        companyNameEdit.addTextChangedListener(this);

        legalNameWatcher = new MaxLengthWatcher(2);
        legalNameEdit.addTextChangedListener(legalNameWatcher);
        legalNameEdit.setFilters(new InputFilter[]{legalNameWatcher});
        legalNameEdit.addTextChangedListener(this);

        companyCodeWatcher = new AlphaNumFilter();
        companyCodeEdit.addTextChangedListener(companyCodeWatcher);
        companyCodeEdit.setFilters(new InputFilter[]{companyCodeWatcher});
        companyCodeEdit.addTextChangedListener(this);

        authorizeButton = root.findViewById(R.id.authorize_button);
        authorizeButton.setOnClickListener(this);

        // The photo under the "bitmap" argument is loaded as a 70 by 70 thumbnail. Its path is
        // stored as the tag, so a tap shows it rather than opening the picker.
        Bitmap bitmap = ImagePicker.loadThumbnail(getArguments().getString("bitmap"), 70, 70);
        thumbView.setImageBitmap(bitmap);
        thumbView.setTag(getArguments().getString("bitmap"));

        // Only the name fields get a fixed colour here; the company code colour is set in
        // afterTextChanged from its validity.
        companyNameEdit.setTextColor(Color.parseColor("#333333"));
        legalNameEdit.setTextColor(Color.parseColor("#333333"));

        fillFromArguments();
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This stops collection and unregisters the activity stored in onCreate, balancing the
        // calls made there and in onResume.
        DaYu.getInstance().stopCollecction(this);
        DaYu.getInstance().activityDestroy(hostActivity);
    }

    private void updateSubmitState() {
        // Needs non-empty date text in place of an ID number. The photo is not one of the
        // conditions.
        boolean enable = !TextUtils.isEmpty(timeView.getText()) &&
                companyNameWatcher.isValid() &&
                legalNameWatcher.isValid() &&
                companyCodeWatcher.isValid() &&
                agreementCheck.isChecked();

        authorizeButton.setEnabled(enable);
    }

    /**
     * Reads the JSON under "q". A parse failure is logged and leaves the form empty and editable.
     */
    private void fillFromArguments() {
        if (getArguments() != null) {
            String info = getArguments().getString("q");
            try {
                fillForm(new EnterpriseInfo(new JSONObject(info)));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void fillForm(EnterpriseInfo info) {
        if (info != null) {
            enterpriseInfo = info;
            legalNameEdit.setText(info.getUserName());
            // Each prefilled field is locked when its value is non-empty; an empty value stays
            // editable.
            legalNameEdit.setEnabled(TextUtils.isEmpty(info.getUserName()));

            companyNameEdit.setText(info.getCompanyName());
            companyCodeEdit.setText(info.getCompanyRegNo());

            companyNameEdit.setEnabled(TextUtils.isEmpty(info.getCompanyName()));
            companyCodeEdit.setEnabled(TextUtils.isEmpty(info.getCompanyRegNo()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("营业执照认证");

        // A non-null pendingAction is run on each resume; it is not cleared here.
        if (pendingAction != null) {
            pendingAction.run();
        }
        // Collection restarts on every resume, including returns from the camera, album or
        // captcha.
        DaYu.getInstance().startCollection(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        authTask = null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only the company code field gets red-on-invalid feedback.
        if (!companyCodeWatcher.isValid()) {
            companyCodeEdit.setTextColor(Color.RED);
        } else {
            companyCodeEdit.setTextColor(Color.parseColor("#333333"));
        }

        updateSubmitState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When request code 789 returns RESULT_OK, the tag is cleared and the placeholder image is
        // restored, so the next tap on the thumbnail opens the picker again.
        if (requestCode == 789) {
            if (resultCode == Activity.RESULT_OK) {
                thumbView.setTag(null);
                thumbView.setImageResource(R.drawable.certify_license_add);
            }

        } else {
            // Every other request code goes to the picker, which returns a photo path or null. A
            // non-null path starts compression and upload.
            String photo = photoHelper.handleResult(requestCode, resultCode, data);
            if (photo != null) {
                uploadPhoto(photo);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded because the picker issues its own permission requests for the camera or album.
        photoHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_thumb) {
            // With no photo, the action sheet maps index 0 to the camera and 1 to the album; index
            // 2 just closes it. With a photo, the image at the tagged path is previewed.
            if (thumbView.getTag() == null) {
                new ActionSheet.ActionSheetBuilder(getContext())
                        .setItems(new String[]{"拍照", "相册", "取消"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    photoHelper.openCamera();

                                } else if (which == 1) {
                                    photoHelper.openAlbum();
                                }
                            }
                        }).show();

            } else {
                new ImageDisplayer().display(this, thumbView.getTag().toString(), v);
            }

        } else if (v.getId() == R.id.edt_time) {
            // The picker is built lazily on first use and then reused on later taps.
            showTimePicker();
            timePicker.show();

        } else if (v.getId() == R.id.btn_help) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            WebFragment fragment = new WebFragment();
            Bundle bundle = new Bundle();
            bundle.putString("q",
                    "https://authcenter.example/authcenter/" + CertifyItem.LICENSE.getPath() + "/help");
            fragment.setArguments(bundle);
            ft.replace(R.id.activity_certify, fragment);
            ft.addToBackStack("help");
            ft.commitAllowingStateLoss();

        } else {
            // The only listeners left are the thumbnail, date, help and authorize views, so this
            // branch is a submit. The first attempt carries no captcha values.
            submitLicense(null, null, null);
        }
    }

    /**
     * On the first attempt, sessionId, code and successToken are null. After a passed captcha,
     * they carry the session from the 600003 reply and the captcha's responseId and successToken.
     */
    private void submitLicense(final String sessionId, String code, String successToken) {
        WubaAgent.getInstance().onAction("lincense", "button", "fillinsubmit");

        authTask = new HttpRequest.RequestBuilder(getContext())
                .setUrl(HttpUrl.parse("https://authcenter.example/authcenter/" + CertifyItem.LICENSE.getPath() + "/authv2"))
                .addParam("corpName", companyNameEdit.getText().toString())
                .addParam("corpNumber", companyCodeEdit.getText().toString())
                .addParam("enterpriseID", enterpriseInfo != null ? enterpriseInfo.getEnterpriseID() : "")
                .addParam("legalPersonName", legalNameEdit.getText().toString())
                .addParam("corpTime", timeView.getText().toString())
                .addParam("sessionId", sessionId)
                .addParam("responseId", code)
                .addParam("successToken", successToken)
                .addParam("tt_token", DaYu.getInstance().getToken())
                .addParam("appaction", DaYu.getInstance().getEvents(this))
                .addParam("url", imageUrl)
                .setListener(new ErrorHandler(getContext()))
                .addInterceptor(new JsonResponseParser(new TypeToken<ApiResponse<LicenseAuthData>>() {
                }))
                .setResponseListener(new ApiCallback(getContext()) {
                    @Override
                    protected void onSuccess(ApiResponse<?> result) {
                        // Any success reply goes to the result page, whatever its status value.
                        showResult(result.getStatus(), "");
                    }

                    @Override
                    protected void onFail(int errCode, ApiResponse<?> result) {
                        // For 600003, data item 0 supplies the session ID for the captcha. All
                        // other failures go to the default ApiCallback handling.
                        if (errCode == 600003) {
                            LicenseAuthData data = (LicenseAuthData) result.getData(0);
                            showCaptcha(data.getSessionId());
                        } else {
                            super.onFail(errCode, result);
                        }
                    }
                })
                .usePost()
                .build();

        authTask.enqueue(CertifyApp.getInstance().getHttpClient());
    }

    /**
     * Does nothing if the fragment is detached. Only captcha code 1 resubmits; any other code
     * leaves the form as it is.
     */
    private void showCaptcha(final String sessionId) {
        if (getActivity() != null) {
            Captcha.showCode(getActivity(), sessionId, new CaptchaListener() {
                @Override
                public void onFinish(int code, String responseId, String successToken) {
                    if (code == 1) {
                        submitLicense(sessionId, responseId, successToken);
                    }
                }
            });
        }
    }

    /**
     * The picker shows year, month and day only, and its range starts at the current date. The
     * cancel button writes its own label into the date field, which counts as a filled date for
     * updateSubmitState.
     */
    private void showTimePicker() {
        if (timePicker == null) {
            //时间选择器
            Calendar startDate = Calendar.getInstance();

            Calendar endDate = Calendar.getInstance();
            endDate.set(2099, 12, 31); //结束时间

            timePicker = new TimePicker.TimePickerBuilder(getActivity(), new TimePicker.TimePickerListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    // The chosen date is written as a four-digit year followed by a two-digit
                    // month and day, each followed by its Chinese unit character.
                    timeView.setText(new SimpleDateFormat("yyyy年MM月dd日").format(date));
                }
            })
                    .setType(new boolean[]{true, true, true, false, false, false})
                    .setCancelListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            timeView.setText("长期");
                        }
                    })
                    .setCancelText("长期")
                    .setBackgroundColor(Color.WHITE)
                    .setSubmitText("确认")
                    .setTitleText("")
                    .setSubmitColor(Color.RED)
                    .setCancelColor(Color.RED)
                    .setDate(startDate)
                    .setRangeDate(startDate, endDate)
                    .setDialog(false)
                    .build();
        }
    }

    private void uploadPhoto(String path) {
        WubaAgent.getInstance().onAction("lincense", "button", "uploadpic");

        // The image is compressed before upload, and the compressed file's path is what the
        // callback passes on.
        ImageCompressor.compressImage(this, path, new ImageCompressor.CompressCallback() {
            @Override
            public void onResult(String path) {
                uploadImage(path);
            }
        });
    }

    private void uploadImage(final String path) {
        com.google.android.cameraview.h size = ImageUtils.getImageSize(path);

        // Upload goes ahead only when both values from the size helper are at least 600. For
        // example, 800 and 500 is rejected with a dialog asking for a clearer image.
        if (size.b() >= 600 && size.a() >= 600) {
            authTask = new HttpRequest.RequestBuilder(getActivity())
                    .setUrl(HttpUrl.parse("https://authcenter.example/authcenter/" + CertifyItem.LICENSE.getPath() + "/upload"))
                    .addParam("oid", getActivity().getIntent().getStringExtra("oid"))
                    .addPathPart("image", "image/jpeg", path)
                    .usePost()
                    .addInterceptor(new JsonResponseParser(new TypeToken<ApiResponse<UploadResult>>() {
                    }))
                    .setListener(new ErrorHandler(getActivity()))
                    .setResponseListener(new ApiCallback(getActivity()) {
                        @Override
                        protected void onSuccess(ApiResponse<?> result) {
                            UploadResult data = (UploadResult) result.getData(0);
                            // On success the server URL replaces imageUrl. The thumbnail and tag
                            // then switch to the uploaded path, so a later tap previews it.
                            imageUrl = data.getUrl();

                            thumbView.setImageBitmap(ImagePicker.loadThumbnail(path, 70, 70));
                            thumbView.setTag(path);
                        }
                    })
                    .build();

            authTask.enqueue(CertifyApp.getInstance().getHttpClient());

        } else {
            showDialog("图片过小，请上传清晰图片");
        }
    }

    private void showResult(int result, String message) {
        // Records the CERTIFING code and moves to LicenseResultFragment with a null tag.
        finishWithResult(ErrorCode.CERTIFING.getCode());
        replaceFragment(new LicenseResultFragment(), null);
    }
}
