/*
 * Uploads one local file to a storage service on a background AsyncTask and reports progress and a
 * single final result to optional listeners. start() runs UploadTask once; runUpload checks the
 * network and cancellation, reuses an already known URL, computes chunk info, then asks the server
 * through a precheck request which path to take: instant hit, one whole-file post, or
 * slice-by-slice posting followed by a finish request. Every request stage returns a Result
 * pairing a WError with data, and each stage checks the shared handler's cancel state after its
 * HTTP call returns. notifyResult then sets the final state, stores the URL and drops the
 * listeners.
 */
package com.dortefen.wos.api;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dortefen.wos.WError;
import com.dortefen.wos.WFilePathInfo;
import com.dortefen.wos.WUploadManager;
import com.dortefen.wos.WUploadManager.UploadTaskStatus;
import com.dortefen.wos.model.BaseResponse;
import com.dortefen.wos.model.ChunkInfo;
import com.dortefen.wos.model.UploadRecord;
import com.dortefen.wos.model.WUploadTask;
import com.dortefen.wos.util.DeviceInfo2;
import com.dortefen.wos.util.HttpClient;
import com.dortefen.wos.util.IoUtils;
import com.dortefen.wos.util.NetworkUtils;
import com.dortefen.wos.util.UploadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件上传
 */
public class WUploader {

    private static final String TAG = "[WUpload]";
    
    /**
     * AsyncTask instances can execute only once, so start() checks for PENDING before running this
     * single task.
     */
    private UploadTask mUploadTask;
    /**
     * Holds the task state that both the caller thread (start, cancel) and the worker thread read,
     * and performs the streaming file posts. Cancellation is cooperative: each stage checks it
     * after its request returns.
     */
    private BaseUploader mUploadTaskHandler;
    private WUploadManager.OnUploadListener mUploadListener;
    private WUploadManager.OnUploadProgressListener mProgressListener;
    /**
     * Supplies the task id (file key), the file length, the chunk record and path settings; a
     * successful upload writes its URL back here.
     */
    private WUploadTask mTaskInfo;

    /**
     * Task info must not be null or an IllegalArgumentException is thrown; either listener may be
     * null, and notifications are then skipped.
     */
    public WUploader(WUploadTask fileInfo, WUploadManager.OnUploadListener uploadListener,
            WUploadManager.OnUploadProgressListener progressListener) {
        if (fileInfo == null) {
            throw new IllegalArgumentException("WFileUploadTaskInfo不能为空！");
        }
        this.mTaskInfo = fileInfo;
        this.mUploadTask = new UploadTask();
        this.mUploadTaskHandler = new BaseUploader();
        this.mUploadListener = uploadListener;
        this.mProgressListener = progressListener;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public synchronized String start() {
        if (this.mUploadTask.getStatus() == AsyncTask.Status.PENDING) {
            this.mUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            log("开始上传任务，taskId:"+getTaskId());
            this.mUploadTaskHandler.setState(UploadTaskStatus.START);
        } else {
            log("上传任务已经在执行中，taskId:"+getTaskId());
        }
        return getTaskId();
    }

    /**
     * Returns false only for a finished task. An already cancelled or failed task returns true
     * with its state left unchanged. Otherwise the state becomes CANCEL, and the running worker
     * stops at its next cancellation check.
     */
    public boolean cancel() {
        boolean result = true;
        if (this.mUploadTaskHandler.getState()==UploadTaskStatus.FINISH) {
            result = false;
            log("取消上传任务失败，当前任务状态为完成，taskId:"+getTaskId());
        }else if (this.mUploadTaskHandler.getState()==UploadTaskStatus.CANCEL) {
            log("取消上传任务失败，当前任务状态为取消，taskId:"+getTaskId());
        }else if (this.mUploadTaskHandler.getState()==UploadTaskStatus.FAIL) {
            log("取消上传任务失败，当前任务状态为失败，taskId:"+getTaskId());
        }else{
            log("取消上传任务成功，taskId:"+getTaskId());
            this.mUploadTaskHandler.setState(UploadTaskStatus.CANCEL);
        }
        
        return result;

    }

    public boolean isRunning() {
        return this.mUploadTaskHandler.isPending();
    }

    public boolean isFinish() {
        return this.mUploadTaskHandler.getState() == UploadTaskStatus.FINISH;
    }

    public boolean isCanceled() {
        return this.mUploadTaskHandler.isCancelled();
    }

    public boolean isTaskOver() {
        return this.mUploadTaskHandler.isTerminal();
    }


    /**
     * The file key of the task info serves as the id passed to every listener callback.
     */
    public String getTaskId() {
        return mTaskInfo.getFileKey();
    }
    
    protected UploadRecord getFileSha1Info(){
        return mTaskInfo.getUploadRecord();
    }

    protected WFilePathInfo getFilePathInfo(){
        return mTaskInfo.getFilePathInfo();
    }

    /**
     * Sends op=upload_precheck with the file size, slice size, recorded chunk list, TTL in hours
     * and device fingerprint. The LinkedHashMap keeps the parameters in insertion order. Failures
     * map to a parsed server error or -1001 for the request, -2002 for unparsable JSON, and the
     * server's own code for a rejected precheck.
     */
    private Result<WError, PreCheckResult> preCheckUpload() {
        String url = getUploadUrl();
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("op", "upload_precheck");
        params.put("filesize", String.valueOf(mTaskInfo.getFileLength()));
        // Small files send "0" so the server is not offered slicing; others send the configured
        // maximum chunk size.
        params.put("slice_size", mTaskInfo.isSmallFile() ? "0" : String.valueOf(mTaskInfo.getMaxChunkSize()));
        params.put("uploadparts", buildPreCheckUploadParts(getFileSha1Info().getChunks()));
        params.put("ttl", String.valueOf(getFilePathInfo().getWosFileExpireOfHour()));
        params.put(UploadConfig.deviceInfoFileName, UploadConfig.generateDeviceFingerprint());
        Map<String, String> headers = new HashMap<String, String>();
        UploadUtils.addAuthHeaders(headers, getFilePathInfo().getWosToken());
        HttpClient.Response2 response = HttpClient.post(UploadConfig.appContext, url, params, headers);
        Result<WError,PreCheckResult> result=null;
        // Cancellation is checked before the response, so even a successful reply is discarded if
        // the task was cancelled during the request.
        if (mUploadTaskHandler.isCancelled()) {
            log("上传任务被取消，停止预检接口向下执行");
            result = new Result<WError, PreCheckResult>(buildCancelError(), null);
        } else if (response.status == HttpClient.Response2.Status.FAILURE) {
            WError error = UploadUtils.parseError(response.body);
            if (error == null) {
                error = new WError(-1001, "预检接口请求失败." + response.toString());
            }
            result = new Result<WError, PreCheckResult>(error, null);
        }else{
            PreCheckResult data=null;
            try {
                // 做数据解析..
                data = parsePreCheckData(response.body);
            } catch (JSONException e) {
                e.printStackTrace();
                WError error = new WError(-2002, "预检接口json数据解析失败！");
                result = new Result<WError, PreCheckResult>(error, null);
                return result;
            }
            // This also catches the all-hit reply without any URL, where parsePreCheckData has
            // written code -1 and a message.
            if (!data.isSuccess()) {
                WError error = new WError(data.errorCode, data.errorMsg);
                return new Result<WError, PreCheckResult>(error, null);
            }
            result = new Result<WError, PreCheckResult>(WError.Success(), data);
        }
        return result;
    }

    /**
     * Uploads only the parts the server listed, in list order, stops at the first failing part and
     * returns its error; the finish request is sent only when every part succeeded. A null or
     * empty part list yields -1003.
     */
    private Result<WError, UploadResult> bigFileUpload(PreCheckResult preCheckResult, ProgressCallback progressCallback)
            throws JSONException {
        WError error = null;
        if (preCheckResult.uploadParts != null && !preCheckResult.uploadParts.isEmpty()) {
            ChunkInfo first = preCheckResult.uploadParts.get(0);
            if (progressCallback != null) {
                // The first listed part marks where resuming starts. For example, if the first
                // part's offset is 4194304, progress jumps there before any byte is sent instead
                // of starting at zero.
                if (UploadConfig.debugEnabled) Log.d(TAG, "大文件上传，确定续传位置：" + first.getOffset());
                progressCallback.onProgress(first.getOffset(), -1);
            }

            boolean isFailed = false;
            for (ChunkInfo info : preCheckResult.uploadParts) {
                error = sliceUpload(preCheckResult.session, info, progressCallback);
                // sliceUpload assigns an error in every branch, so error is never null here.
                if (!error.isSuccess()) {
                    isFailed = true;
                    break;
                } 
            }
            return isFailed ? new Result<WError, UploadResult>(error, null) : finishSliceUpload(preCheckResult.session, getFilePathInfo());
        }
        error = new WError(-1003, "uploadParts is empty.");
        return new Result<WError, UploadResult>(error, null);
    }

    /**
     * Posts one byte range of the file, from the chunk offset for its data length, tagged with the
     * session, offset and chunk sha. Progress goes through a SliceProgressCallback bound to this
     * chunk. A success body that is not JSON throws JSONException, which runUpload turns into
     * -2002.
     */
    private WError sliceUpload(String session, ChunkInfo chunk, ProgressCallback callback) throws JSONException {
        SliceProgressCallback proxy = new SliceProgressCallback(this, callback, chunk);
        String filePath = getFilePathInfo().getFilePath();
        String url = getUploadUrl();
        Map<String, String> params = new HashMap<String, String>();
        params.put("op", "upload_slice_data");
        params.put("session", session);
        params.put("offset", String.valueOf(chunk.getOffset()));
        params.put("sha", chunk.getDataSha());
        params.put(UploadConfig.deviceInfoFileName, UploadConfig.generateDeviceFingerprint());
        Map<String, String> headers = new HashMap<String, String>();
        UploadUtils.addAuthHeaders(headers, getFilePathInfo().getWosToken());
        // 262144 is 256 × 1024, passed to the HTTP layer as a header value alongside the file
        // post.
        headers.put("ChunkedStreamingMode", String.valueOf(262144));
        HttpClient.Response2 response = mUploadTaskHandler.postWithOffset(UploadConfig.appContext, url, params, headers, filePath, chunk.getOffset(), chunk.getDataLen(), proxy);
        WError error;
        if (mUploadTaskHandler.isCancelled()) {
            log("上传任务被取消，停止分片上传接口向下执行");
            error = buildCancelError();
        } else if (response.status == HttpClient.Response2.Status.FAILURE) {
            error = UploadUtils.parseError(response.body);
            if(error==null){
                error = new WError(-1001, "分片上传接口请求失败." + response.toString());
            }
        } else {
            JSONObject jsonObject = new JSONObject(response.body);
            BaseResponse base = new BaseResponse();
            UploadUtils.fillResult(base, jsonObject);
            if (!base.isSuccess()) {
                error = new WError(base.errorCode, base.errorMsg);
            } else {
                error = WError.Success();
            }
        }
        return error;
    }

    /**
     * Re-reads the file length from disk at finish time rather than using the task info; -1 from
     * IoUtils means missing or invalid and gives -2000 before any request. The server reply is
     * then parsed into the final URL result.
     */
    private Result<WError, UploadResult> finishSliceUpload(String session, WFilePathInfo fileInfo) {
        long filesize = IoUtils.fileLength(fileInfo.getFilePath());
        if (filesize == -1) {
            WError error = new WError(-2000, "文件不存在或无效！path:" + fileInfo.getFilePath());
            return new Result<WError, UploadResult>(error, null);
        }
        String url = getUploadUrl();
        Map<String, String> params = new HashMap<String, String>();
        params.put("op", "upload_slice_finish");
        params.put("session", session);
        params.put("filesize", String.valueOf(filesize));
        params.put(UploadConfig.deviceInfoFileName, UploadConfig.generateDeviceFingerprint());
        Map<String, String> headers = new HashMap<String, String>();
        UploadUtils.addAuthHeaders(headers, getFilePathInfo().getWosToken());
        HttpClient.Response2 response = HttpClient.post(UploadConfig.appContext, url, params, headers);
        if (mUploadTaskHandler.isCancelled()) {
            log("上传任务被取消，停止结束上传分片接口向下执行");
            return new Result<WError, UploadResult>(buildCancelError(), null);
        }else if (response.status == HttpClient.Response2.Status.FAILURE) {
            WError error = UploadUtils.parseError(response.body);
            if (error == null) {
                error = new WError(-1001, "结束上传分片接口请求失败." + response.toString());
            }
            return new Result<WError, UploadResult>(error, null);
        }
        UploadResult result;
        try {
            result = parseUploadResult(response.body);
        } catch (JSONException e) {
            WError error = new WError(-2002, "结束上传分片接口json数据解析失败！" + e.getMessage());
            return new Result<WError, UploadResult>(error, null);
        }
        if (!result.isSuccess()) {
            WError error = new WError(result.errorCode, result.errorMsg);
            return new Result<WError, UploadResult>(error, null);
        }
        return new Result<WError, UploadResult>(WError.Success(), result);
    }

    /**
     * Posts the whole file in one request. The file must exist (-2000) and a sha must be found
     * (-2004) before the request is built. insertOnly is sent as "1" or "0".
     */
    private Result<WError, UploadResult> uploadSmallFile(PreCheckResult preCheckResult, ProgressCallback callback) {
        String filePath = getFilePathInfo().getFilePath();
        // 检测文件
        if (!IoUtils.fileExists(filePath)) {
            WError error = new WError(-2000, "文件不存在！path:" + filePath);
            return new Result<WError,UploadResult>(error, null);
        }
        String sha = getSmallFileSha(preCheckResult);
        if(TextUtils.isEmpty(sha)){
            WError error = new WError(-2004, "获取sha失败！path:" + filePath);
            return new Result<WError,UploadResult>(error, null);
        }
        String url = getUploadUrl();
        Map<String, String> params = new HashMap<String, String>();
        params.put("op", "upload");
        // 添加参数
        params.put("sha", sha);
        params.put("insertOnly", getFilePathInfo().isInsertOnly() ? "1" : "0");
        params.put("ttl", String.valueOf(getFilePathInfo().getWosFileExpireOfHour()));
        // 计算设备指纹
        params.put(UploadConfig.deviceInfoFileName, UploadConfig.generateDeviceFingerprint());
        
        Map<String, String> headers = new HashMap<String, String>();
        UploadUtils.addAuthHeaders(headers, getFilePathInfo().getWosToken());
        headers.put("ChunkedStreamingMode", String.valueOf(262144));
        HttpClient.Response2 response = mUploadTaskHandler.post(UploadConfig.appContext, url, params, headers, filePath, callback);
        if (mUploadTaskHandler.isCancelled()) {
            log("上传任务被取消，停止简单上传接口向下执行");
            return new Result<WError, UploadResult>(buildCancelError(), null);
        }else if (response.status == HttpClient.Response2.Status.FAILURE) {
            WError error = UploadUtils.parseError(response.body); 
            if (error == null) {
                error = new WError(-1001, "简单上传接口请求失败." + response.toString());
            }
            return new Result<WError, UploadResult>(error, null);
        }
        UploadResult result;
        try {
            result = parseUploadResult(response.body);
        } catch (JSONException e) {
            e.printStackTrace();
            WError error = new WError(-2002, "简单上传接口json数据解析失败!" + e.getMessage());
            return new Result<WError, UploadResult>(error, null);
        }
        if (!result.isSuccess()) {
            WError error = new WError(result.errorCode, result.errorMsg);
            return new Result<WError, UploadResult>(error, null);
        }
        return new Result<WError, UploadResult>(WError.Success(), result);
    }

    /**
     * Prefers the sha of the first part listed by the precheck. It falls back to the local
     * record's first sha only when that record is finished and holds a single chunk, so the result
     * can still be null or empty.
     */
    private String getSmallFileSha(PreCheckResult preCheckResult) {
        String sha = preCheckResult.getSha();
        if (TextUtils.isEmpty(sha)) {
            if (UploadConfig.debugEnabled) Log.w(TAG, "预检结果未找到sha!!!");
            UploadRecord record = getFileSha1Info();
            // 这里因为小文件可以用到此sha，所以需要从记录那里获取，防止预检接口不给了。
            if (record.isFinished() && record.isSingleChunk()) {
                sha = record.getFirstSha();
            }
        }
        return sha;
    }

    /**
     * Status fields are filled first, and data is read only on success; a missing "allhit" or, on
     * a miss, a missing "uploadparts" array throws JSONException. A hit needs url or access_url,
     * otherwise code -1 and a message are recorded in place of a URL. On a miss, an absent
     * slice_size defaults to 0, which later selects the small-file path.
     */
    private PreCheckResult parsePreCheckData(String body) throws JSONException {
        PreCheckResult result = new PreCheckResult();
        JSONObject obj = new JSONObject(body);
        UploadUtils.fillResult(result, obj);
        if (result.isSuccess()) {
            JSONObject jsonData = obj.getJSONObject("data");
            result.allHit = jsonData.getInt("allhit");
            if (result.isAllHit()) {
                String jsonUrl = jsonData.optString("access_url", "");
                String jsonBackupUrl = jsonData.optString("url", "");
                if (TextUtils.isEmpty(jsonUrl) && TextUtils.isEmpty(jsonBackupUrl)) {
                    result.errorCode = -1;
                    result.errorMsg = "error!!allhit == 1，but url/access_url is empty!";
                } else {
                    // WosUrl takes the "url" value first and "access_url" second; either one may
                    // be empty here.
                    result.accessUrl = new WUploadManager.WosUrl(jsonBackupUrl, jsonUrl);
                }
            } else {
                result.sliceSize = jsonData.optInt("slice_size", 0);
                result.session = jsonData.optString("session");
                result.uploadParts = new ArrayList<ChunkInfo>();
                JSONArray jsonArray = jsonData.getJSONArray("uploadparts");
                int len = jsonArray.length();
                for (int i = 0; i < len; ++i) {
                    ChunkInfo info = new ChunkInfo(jsonArray.getJSONObject(i));
                    result.uploadParts.add(info);
                }
            }
        }
        return result;
    }

    /**
     * On success a WosUrl is built from "url" and "access_url" even when both are empty; validity
     * is judged later by WosUrl itself.
     */
    private UploadResult parseUploadResult(String body) throws JSONException {
        UploadResult result = new UploadResult();
        JSONObject obj = new JSONObject(body);
        UploadUtils.fillResult(result, obj);
        if (result.isSuccess()) {
            JSONObject jsonData = obj.getJSONObject("data");
            String jsonUrl = jsonData.optString("access_url", "");
            String jsonBackupUrl = jsonData.optString("url", "");
            result.url = new WUploadManager.WosUrl(jsonBackupUrl, jsonUrl);
        }
        return result;
    }

    /**
     * Joins host, app id, bucket and file id; for example host "H/", app "a", bucket "b" and file
     * "f" give "H/a/b/f".
     */
    private String getUploadUrl() {
        return new StringBuilder(getApiHost()).append(getFilePathInfo().getAppId()).append("/")
                .append(getFilePathInfo().getBucket()).append("/").append(getFilePathInfo().getFileId()).toString();
    }

    /**
     * A null or blank host falls back to the configured base URL, used as returned. A custom host
     * gets a trailing slash if it lacks one, so "H" becomes "H/".
     */
    private String getApiHost() {
        String apiHost = getFilePathInfo().getApiHost();
        if (apiHost == null || "".equals(apiHost.trim())) {
            apiHost = UploadConfig.getBaseUrl();
        } else {
            if (!apiHost.endsWith("/")) {
                apiHost = apiHost + "/";
            }
        }
        return apiHost;
    }

    /**
     * Serializes the recorded chunks in record order with each chunk's toJson; an empty list gives
     * "[]".
     */
    private String buildPreCheckUploadParts(ArrayList<ChunkInfo> chunks) {
        int partsLen = chunks.size();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < partsLen; ++i) {
            ChunkInfo info = chunks.get(i);
            jsonArray.put(info.toJson());
        }
        return jsonArray.toString();
    }

    /**
     * Code -1002 is shared by every stage so callers see one cancel error whichever request was
     * interrupted.
     */
    protected static WError buildCancelError() {
        return new WError(-1002, "上传任务被取消");
    }

    /**
     * A null error counts as no error here, while notifyResult treats a null error as failure.
     */
    private boolean findError(WError error) {
        return error != null && error.isFail();
    }

    private void log(String msg){
        if(UploadConfig.debugEnabled){
            Log.d(TAG,msg);
        }
    }

    /**
     * Pairs an error with optional data. A null error is only logged in debug builds, and
     * notifyResult replaces it with -2006.
     */
    private static class Result<K, V> {
        K error;
        V data;

        Result(K error, V data) {
            if (error == null && UploadConfig.debugEnabled) {
                Log.e(TAG, "请保证error不为null!");
            }
            this.error = error;
            this.data = data;
        }
    }

    private static class UploadResult extends BaseResponse {
        WUploadManager.WosUrl url;

        UploadResult(){
        }
        
        /**
         * Used when no server reply exists: a URL already stored in the task info, or a precheck
         * hit.
         */
        UploadResult(WUploadManager.WosUrl url){
            this.url=url;
        }
    }

    private static class PreCheckResult extends BaseResponse {
        /**
         * A value of 1 means the server already holds the file and returned its URL, so no data is
         * sent.
         */
        int allHit;
        WUploadManager.WosUrl accessUrl;
        String session;
        int sliceSize;
        ArrayList<ChunkInfo> uploadParts;

        PreCheckResult() {
        }

        /**
         * Null when the server listed no parts; otherwise the first part's sha, which the
         * small-file path uses.
         */
        public String getSha() {
            if (uploadParts == null || uploadParts.isEmpty())
                return null;
            return uploadParts.get(0).getDataSha();
        }

        public boolean isAllHit() {
            return allHit == 1;
        }

        /**
         * Zero or negative, including an absent slice_size, routes to the single-request upload.
         */
        public boolean isNoSlice() {
            return sliceSize <= 0;
        }
    }

    /**
     * doInBackground runs on a pool thread, while onPostExecute and onProgressUpdate run on the
     * main thread, so listeners are always called there.
     */
    class UploadTask extends AsyncTask<String, Long, Result<WError, UploadResult>> {
        @Override
        protected Result<WError, UploadResult> doInBackground(String... params) {
            return runUpload(params);
        }

        @Override
        protected void onPostExecute(Result<WError, UploadResult> result) {
            notifyResult(result);
        }
        
        @Override
        protected void onProgressUpdate(Long... values) {
            notifyProgress(values);
        }

        /**
         * Checks run in a fixed order: offline gives -1004, an earlier cancel gives -1002, and a
         * valid stored URL returns success at once. Then chunk info is computed (IOException gives
         * -2003), the precheck runs, and the hit, small or big path produces the result.
         */
        protected Result<WError, UploadResult> runUpload(String... params) {
            Result<WError, UploadResult> result;
            if (!NetworkUtils.isOnline()) {
                result = new Result<WError, UploadResult>(new WError(-1004, "网络不可用"), null);
            } else if (mUploadTaskHandler.isCancelled()) {
                // 在多线程的情况下,如果任务被取消了
                // 已经在运行的,应该立马去取消掉
                result = new Result<WError, UploadResult>(WUploader.buildCancelError(), null);
            } else {
                WUploadManager.WosUrl url = mTaskInfo.getUrl();
                // A URL stored by an earlier successful run lets this task finish with no network
                // request beyond the online check.
                if (url!=null && url.isValidUrl()) {
                    // 该文件已经上传成功，直接返回这个地址。
                    if (UploadConfig.debugEnabled) Log.d(WUploader.TAG, "发现此文件已经上传成功，直接返回!path:" + getFilePathInfo().getFilePath());
                    result = new Result<WError, UploadResult>(WError.Success(), new UploadResult(url));
                    return result;
                }
                // 分片计算
                long start = 0;
                if(UploadConfig.debugEnabled){start=DeviceInfo2.getCurrentTimeMillis();}
                WError error;
                try{
                    error = mUploadTaskHandler.createChunkInfo(mTaskInfo);
                }catch(IOException e){
                    error = new WError(-2003, "计算分片抛出IO异常！" + e.getMessage());
                    if(UploadConfig.debugEnabled){
                        e.printStackTrace();
                    }
                }
                if (findError(error)) {
                    result = new Result<WError, UploadResult>(error, null);
                    return result;
                }
                long endtime=0;
                if(UploadConfig.debugEnabled){endtime=DeviceInfo2.getCurrentTimeMillis();}
                if(UploadConfig.debugEnabled){
                    Log.v(TAG, "sha计算耗时："+(endtime-start)+"ms.");
                }
                Result<WError, PreCheckResult> precheck = preCheckUpload();
                error = precheck.error;
                PreCheckResult preCheckResult = precheck.data;
                // On success error holds the precheck's success value, which the hit branch reuses
                // as its own result error.
                if (findError(error)) {
                    result = new Result<WError, UploadResult>(error, null);
                } else if (preCheckResult.isAllHit()) {
                    // 被预检命中
                    if (UploadConfig.debugEnabled)
                        Log.d(WUploader.TAG, "当前上传文件命中秒传！path:" + getFilePathInfo().getFilePath() + ";taskId:" + getTaskId());
                    UploadResult upResult = new UploadResult(preCheckResult.accessUrl);
                    result = new Result<WError, UploadResult>(error, upResult);
                } else {
                    long fileSize = mTaskInfo.getFileLength();
                    // The server's slice_size chooses the path: 0 gives one whole-file post, and a
                    // positive value posts the listed parts.
                    if (preCheckResult.isNoSlice()) {
                        ProgressCallback callback = new SmallFileProgressCallback(this, fileSize);
                        result = uploadSmallFile(preCheckResult, callback);
                    } else {
                        try {
                            ProgressCallback callback = new BigFileProgressCallback(this, fileSize);
                            result = bigFileUpload(preCheckResult, callback);
                        } catch (JSONException e) {
                            // JSON errors raised while posting slices surface here as one generic
                            // -2002.
                            result = new Result<WError, UploadResult>(new WError(-2002, "大文件上传json解析异常！"), null);
                            if(UploadConfig.debugEnabled){
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            return result;
        }


        /**
         * Expects two values, progress then maximum, and skips the update once the task is
         * cancelled or has no listener. Until the state is FINISH a full value is held back by 5,
         * so 1000 of 1000 shows as 995 of 1000.
         */
        protected void notifyProgress(Long... values) {

            if (mProgressListener != null && !isCanceled()) {
                //只要还在跑此线程，就开始更新进度
                long progress=values[0];
                long maxProgress=values[1];
                // 任务未完成时，进度不显示为满
                if (!isFinish() && progress == maxProgress) {
                    progress = progress - 5;
                }
                mProgressListener.onUploadProgress(getTaskId(), progress, maxProgress);
            }
        }

        /**
         * A null error, a failed error or a cancelled task all count as failure. State becomes
         * FAIL unless it is already CANCEL, which keeps a cancel distinguishable. On success
         * FINISH is set before the final progress call so that call reports the full size.
         */
        protected void notifyResult(Result<WError, UploadResult> result) {
            if(UploadConfig.debugEnabled)Log.d(WUploader.TAG, "上传结果:" + result.error);
            if (result.error == null || !result.error.isSuccess() || isCanceled()) {
                // 失败
                if(!isCanceled()){
                    mUploadTaskHandler.setState(UploadTaskStatus.FAIL);
                }
                if (mUploadListener != null) {
                    if(result.error==null){
                        result.error = new WError(-2006,"");
                    }
                    mUploadListener.onUploadFailed(getTaskId(), result.error);
                }
            } else {
                // 成功
                mUploadTaskHandler.setState(UploadTaskStatus.FINISH);
                // Storing the URL lets a later run take the early return in runUpload.
                mTaskInfo.setUrl(result.data.url);
                long fileSize=mTaskInfo.getFileLength();
                notifyProgress(fileSize,fileSize);
                if (mUploadListener != null)
                    mUploadListener.onUploadSuccess(getTaskId(), result.data.url);
            }
            // Clearing both listeners ensures each uploader reports one result at most and keeps
            // no listener references after it ends.
            mUploadListener = null;
            mProgressListener = null;
        }

    }
}
