/*
 * Uploads a local file for JavaScript in two steps. startUpload builds a token request URL from
 * the file name and fetches a token through GetTokenHelper; its callback passes the token to
 * uploadFile, which builds a WFilePathInfo and starts an asynchronous upload with this module as
 * both result listener and progress listener. The listener callbacks then push uploadProgress,
 * uploadSuccess and uploadFailed events to JS through the RnEvent singleton. The token request,
 * file id, bucket and latest task id are kept in fields between these steps, so each call
 * overwrites the values that the success event and cancelUpload read.
 */
package com.rentafen.video;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.rentafen.utils.GetTokenHelper;
import com.rentafen.wimsdk.RnEvent;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.dortefen.wos.WError;
import com.dortefen.wos.WFilePathInfo;
import com.dortefen.wos.WUploadManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * React Native module "Upload". It fetches a WOS token for a local file, uploads the file with
 * WUploadManager, and reports progress and results to JS through RnEvent.
 */
public class Upload extends ReactContextBaseJavaModule implements WUploadManager.OnUploadListener,
        WUploadManager.OnUploadProgressListener {

    private static final String TAG = Upload.class.getSimpleName();

    /**
     * Set in the constructor to the most recently constructed module.
     */
    public static Upload instance=null;

    private Context appContext;

    private ReactApplicationContext reactContext;

    public ReactApplicationContext getReactContext() {
        return reactContext;
    }

    //上传任务id
    private String mUploadTaskId;
    /**
     * Kept for uploadFile, which chooses the test or online upload target from this string.
     */
    private String tokenRequest;
    private String fileId;
    private String bucket;
    private String filename;

    public Upload(ReactApplicationContext reactContext) {
        super(reactContext);
        this.appContext = reactContext;
        this.reactContext = reactContext;
        this.instance = this;

        // RnEvent.sendEvent needs this context, so it must be set before any upload callback
        // fires.
        RnEvent.getInstance().setReactContext(reactContext);
    }

    @Override
    public String getName() {
        return "Upload";
    }

    /**
     * 文件上传接口
     * @param filePath
     * @param tkReq
     * @throws PackageManager.NameNotFoundException
     * @throws JSONException
     */
    @ReactMethod
    public void startUpload(final String filePath, String tkReq, String cookie) throws PackageManager.NameNotFoundException, JSONException {

        Log.e("11111111111 startUpload",filePath );
        // A null or empty path, a missing file or a directory makes startUpload return silently:
        // no token is requested and no event reaches JS.
        if (Upload.isFileExist(filePath)) {
            Log.e("11111111111 isFileExist",tkReq );
            this.tokenRequest = tkReq;
            this.bucket="video";
            // For "/sdcard/clip.mp4" this gives "clip.mp4". A path with no '/' gives the whole
            // path, because lastIndexOf returns -1 and substring(0) is used.
            this.filename = filePath.substring(filePath.lastIndexOf("/")+1);
            // tkReq must already contain a query string, because parameters are appended with '&'.
            // Example: tkReq + "&bucket=video&filename=clip.mp4". The filename is URL-encoded.
            String url = this.tokenRequest + "&bucket="+this.bucket+"&filename="+Uri.encode(this.filename);
            // getToken
            GetTokenHelper.getTokenApi(url, cookie, new GetTokenHelper.OnGetTokenCallback() {
                @Override
                public void onGetToken(GetTokenHelper.TokenInfo tokenInfo) {
                    // The token arrives asynchronously. When it is null or fails checkData, only a
                    // log line records it, and JS receives no failure event.
                    if (tokenInfo != null && tokenInfo.checkData()) {
                        Log.d(TAG, "fileId:" + tokenInfo.getFileId());
                        uploadFile(filePath, tokenInfo);

                    } else {
                        Log.e(TAG, "token接口数据有缺失或未获取到数据！请查看log是否有请求异常");
                    }
                }
            });
        }
    }

    private void uploadFile(String filePath, GetTokenHelper.TokenInfo tokenInfo) {
        if (tokenInfo == null) {
            Log.d("11111111111", "tokenInfo不能为null");
            return;
        }

        String wosToken = tokenInfo.getToken();
        // WOS资源id,RentafenSubmitInfo和AnjukeFileInfo都包含此字段,这个字段需要保存,以此字段查询网络地址
        fileId = tokenInfo.getFileId();
        // AJK WOS过期时间
        long wosFileExpire = 0;
        // Passing tokenRequest here makes the request string decide the environment as well as the
        // token.
        WFilePathInfo info = createFilePathInfo(filePath, wosToken, fileId, wosFileExpire, this.tokenRequest);
        // 检查WFilePathInfo信息的有效性,确定是否有必选参数为空
        boolean valid = info.checkValid();
        if (valid) {
            Log.d("11111111111", "WUploadManager.get().uploadAsync");
            // 上传资源文件
            String uploadTaskId = WUploadManager.get().uploadAsync(info, this, this);
            // cancelUpload cancels using this id, and only the id of the latest upload is kept.
            mUploadTaskId = uploadTaskId;
        } else {
            Log.d("11111111111", "WFilePathInfo信息有必选参数为空");
        }
    }

    @Override
    public void onUploadProgress(String uploadTaskId, long curSize, long totalSize) {
        Log.d("11111111111", "上传中...uploadTaskId:"+uploadTaskId+";curSize:"+curSize+";totalSize:"+totalSize);
        // The division is on longs before the float conversion, so the percentage is whole. For
        // example, 512 of 2048 gives 25.0. A totalSize of 0 reports 100.
        float per = totalSize > 0 ? (100*curSize)/totalSize : 100;
        // The percentage is sent to JS as a plain number payload.
        RnEvent.getInstance().sendEvent("uploadProgress", per);
    }

    @Override
    public void onUploadSuccess(String uploadTaskId, WUploadManager.WosUrl wosUrl) {
        //WOS地址信息,RentafenSubmitInfo和AnjukeFileInfo都包含此字段,这个字段需要保存,以此字段查询网络地址

        Map<String, String> map = new HashMap<String, String>();
        map.put("accessUrl", wosUrl.getAccessUrl());
        map.put("url", wosUrl.getUrl());
        // The "filename" key carries the file id from the token, not the local file name. The
        // whole map is sent to JS as a JSON string, not as an object.
        map.put("filename", fileId);
        map.put("bucket", this.bucket);
        Log.d("11111111111", "上传成功!" +com.alibaba.fastjson.JSON.toJSONString(map));
        RnEvent.getInstance().sendEvent("uploadSuccess", com.alibaba.fastjson.JSON.toJSONString(map));
    }

    @Override
    public void onUploadFailed(String uploadTaskId, WError error) {
        // A cancellation is only logged, so JS gets no event after a successful cancelUpload.
        if (error.getErrorCode() == -1002) {
            //WError.UPLOAD_CANCEL在调用 WUploadManager.get().cancelUploader(uploadTaskId)取消任务时回调
            Log.d("11111111111", "上传取消!uploadTaskId:"+uploadTaskId+";error:"+error);
        } else {

            // Only the numeric error code is sent to JS; the message is only logged.
            RnEvent.getInstance().sendEvent("uploadFailed", error.getErrorCode());
            Log.d("11111111111", "上传失败!uploadTaskId:"+uploadTaskId+";error:"+error);
        }
    }

    /**
     * 取消上传任务
     */
    @ReactMethod
    public void cancelUpload(){
        WUploadManager manager = WUploadManager.get();
        // Before any upload has started, mUploadTaskId is null, and that value is passed to
        // cancelUploader unchanged.
        manager.cancelUploader(mUploadTaskId);
    }

    /**
     * Returns true only for a non-empty path that names an existing regular file.
     */
    public static boolean isFileExist(String filePath) {
        boolean isFileExist = false;
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                isFileExist = true;
            }
        }
        return isFileExist;
    }

    private WFilePathInfo createFilePathInfo(String filePath, String wosToken, String fileId, long wosFileExpire, String diffServer) {
        // A request string that contains ".test" anywhere, including its host, selects
        // WFilePathInfoTest; any other string selects the online target.
        if (diffServer.indexOf(".test") != -1) {
            return new WFilePathInfoTest(filePath, wosToken, fileId, wosFileExpire);
        } else {
            return new WFilePathInfoOnline(filePath, wosToken, fileId, wosFileExpire);
        }
    }

    /**
     * Both subclasses return fixed values for app id, bucket and API host. They use the same
     * bucket, "video", and differ only in app id and host.
     */
    private static class WFilePathInfoTest extends WFilePathInfo {
        public WFilePathInfoTest(String filePath, String wosToken, String fileId, long wosFileExpire) {
            super(filePath, wosToken, fileId, wosFileExpire);
        }

        @Override
        public String getAppId() {
            // 测试环境appid
            return "YOUR_TEST_APP_ID";
        }

        @Override
        public String getBucket() {
            // 空间名称
            return "video";
        }

        @Override
        public String getApiHost() {
            // WOS API host:http://<wos_api_host>
            return "http://upload-test.example/";
        }
    }
    private static class WFilePathInfoOnline extends WFilePathInfo {
        public WFilePathInfoOnline(String filePath, String wosToken, String fileId, long wosFileExpire) {
            super(filePath, wosToken, fileId, wosFileExpire);
        }

        @Override
        public String getAppId() {
            // 线上环境appid
            return "YOUR_ONLINE_APP_ID";
        }

        @Override
        public String getBucket() {
            // 空间名称
            return "video";
        }

        @Override
        public String getApiHost() {
            // WOS API host:http://<wos_api_host>
            return "https://upload.example/";
        }
    }
}
