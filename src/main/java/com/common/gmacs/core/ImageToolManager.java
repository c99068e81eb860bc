package com.common.gmacs.core;

import com.common.gmacs.parse.contact.GmacsUser;
import com.common.gmacs.utils.GLog;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads the image files of messages to the IM file server; the listener hears on the main
 * thread.
 */
public class ImageToolManager {

    private static final String TAG = ImageToolManager.class.getSimpleName();
    static final String UPLOAD_URL = "https://im.example/upload/";
    private static volatile ImageToolManager instance;
    private static final OkHttpClient client = new OkHttpClient();

    public interface UploadImageListener {
        void onUploading(int progress);

        void done(int errorCode, String errorMessage, String url);
    }

    public static ImageToolManager getInstance() {
        if (instance == null) {
            synchronized (ImageToolManager.class) {
                if (instance == null) {
                    instance = new ImageToolManager();
                }
            }
        }
        return instance;
    }

    public void uploadImageFile(String path, final UploadImageListener listener) {
        upload(path, "image", new MediaToolManager.UploadListener() {
            @Override
            public void done(int errorCode, String errorMessage, String url) {
                if (errorCode == 0) {
                    listener.onUploading(100);
                }
                listener.done(errorCode, errorMessage, url);
            }
        });
    }

    /** POSTs the file to UPLOAD_URL + kind; the reply's url is the file's address. */
    static void upload(String path, String kind, final MediaToolManager.UploadListener listener) {
        File file = new File(path);
        if (!file.isFile()) {
            listener.done(Gmacs.Error.ERROR_INVALID_LOCAL_PATH.getErrorCode(), Gmacs.Error.ERROR_INVALID_LOCAL_PATH.getErrorMessage(), null);
            return;
        }
        Request request = new Request.Builder()
                .url(UPLOAD_URL + kind + "?name=" + file.getName())
                .header("X-Gmacs-User", GmacsUser.getInstance().getUserId() + ":" + GmacsUser.getInstance().getSource())
                .post(RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                GLog.d(TAG, "upload failed " + e);
                result(listener, 30002, String.valueOf(e.getMessage()), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    result(listener, json.getInt("code"), json.optString("message"), json.optString("url", null));
                } catch (Exception e) {
                    result(listener, 30003, "bad upload reply " + e.getMessage(), null);
                }
            }
        });
    }

    private static void result(final MediaToolManager.UploadListener listener, final int code, final String message,
                               final String url) {
        ClientManager.post(new Runnable() {
            @Override
            public void run() {
                listener.done(code, message, url);
            }
        });
    }
}
