/*
 * Queues POST requests on one background HandlerThread and encrypts each body with the stored
 * security key. It sends the body through HttpService and hands the result to the caller's
 * callback on the main thread. If a 200 body is JSON with msgcode -100, its data field is saved
 * and loaded as the new key. The request is then re-encrypted and sent once more, and that second
 * outcome is what the callback receives.
 */
package com.dortefen.wbpush.http;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.dortefen.wbpush.PushLog;
import com.dortefen.wbpush.crypto.CbcCipher;
import com.dortefen.wbpush.parameter.ParameterManager;

import org.json.JSONObject;

public class HttpClientManager {

    /**
     * Taken from the first getInstance call. It is used for key lookup and storage, and contexts
     * passed in later are ignored.
     */
    private Context mContext;
    /**
     * volatile so the double-checked lock in getInstance publishes a fully built instance.
     */
    private static volatile HttpClientManager instance;
    private Handler mainHandler;

    /**
     * Runs on its own looper thread, so requests are handled one at a time in the order posted.
     */
    private RequestHandler requestHandler;

    private HttpClientManager(Context context) {
        this.mContext = context;
        mainHandler = new Handler(Looper.getMainLooper());

        HandlerThread thread = new HandlerThread("WPush.HttpManager", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        requestHandler = new RequestHandler(thread.getLooper());
    }

    /**
     * Only the first call builds the instance and its thread; later calls return it whatever
     * context they pass.
     */
    public static HttpClientManager getInstance(Context context) {
        if (instance == null) {
            synchronized (HttpClientManager.class) {
                if (instance == null) {
                    instance = new HttpClientManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns at once. Encryption and the network call happen later on the background thread, and
     * data is passed in as plain text.
     */
    public void post(String url, HttpCallback callback, String data, String headerName, String headerValue) {
        try {
            Message message = Message.obtain();
            message.what = 1;
            message.obj = new HttpRequest(url, callback, data, headerName, headerValue);
            requestHandler.sendMessage(message);
        } catch (Exception e) {
            PushLog.e("HttpClientManager", "post exception:"+e.toString());
        }
    }

    private class RequestHandler extends Handler{

        private RequestHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try{
                // Only what 1 is handled; other messages are ignored.
                switch (msg.what) {
                    case 1:
                        HttpRequest request = (HttpRequest) msg.obj;
                        processRequest(request);
                        break;
                }
            }catch(Exception e){
                PushLog.e("HttpClientManager", e.toString());
            }
        }

        private void processRequest(final HttpRequest request) {
            // Returns without calling the callback, so the caller never hears back.
            if(mContext == null){
                PushLog.e("HttpClientManager", "post request failed, context is null");
                return;
            }
            try{
                // A null request or empty URL is dropped silently with no callback.
                if(request == null || TextUtils.isEmpty(request.getUrl())){
                    return;
                }
                final HttpResponse response = sendRequest(mContext, request);

                // Body is parsed only on HTTP 200. Non-JSON or a non-numeric msgcode throws, is
                // caught below, and is reported through onFailure.
                if(response.code == 0){
                    String result = new String(response.data);
                    JSONObject jsonObject = new JSONObject(result);
                    // Example: a body of {"msgcode":"-100","data":"…"} triggers a key refresh. The
                    // key is saved and loaded before resending, so sendRequest encrypts the second
                    // attempt with it. The retry's body is not checked for -100 again.
                    if(jsonObject.has("msgcode") && jsonObject.has("data")
                            && Integer.parseInt(jsonObject.getString("msgcode")) == -100){
                        PushLog.i("HttpClientManager", jsonObject.toString());
                        String key = jsonObject.getString("data");
                        ParameterManager.getInstance().saveEncryptedKey(key, mContext);
                        ParameterManager.getInstance().loadSecurityKey(key, mContext);
                        //client key更新，重新提交数据
                        final HttpResponse finalResponse = sendRequest(mContext, request);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    if(finalResponse.code == 0){
                                        request.getCallback().onSuccess(new String(finalResponse.data));
                                    } else{
                                        request.getCallback().onFailure(finalResponse.message);
                                    }
                                }catch(Exception e){
                                    PushLog.e("HttpClientManager", "request result error: " + e.toString());
                                }
                            }
                        });
                        // Returning here prevents a second callback for the first response.
                        return;
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            if(response.code == 0){
                                request.getCallback().onSuccess(new String(response.data));
                            } else{
                                request.getCallback().onFailure(response.message);
                            }
                        }catch(Exception e){
                            PushLog.e("HttpClientManager", "request result error: " + e.toString());
                        }
                    }
                });

            } catch (final Exception e) {
                PushLog.e("HttpClientManager", "handle post request error: " + e.toString());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            request.getCallback().onFailure(e.toString());
                        }catch(Exception ex){
                            PushLog.e("HttpClientManager", "request result error: " + ex.toString());
                        }
                    }
                });
            }
        }

        /**
         * Reads the current key on every call, which is why the retry above uses the refreshed
         * key.
         */
        private HttpResponse sendRequest(Context mContext, HttpRequest request){
            byte[] encData = CbcCipher.encryptText(ParameterManager.getInstance().getSecurityKey(mContext), request.getData());
            return HttpService.sendPost(request.getUrl(), request.getHeaderName(), request.getHeaderValue(), encData);
        }

    }

}
