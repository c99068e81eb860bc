/*
 * Sends HTTP POST and GET requests with HttpURLConnection and returns the outcome as an
 * HttpResponse: statusCode is always set once a response arrives, body only for a 200, and error
 * with the exception text if anything throws. On API 21 and later a non-null Network makes each
 * connection bind to that network; otherwise the default route is used. A 302 is followed by hand
 * with a fresh connection: one hop in doPost and doGet, up to two in doPostCellular. All three
 * request methods share the static timeout, charset and header-name fields, and the POST paths add
 * a "guid" header through setGuidHeader.
 */
package cn.com.chinatelecom.gateway.lib.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import cn.com.chinatelecom.gateway.lib.login.AddressUtil;
import cn.com.chinatelecom.gateway.lib.util.DeviceUtil;
import cn.com.chinatelecom.gateway.lib.util.LogUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUtil {

	/**
	 * Used only as the log tag when doPost catches an exception.
	 */
	private static String tag = HttpUtil.class.getSimpleName();
    private static int timeoutMs = 5000; //连接及读取超时,毫秒
	/**
	 * Serves both as the Accept-Charset header value and as the decoding charset in readStream.
	 */
	private static String charset = "UTF-8";
	private static String acceptKey = "accept";
	private static String acceptCharsetKey = "Accept-Charset";
	private static String postMethod = "POST";
	
	
	/**
	 * Never throws. Failures are reported through response.error, with statusCode keeping whatever
	 * was last read, so a caller must check error as well as statusCode.
	 */
	public static HttpResponse doPost(Context context, String urlStr,
			Map<String,String> headers, String postParams, Network network) {

        HttpResponse response = new HttpResponse();
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        
        try {
            URL url = new URL(urlStr);
            // Network.openConnection exists only from API 21, so older devices fall back to
            // url.openConnection even when a network is given.
            if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //API 21以上
                conn = (HttpURLConnection) network.openConnection(url);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            //请求头中加上该字段后http请求会接收服务器返回的所有数据类型
            conn.setRequestProperty( acceptKey , "*/*" );
            setHeaders(conn, headers);

            conn.setRequestMethod(postMethod);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setUseCaches(false);
            
            //设置请求头可接受的字符集
            conn.addRequestProperty(acceptCharsetKey, charset);

            setGuidHeader(conn, context);

            // Closing dos closes the connection's output stream. When postParams is null or empty,
            // only connect() runs and no body is written.
            if(!TextUtils.isEmpty(postParams)){
            	
                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream()));
                dos.write(postParams.getBytes("UTF-8"));
                dos.flush();
                dos.close();
                
            }else{
                conn.connect();
            }

            // getResponseCode sends the request if it has not gone yet and blocks until the status
            // line arrives, within the 5000 ms read timeout.
            response.statusCode = conn.getResponseCode();
            if(response.statusCode == 302){ //重定向
                // A 302 without a Location header gives null here, so new URL throws and the catch
                // block records the error while statusCode stays 302.
                String redirectUrl = conn.getHeaderField("Location");
                conn.disconnect();
                url = new URL(redirectUrl);
                if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //API 21以上
                    conn = (HttpURLConnection) network.openConnection(url);
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                }
                // The redirected request is rebuilt from the shared settings only: it carries
                // accept, Accept-Charset and guid, but neither the caller's headers nor
                // postParams.
                conn.setRequestProperty(acceptKey, "*/*");
                conn.setRequestMethod(postMethod);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setConnectTimeout(timeoutMs);
                conn.setReadTimeout(timeoutMs);
                conn.setUseCaches(false);
                conn.addRequestProperty(acceptCharsetKey, charset);
                setGuidHeader(conn, context);
                conn.connect();
            }

            // Without a redirect, this returns the same code already read. After a redirect, it is
            // the second connection's code, so a second 302 ends here with no body.
            response.statusCode = conn.getResponseCode();
            if(response.statusCode == 200){
				InputStream instream = conn.getInputStream();
				response.body = readStream(instream);
            }
        }catch (Exception e) {
            e.printStackTrace();
            // A RuntimeException thrown by readStream also lands here, leaving statusCode at 200
            // with body unset.
            response.error = LogUtil.getThrowableInfo(e);
            LogUtil.log(tag, "doPost Exception : " + response.error);
        }finally{
            // Only the connection currently held is closed here; the first one was already
            // disconnected before the redirect.
            if(conn != null){
                conn.disconnect();
            }
            if(reader != null){
                try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }

        return response;
    }

    /**
     * Works like doPost but follows up to two 302 hops. On cellular below API 21, it first asks
     * for a host route over the high-priority mobile network. Example: 302, then 302, then 200
     * returns the body; a third 302 is returned as statusCode 302 with no body.
     */
    public static HttpResponse doPostCellular(Context context, String urlStr,
                                              Map<String,String> headers, String postParams, boolean isUseCellular, Network network) {

        HttpResponse response = new HttpResponse();
        HttpURLConnection conn = null;
        BufferedReader reader = null;

        try {
            URL url = new URL(urlStr);
            if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //API 21以上
                conn = (HttpURLConnection) network.openConnection(url);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            //请求头中加上该字段后http请求会接收服务器返回的所有数据类型
            conn.setRequestProperty( acceptKey , "*/*" );
            setHeaders(conn, headers);

            conn.setRequestMethod(postMethod);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setUseCaches(false);

            //使用蜂窝网络且API 21以下时不自动跟随重定向
            if(isUseCellular&&Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                // Stopping automatic redirects makes the 302 reach the manual branch below, where
                // the mobile route can be requested before the new host is contacted.
                conn.setInstanceFollowRedirects(false);
            }

            //设置请求头可接受的字符集
            conn.addRequestProperty(acceptCharsetKey, charset);

            setGuidHeader(conn, context);
            if(!TextUtils.isEmpty(postParams)){

                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream()));
                dos.write(postParams.getBytes("UTF-8"));
                dos.flush();
                dos.close();

            }else{
                conn.connect();
            }

            response.statusCode = conn.getResponseCode();
            if(response.statusCode == 302){ //重定向
                String redirectUrl = conn.getHeaderField("Location");
                conn.disconnect();

                // The route request runs only for cellular use below API 21 with a non-empty
                // Location and a non-null context. Every other 302 is followed without it.
                if(isUseCellular&&!TextUtils.isEmpty(redirectUrl)&&context!=null&&Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){

                    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);

                    //请求移动网络
                    if(networkInfo != null && networkInfo.getState().compareTo(NetworkInfo.State.CONNECTED) == 0) {
                        // This is attempted only while TYPE_MOBILE_HIPRI reports CONNECTED. The
                        // host argument is whatever AddressUtil derives from the redirect URL, and
                        // the returned boolean is ignored.
                        cm.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, AddressUtil.lookupHost(AddressUtil.getHost(redirectUrl)));
                    }
                }

                // The new connection is opened only after the route request, so that the route, if
                // granted, exists before the redirect host is contacted.
                url = new URL(redirectUrl);
                if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //API 21以上
                    conn = (HttpURLConnection) network.openConnection(url);
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                }

                conn.setRequestProperty( acceptKey, "*/*");
                conn.setRequestMethod(postMethod);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setConnectTimeout(timeoutMs);
                conn.setReadTimeout(timeoutMs);
                conn.setUseCaches(false);
                conn.addRequestProperty(acceptCharsetKey, charset);

                setGuidHeader(conn, context);
                conn.connect();
            }
            // This second hop is handled like the first, but without another route request.
            response.statusCode = conn.getResponseCode();
            if(response.statusCode == 302){ //重定向
                String redirectUrl = conn.getHeaderField("Location");
                conn.disconnect();
                url = new URL(redirectUrl);
                if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //API 21以上
                    conn = (HttpURLConnection) network.openConnection(url);
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                }

                conn.setRequestProperty(acceptKey , "*/*" );
                conn.setRequestMethod(postMethod);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setConnectTimeout(timeoutMs);
                conn.setReadTimeout(timeoutMs);
                conn.setUseCaches(false);
                conn.addRequestProperty(acceptCharsetKey, charset);

                setGuidHeader(conn, context);
                conn.connect();
            }

            // Only a final 200 reads the body. Any other final code leaves body unset, with no
            // error recorded.
            response.statusCode = conn.getResponseCode();
            if(response.statusCode == 200){

                InputStream instream = conn.getInputStream();
                response.body = readStream(instream);
            }
        }catch (Exception e) {
            e.printStackTrace();
            response.error = LogUtil.getThrowableInfo(e);
        }finally{
            if(conn != null){
                conn.disconnect();
            }
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return response;
    }
	
	/**
	 * Performs a GET with no body and no guid header, following at most one 302. Errors are
	 * reported in response.error, as in the POST methods.
	 */
	public static HttpResponse doGet(String urlStr, Network network) {
        HttpResponse response = new HttpResponse();
        
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        InputStreamReader isr = null;
        InputStream is = null;
		try {
			URL url = new URL(urlStr);
			if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // API 21以上
				conn = (HttpURLConnection) network.openConnection(url);
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}

			conn.setRequestProperty(acceptKey, "*/*");
			// Set on the first request and again on the redirected one, together with accept and
			// Accept-Charset.
			conn.setRequestProperty("connection", "Keep-Alive");
			// 参数设置
			conn.setRequestMethod("GET");
			// doOutput false keeps the request a plain GET with no output stream.
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			conn.setUseCaches(false);
			conn.addRequestProperty(acceptCharsetKey, charset);
			conn.connect();
			response.statusCode = conn.getResponseCode();
			// If the second response is also a 302, it is returned as statusCode 302 with body
			// unset.
			if(response.statusCode == 302){ //重定向
				String redirectUrl = conn.getHeaderField("Location");
				conn.disconnect();
				url = new URL(redirectUrl);
				if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //API 21以上
					conn = (HttpURLConnection) network.openConnection(url);
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}
				conn.setRequestProperty(acceptKey, "*/*");
				conn.setRequestProperty("connection", "Keep-Alive");
				// 参数设置
				conn.setRequestMethod("GET");
				conn.setDoOutput(false);
				conn.setDoInput(true);
				conn.setConnectTimeout(timeoutMs);
				conn.setReadTimeout(timeoutMs);
				conn.setUseCaches(false);
				conn.addRequestProperty(acceptCharsetKey, charset);
				conn.connect();
			}
			response.statusCode = conn.getResponseCode();
			if (response.statusCode == 200) {
				is = conn.getInputStream();
				isr = new InputStreamReader(is);
				reader = new BufferedReader(isr);
				// Unlike readStream, lines are joined with no separator, so a body of "a\nb"
				// becomes "ab". The reader also uses the platform default charset, not the charset
				// field.
				response.body = "";
				String temp;
				while ((temp = reader.readLine()) != null) {
					response.body += temp;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			response.error = LogUtil.getThrowableInfo(e);
		}finally{
            // Wrappers are closed before the raw stream and the connection. Any exception here is
            // only printed, so the response already built is still returned.
            try {
            	if(reader != null){
            		reader.close();
            	}
            	if(isr != null){
            		isr.close();
            	}
            	if(is != null){
            		is.close();
            	}
            	if(conn != null){
            		conn.disconnect();
            	}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        return response;
    }
	
	/**
	 * Reads the whole stream as UTF-8 and closes it. Every line, including the last, gets "\n"
	 * appended, so "a\r\nb" becomes "a\nb\n". An IOException is rethrown as a RuntimeException.
	 */
	private static String readStream(InputStream instream) {
        String result = "";
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            //这样可以避免中文乱码
            reader = new BufferedReader(new InputStreamReader(instream, charset), 8192);
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            result = sb.toString();
        } catch (IOException e) {
            // Callers catch this in their generic Exception handler, which turns it into
            // response.error.
            throw new RuntimeException(e);

        } finally {
            // Clearing the builder does not touch result, because toString has already copied the
            // text.
            sb.delete(0, sb.length());
            try {
                if(instream != null){
                    instream.close();
                }
                if(reader != null){
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
	
	
	/**
	 * Adds a "guid" request header when a context is given. A null connection or context makes
	 * this a no-op.
	 */
	private static void setGuidHeader(HttpURLConnection conn, Context context){
		if(conn == null){
			return;
		}
        if(context != null){
            try {
                // Any exception from DeviceUtil.getGuid is swallowed, so the request still goes
                // out, just without the guid header.
                String guid = DeviceUtil.getGuid(context);
                conn.setRequestProperty("guid",guid);
            } catch (Exception e) {
            }
        }
    }
	
	/**
	 * Copies every entry onto the request with setRequestProperty, so each key replaces any value
	 * already set under it. A null or empty map leaves the request unchanged.
	 */
	private static void setHeaders( HttpURLConnection conn, Map<String,String> headers){
        if(headers == null || headers.isEmpty()){
            return;
        }
        for(Map.Entry<String,String> entry : headers.entrySet()){
            conn.setRequestProperty(entry.getKey(),entry.getValue());
        }
    }
	
}
