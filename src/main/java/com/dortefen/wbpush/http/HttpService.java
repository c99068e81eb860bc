/*
 * Performs blocking HTTP calls with up to three attempts, retrying only when an EOFException
 * occurs. Any other exception or any HTTP status ends the call with one HttpResponse. HTTPS
 * connections use SslHelper's context and hostname verifier when one is available. Every request
 * carries the kv and av version headers, the caller's header and a JSON content type. It also has
 * 10-second connect and read timeouts.
 */
package com.dortefen.wbpush.http;

import android.text.TextUtils;

import com.dortefen.wbpush.PushLog;
import com.dortefen.wbpush.parameter.ParameterManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class HttpService {

    public static HttpResponse sendPost(String url, String headerName, String headerValue, byte[] data)
    {
        // Always POST without gzip.
        return connect(url,headerName,headerValue,data,true,false);
    }

    private static HttpResponse connect(String url,String headerName,String headerValue,byte[] data,boolean isPost,boolean zip)
    {
        PushLog.i("HttpService", "do connect");
        HttpResponse result = null;
        // Only the EOFException path continues the loop; every other outcome returns from inside
        // it.
        int retry_times = 3;
        int i;
        for (i = 0; i < retry_times; i++)
        {
            URL _url = null;
            HttpURLConnection conn = null;
            DataOutputStream dos = null;
            InputStream is = null;
            ByteArrayOutputStream bos = null;

            try
            {
                // A fresh result is made per attempt, so a retry does not inherit earlier fields.
                result = new HttpResponse();
                byte[] buffer;

                _url = new URL(url);
                conn = (HttpURLConnection) _url.openConnection();
                conn.setRequestMethod(isPost?"POST":"GET");

                if (conn instanceof HttpsURLConnection)
                {
                    SSLContext sslContext = SslHelper.getSslContext();
                    // If no context is returned, the platform's default socket factory and
                    // hostname verifier stay in place.
                    if (sslContext != null)
                    {
                        SSLSocketFactory factory = sslContext.getSocketFactory();
                        ((HttpsURLConnection) conn).setSSLSocketFactory(factory);
                        ((HttpsURLConnection) conn).setHostnameVerifier(SslHelper.HOSTNAME_VERIFIER);
                    }
                }

                if(zip)
                    conn.setRequestProperty("Content-Encoding", "gzip"); // 设置数据的压缩方式
                conn.setRequestProperty("kv", "" + ParameterManager.keyVersion);
                conn.setRequestProperty("av", "" + ParameterManager.protocolVersion);
                // A null headerName makes HttpURLConnection throw. That is caught below and
                // returned as a code-1 result.
                conn.setRequestProperty(headerName,headerValue);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");// 设置请求的head头
                conn.setUseCaches(false);// Post 请求不能使用缓存
                // Connect and read both time out, so a silent server cannot block the caller.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                if(isPost) {
                    conn.setDoOutput(true);
                    dos = new DataOutputStream(conn.getOutputStream());
                    if (zip) data = gzipCompress(data);
                    // A null data array throws here and becomes a failure result instead of being
                    // retried.
                    dos.write(data);
                    dos.flush();
                }

                // Only exactly 200 counts as success; for example 204 or 301 go to the failure
                // branch.
                if (conn.getResponseCode() == 200) {
                    is = conn.getInputStream();
                    bos = new ByteArrayOutputStream();
                    buffer = new byte[4096];

                    int read_size = 0;
                    // Copies the body in 4096-byte chunks until the stream reports -1.
                    while ((read_size = is.read(buffer,0,buffer.length)) != -1)
                        bos.write(buffer,0,read_size);

                    buffer = bos.toByteArray();
                    result.code = 0;
                    result.message = "success";
                    result.data = buffer;
                    return result;
                }
                else {
                    String message = conn.getResponseMessage();
                    result.code = 1;
                    // Falls back to a fixed text when the server sends no reason phrase.
                    result.message = TextUtils.isEmpty(message)?"Response code is not 200.":message;
                    result.data = null;
                    return result;
                }
            }
            catch(EOFException e)
            {
                PushLog.i("HttpService", "Failure to connect server, likely caused by a known issue with Android lib. Retrying.");
            }
            catch (Exception e)
            {
                PushLog.e("HttpService", e.toString());
                result.code = 1;
                result.message = e.toString();
                result.data = null;
                return result;
            }
            finally
            {
                // Runs on every exit, including the returns above, so each attempt's connection is
                // released.
                if (conn != null)
                    conn.disconnect();

                if(isPost && dos != null)
                {
                    try
                    {
                        dos.close();
                    }
                    catch (Exception e)
                    {
                        PushLog.e("HttpService", e.toString());
                    }
                }
            }
        }

        // Reached only after all three attempts hit EOFException, so i is 3. The last attempt's
        // result is overwritten with the failure text.
        if (i >= retry_times)
        {
            PushLog.e("HttpService", "could not connetc server after three retries");
            result.code = 1;
            result.message = "could not connetc server after three retries";
            result.data = null;
        }
        return result;
    }

    /**
     * Returns null when source is null or compression throws.
     */
    private static byte[] gzipCompress(byte[] source) {
        byte[] target = null;
        if (source != null) {
            try{
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(bos);
                gzip.write(source);
                gzip.close();
                target = bos.toByteArray();
                bos.flush();
                bos.close();

            }catch(Exception e){
                PushLog.e("HttpService", e.toString());
            }
        }
        return target;
    }
}
