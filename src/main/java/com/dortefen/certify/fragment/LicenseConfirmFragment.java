/*
 * Lets the user pick a business-license photo, compresses it, uploads it and then opens the next
 * step with the result. A click on btn_ok opens an action sheet, and ImagePicker starts the camera
 * or album. The picked path comes back through onActivityResult, then goes through uploadImage
 * (compression) and uploadLicense (multipart POST). On success, showPreview replaces this page
 * with LicenseAuthFragment. ImagePicker depends on this fragment forwarding both activity results
 * and permission results to it. The other registered button only shows a tip image in the page's
 * ImageView.
 */
package com.dortefen.certify.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.dortefen.certify.CertifyApp;
import com.dortefen.certify.R;
import com.dortefen.certify.WubaAgent;
import com.dortefen.certify.http.ApiCallback;
import com.dortefen.certify.http.ApiResponse;
import com.dortefen.certify.http.HttpRequest;
import com.dortefen.certify.http.ImagePicker;
import com.dortefen.certify.http.TypeToken;
import com.dortefen.certify.http.UploadResult;
import com.dortefen.certify.logic.ImageCompressor;
import com.dortefen.certify.thrid.parsefull.impl.ErrorHandler;
import com.dortefen.certify.thrid.parsefull.impl.JsonResponseParser;
import com.dortefen.certify.widget.ActionSheet;
import com.dortefen.certify.widget.ImageDisplayer;

import java.io.FileNotFoundException;

import okhttp3.HttpUrl;

public class LicenseConfirmFragment extends CertifyFragment implements View.OnClickListener {

    /**
     * Holds the upload built by uploadLicense; onDestroyView only drops the reference.
     */
    private HttpRequest request;
    private ImagePicker imagePicker;
    private ImageView imageView;

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("营业执照认证");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new picker is made on each view creation; onActivityResult and
        // onRequestPermissionsResult dereference it, so they rely on onCreateView having run.
        imagePicker = new ImagePicker(this);
        View view = inflater.inflate(R.layout.certify_lisence_confirm, container, false);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        imageView = (ImageView) view.findViewById(R.id.image);
        view.findViewById(R.id.btn_large).setOnClickListener(this);
        // Logs a "show" event each time the view is created, not each time it is resumed.
        WubaAgent.getInstance().onAction("lincense", "show", "uploadpic");
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a non-null path from the picker starts an upload; any other activity result is
        // ignored here.
        String file = imagePicker.handleResult(requestCode, resultCode, data);
        if (file != null) {
            try {
                uploadImage(file);
            } catch (FileNotFoundException e) {
                // Reached when uploadImage declares the file cannot be opened; the user sees a
                // retry toast and nothing is uploaded.
                Toast.makeText(getContext(), "上传失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 处理选中的图片并上传
     *
     * @param file 文件路径
     */
    private void uploadImage(final String file) throws FileNotFoundException {
        WubaAgent.getInstance().onAction("lincense", "button", "uploadpic");
        // Compression reports back through a callback, and the path it passes in shadows the outer
        // parameter, so that callback path is what gets uploaded.
        ImageCompressor.compressImage(this, file, new ImageCompressor.CompressCallback() {
            @Override
            public void onResult(String file) {
                uploadLicense(file);
            }
        });
    }

    /**
     * 图片上传，获取上传结果
     */
    private void uploadLicense(final String file) {
        // The compression callback can arrive after the fragment has left its activity; returning
        // here avoids reading the intent and context from a null activity.
        if (getActivity() == null) return;
        // Posts the "oid" extra from the hosting activity's intent, plus the image as part "image"
        // with a JPEG type, and parses the JSON body into ApiResponse<UploadResult> before
        // ApiCallback sees it.
        request = new HttpRequest.RequestBuilder(getActivity())
                .setUrl(HttpUrl.parse("https://api.example/authcenter/license/upload"))
                .addParam("oid", getActivity().getIntent().getStringExtra("oid"))
                .addPathPart("image", "image/jpeg", file)
                .usePost()
                .addInterceptor(new JsonResponseParser(new TypeToken<ApiResponse<UploadResult>>() {}))
                .setListener(new ErrorHandler(getActivity()))
                .setResponseListener(new ApiCallback(getActivity()) {
                    @Override
                    protected void onSuccess(ApiResponse<?> result) {
                        // The parser's type token makes the first data element an UploadResult,
                        // which carries the remote URL.
                        UploadResult imageUrl = (UploadResult) result.getData(0);
                        // Passes both the server URL and the local path that was uploaded, so the
                        // next page can use either.
                        showPreview(imageUrl.getUrl(), file);
                    }
                })
                .build();
        request.enqueue(CertifyApp.getInstance().getHttpClient());
    }

    /**
     * The "bitmap" argument carries a file path, not image data.
     */
    private void showPreview(String imageUrl, String bitmap) {
        LicenseAuthFragment fragment = new LicenseAuthFragment();
        Bundle arguments = new Bundle();
        arguments.putString("url", imageUrl);
        arguments.putString("bitmap", bitmap);
        // Forwards the "q" argument unchanged when this page has arguments; without them the next
        // page gets no "q" key.
        if (getArguments() != null) {
            String data = getArguments().getString("q");
            arguments.putString("q", data);
        }
        fragment.setArguments(arguments);
        replaceFragment(fragment, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the picker sees the outcome of the permission requests it made for the
        // camera or album.
        imagePicker.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        request = null;
    }

    @Override
    public void onClick(View view) {
        // Item 0 opens the camera, 1 opens the album, and 2 ("cancel") falls through both branches
        // and does nothing.
        if (view.getId() == R.id.btn_ok) {
            new ActionSheet.ActionSheetBuilder(getContext())
                    .setItems(new String[]{"拍照", "相册", "取消"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                imagePicker.openCamera();
                            } else if (which == 1) {
                                imagePicker.openAlbum();
                            }
                        }
                    }).show();
        } else {
            new ImageDisplayer().display(this, "drawable:///" + R.drawable.certify_lisence_tip, this.imageView);
        }

    }
}
