/*
 * Builds and runs OkHttp requests. A RequestBuilder collects the URL, method, string params, file
 * or stream parts, listeners and interceptors. Its build method turns params and parts into a form
 * body, a multipart body or query parameters, and then freezes them into an OkHttp Request.
 * enqueue fires onStart and sends the call through the given client, with two-minute connect and
 * write timeouts when any part was added. Success and failure both go to handleResponse, where
 * failures become negative codes, interceptors may rewrite the result, and onEnd and the response
 * listener run on the main thread; cancel may run at any time.
 */
package com.dortefen.certify.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;
import okhttp3.internal.http.HttpMethod;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class HttpRequest {

  /**
   * The file is opened in contentLength, and writeTo sends only a stream opened there, so
   * contentLength must run first. If the file fails to open, the length is 0 and writeTo throws.
   */
  private static class FilePathRequestBody extends RequestBody {

    private String filePath;
    private MediaType mediaType;

    /**
     * Opened by contentLength and read by writeTo. Each contentLength call closes any earlier
     * stream and opens a new one at the start of the file, so every write that follows a length
     * query sends the whole file.
     */
    private InputStream stream;

    FilePathRequestBody(MediaType mediaType, String filePath) {
      this.mediaType = mediaType;
      this.filePath = filePath;
    }

    @Override
    public MediaType contentType() {
      return mediaType;
    }

    @Override
    public long contentLength() {
      long length = 0;
      try {
        Util.closeQuietly(stream);
        stream = null;
        stream = new FileInputStream(filePath);
        // For a freshly opened file, available() is the file size, so a 2048-byte file reports
        // 2048 here.
        length = stream.available();
      } catch (Exception e) {}
      return length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
      if (stream == null) {
        throw new IOException("file not opened: " + filePath);
      }
      if (stream != null) {
        Source source = null;
        try {
          source = Okio.source(stream);
          sink.writeAll(source);
        } finally {
          // Closing the Okio source also closes the file stream, so a second writeTo needs another
          // contentLength call first.
          Util.closeQuietly(source);
        }
      }
    }
  }

  /**
   * Sends a file as its Base64 text. The first contentLength call reads and encodes the file and
   * caches the result in body, which writeTo then sends.
   */
  private static class Base64FileRequestBody extends RequestBody {

    private String filePath;
    private MediaType mediaType;
    private RequestBody body;

    @Override
    public MediaType contentType() {
      return mediaType;
    }

    @Override
    public long contentLength() throws IOException {
      if (body == null) {
        // With no media type the string is encoded as UTF-8, and Base64 text is ASCII, so the
        // length is the character count. Base64.DEFAULT wraps lines and ends with a newline, so a
        // 3-byte file gives 4 characters plus 1 newline, 5 bytes.
        body = RequestBody.create(null, encodeFileBase64(filePath));
      }
      return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
      body.writeTo(sink);
    }

    /**
     * Reads the file in one call into an array sized by available() and encodes it; any exception
     * is printed and leaves the result empty.
     */
    protected String encodeFileBase64(String filePath) {
      String base64 = "";
      try {
        File file = new File(filePath);
        InputStream stream = new FileInputStream(file);
        byte[] bytes = new byte[stream.available()];
        stream.read(bytes);
        base64 = Base64.encodeToString(bytes, Base64.DEFAULT);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return base64;
    }
  }

  /**
   * contentLength reports -1, as the full length of the stream is unknown. writeTo closes
   * the stream after copying it.
   */
  private static class StreamRequestBody extends RequestBody {

    private InputStream stream;
    private MediaType mediaType;
    /**
     * Writes read through this wrapper; the stream field itself is only kept.
     */
    private BufferedInputStream bufferedStream;

    StreamRequestBody(MediaType mediaType, InputStream stream) {
      this.mediaType = mediaType;
      this.stream = stream;
      this.bufferedStream = new BufferedInputStream(stream);
    }

    @Override
    public MediaType contentType() {
      return mediaType;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
      Source source = null;
      try {
        source = Okio.source(bufferedStream);
        sink.writeAll(source);
      } finally {
        // Closing the source closes the wrapper and the caller's stream, so the body can be
        // written once.
        Util.closeQuietly(source);
      }
    }

    @Override
    public long contentLength() throws IOException {
      return -1;
    }
  }

  /**
   * Sends a file by path. The length comes from File.length, and each writeTo opens a new source,
   * so the body can be written more than once.
   */
  private static class FileRequestBody extends RequestBody {

    private MediaType mediaType;
    private File file;

    FileRequestBody(MediaType mediaType, File file) {
      this.mediaType = mediaType;
      this.file = file;
    }

    @Override
    public MediaType contentType() {
      return mediaType;
    }

    @Override
    public long contentLength() {
      // Rebuilds the File from its absolute path, so a relative path is fixed against the current
      // directory from this call on; File.length gives 0 if the file is missing.
      file = new File(file.getAbsolutePath());
      return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
      Source source = null;
      try {
        source = Okio.source(file);
        sink.writeAll(source);
      } finally {
        Util.closeQuietly(source);
      }
    }
  }

  /**
   * Result handed to interceptors and the response listener. code is the HTTP status or a negative
   * failure code from the callback, and body is the unread OkHttp body, or null on failure.
   */
  public static class HttpResult {
    public int code;
    public Object body;
  }

  public static class RequestBuilder {

    /**
     * Only copied to the HttpRequest for getRequestId; it is not sent with the request.
     */
    private String requestId;

    private HttpUrl url;
    private String method;
    private RequestBody body;
    private Headers.Builder headers;

    private RequestListener listener;
    private ResponseListener responseListener;

    private Object tag;
    private ArrayList<ResponseInterceptor> interceptors;

    private HashMap<String, String> params;
    private HashMap<String, RequestBody> parts;
    /**
     * Set by each add*Part method; the built request uses it to choose the longer timeouts in
     * enqueue.
     */
    private boolean multipart = false;

    {
      url = null;
      method = "GET";
      params = null;
      body = null;

      headers = new Headers.Builder();
    }

    public RequestBuilder(Context context) {}

    public RequestBuilder setUrl(HttpUrl url) {
      if (url == null) {
        throw new NullPointerException("url == null");
      }
      this.url = url;
      return this;
    }

    public RequestBuilder setUrl(String url) {
      if (url == null) {
        throw new NullPointerException("url == null");
      }
      String normalUrl;
      if (url.regionMatches(true, 0, "ws:", 0, 3)) {
        normalUrl = "http:" + url.substring(3);
      } else if (url.regionMatches(true, 0, "wss:", 0, 4)) {
        normalUrl = "https:" + url.substring(4);
      } else {
        normalUrl = url;
      }
      // HttpUrl.parse returns null for text it cannot parse, which is reported as
      // IllegalArgumentException.
      HttpUrl httpUrl = HttpUrl.parse(normalUrl);
      if (httpUrl == null) {
        throw new IllegalArgumentException("unexpected url: " + normalUrl);
      }
      return setUrl(httpUrl);
    }

    public RequestBuilder useGet() {
      this.method = "GET";
      return this;
    }

    public RequestBuilder usePost() {
      this.method = "POST";
      return this;
    }

    /**
     * Checks the method and body against OkHttp's rules, so GET with a body or POST without one
     * throws. For POST, build replaces this body when params or parts exist.
     */
    public RequestBuilder setMethod(String method, RequestBody body) {
      if (method == null) {
        throw new NullPointerException("method == null");
      }
      if (method.length() == 0) {
        throw new IllegalArgumentException("method.length() == 0");
      }
      if (body != null && !HttpMethod.permitsRequestBody(method)) {
        throw new IllegalArgumentException("method " + method + " must not have a request body.");
      }
      if (body == null && HttpMethod.requiresRequestBody(method)) {
        throw new IllegalArgumentException("method " + method + " must have a request body.");
      }

      this.method = method;
      this.body = body;
      return this;
    }

    public RequestBuilder setRequestId(String requestId) {
      this.requestId = requestId;
      return this;
    }

    public RequestBuilder setListener(RequestListener listener) {
      this.listener = listener;
      return this;
    }

    public RequestBuilder setResponseListener(ResponseListener listener) {
      this.responseListener = listener;
      return this;
    }

    public RequestBuilder addInterceptor(ResponseInterceptor interceptor) {
      if (interceptors == null) {
        interceptors = new ArrayList<>();
      }
      interceptors.add(interceptor);
      return this;
    }

    public RequestBuilder addParam(String key, String value) {
      if (params == null) {
        params = new HashMap<>();
      }
      // Null or empty values are dropped, but the map is created anyway. So addParam("a", "")
      // still makes build treat params as present: an empty form body for POST and a rebuilt URL
      // for GET.
      if (!TextUtils.isEmpty(value)) {
        params.put(key, value);
      }
      return this;
    }

    public RequestBuilder addStreamPart(String key, String mime, InputStream inputStream) {
      if (parts == null) {
        parts = new HashMap<>();
      }
      // Parts live in a HashMap, so a second part with the same key replaces the first, and the
      // part order in the request is unspecified.
      parts.put(key, new StreamRequestBody(MediaType.parse(mime), inputStream));
      multipart = true;
      return this;
    }

    public RequestBuilder addFilePart(String key, String mime, File file) {
      if (parts == null) {
        parts = new HashMap<>();
      }
      parts.put(key, new FileRequestBody(MediaType.parse(mime), file));
      multipart = true;
      return this;
    }

    public RequestBuilder addPathPart(String key, String mime, String filePath) {
      if (parts == null) {
        parts = new HashMap<>();
      }
      parts.put(key, new FilePathRequestBody(MediaType.parse(mime), filePath));
      multipart = true;
      return this;
    }

    /**
     * For POST, parts give a multipart body that also carries the params, and params alone, or no
     * body at all, give a form body. For GET, params become query parameters, replacing any of the
     * same name already in the URL. The method is matched case-insensitively, and other methods keep
     * the URL and body as set.
     */
    public HttpRequest build() {
      if (url == null) {
        throw new IllegalStateException("url == null");
      }
      if (method.equalsIgnoreCase("post")) {
        if (parts != null) {
          body = buildMultipartBody();
        } else if (params != null || body == null) {
          body = buildFormBody();
        }
      } else if (method.equalsIgnoreCase("get")) {
        if (params != null) {
          HttpUrl.Builder urlBuilder = url.newBuilder();
          for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            // HashMap accepts a null key; it is sent as an empty name instead of being passed on
            // as null.
            if (key == null) {
              key = "";
            }
            String value = entry.getValue();
            if (value == null) {
              value = "";
            }
            urlBuilder.setQueryParameter(key, value);
          }
          // Goes back through setUrl, which only replaces the stored URL.
          setUrl(urlBuilder.build());
        }
      }
      return new HttpRequest(this);
    }

    private RequestBody buildMultipartBody() {
      // The FORM type makes the body multipart/form-data.
      MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
      if (params != null) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
          String key = entry.getKey();
          if (key == null) {
            key = "";
          }
          String value = entry.getValue();
          if (value == null) {
            value = "";
          }
          builder.addFormDataPart(key, value);
        }
      }

      if (parts != null) {
        for (Map.Entry<String, RequestBody> entry : parts.entrySet()) {
          String key = entry.getKey();
          RequestBody file = entry.getValue();
          // Base64 parts are added without a filename, and all other parts with the literal
          // filename "filename"; params come before parts.
          if (file instanceof Base64FileRequestBody) {
            builder.addFormDataPart(key, null, file);
          } else {
            builder.addFormDataPart(key, "filename", file);
          }
        }
      }
      return builder.build();
    }

    private RequestBody buildFormBody() {
      FormBody.Builder builder = new FormBody.Builder();
      if (params != null) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
          // Entries are added in HashMap iteration order, which is unspecified.
          builder.add(entry.getKey(), entry.getValue());
        }
      }
      return builder.build();
    }
  }

  public String getRequestId() {
    return requestId;
  }

  /**
   * Written by cancel on the caller's thread and read by handleResponse on OkHttp's thread, hence
   * the atomic.
   */
  private AtomicBoolean canceled = new AtomicBoolean(false);

  /**
   * Null until enqueue runs. cancel uses that to tell whether a call exists, and each enqueue
   * replaces it.
   */
  private Call call;
  private Callback callback;

  private String requestId;
  private Request request;
  private Object tag;

  private List<ResponseInterceptor> interceptors;

  private RequestListener listener;
  private ResponseListener responseListener;

  /**
   * Replaced on every handleResponse call.
   */
  private HttpResult response;

  /**
   * Copied from the builder's multipart flag; true adds two-minute connect and write timeouts in
   * enqueue.
   */
  private boolean longTimeout;

  private HttpRequest(RequestBuilder builder) {
    longTimeout = false;

    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(builder.url);
    requestBuilder.method(builder.method, builder.body);
    requestBuilder.headers(builder.headers.build());
    requestBuilder.tag(builder.tag);
    request = requestBuilder.build();

    tag = builder.tag;
    requestId = builder.requestId;
    listener = builder.listener;
    interceptors = builder.interceptors;
    responseListener = builder.responseListener;
    longTimeout = builder.multipart;
  }

  /**
   * Created once and reused by later enqueue calls. Failures map to -2333 when the call was
   * canceled, -2332 for an SSL handshake failure and -2331 for any other IOException; a response
   * passes its status and unread body.
   */
  private void createCallback() {
    if (callback == null) {
      callback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          if (call.isCanceled()) {
            // The canceled check comes first, so a canceled call that also failed its handshake
            // still reports -2333.
            handleResponse(-2333, null);
          } else if (e != null && e instanceof SSLHandshakeException) {
            handleResponse(-2332, null);
          } else {
            handleResponse(-2331, null);
          }
        }

        @Override
        public void onResponse(Call call, Response response) {
          handleResponse(response.code(), response.body());
        }
      };
    }
  }

  /**
   * This runs on OkHttp's callback thread, where the interceptors run in order until one returns
   * false. A flag set by cancel() then forces code -2333, even if a response arrived; onEnd and then
   * the response listener run on the main thread.
   */
  private void handleResponse(int code, ResponseBody body) {
    response = new HttpResult();
    response.body = body;
    response.code = code;

    if (interceptors != null) {
      for (ResponseInterceptor interceptor : interceptors) {
        // Interceptors share one HttpResult, so a change made by one is seen by the next and by
        // the listeners.
        if (!interceptor.intercept(response)) {
          break;
        }
      }
    }

    // Applied after the interceptors, so they see the real code while the listeners see -2333.
    if (canceled.get()) {
      response.code = -2333;
    }

    final HttpResult result = response;
    // Only the listeners are posted to the main looper; the interceptors have already run on the
    // callback thread.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          listener.onEnd(HttpRequest.this);
        }

        if (responseListener != null) {
          responseListener.onResponse(HttpRequest.this, result);
        }
      }
    });
  }

  /**
   * The flag is set before the call is cancelled, so handleResponse reports -2333 however the call
   * ends, and onEnd runs once from there. Before enqueue, the flag is set and onEnd runs here.
   */
  public void cancel() {
    canceled.set(true);
    if (call != null) {
      call.cancel();
    }
    if (call == null && listener != null) {
      listener.onEnd(this);
    }
  }

  /**
   * onStart runs on the calling thread before the call is created.
   */
  public void enqueue(OkHttpClient okClient) {
    if (listener != null) {
      listener.onStart(this);
    }
    createCallback();

    OkHttpClient client = okClient;
    // newBuilder shares the original client's connection pool and dispatcher, and the read timeout
    // stays as the original client set it.
    if (longTimeout) {
      client = client.newBuilder()
          .writeTimeout(2, TimeUnit.MINUTES)
          .connectTimeout(2, TimeUnit.MINUTES)
          .build();
    }
    // Each enqueue makes a fresh Call, so cancel only reaches the latest one.
    call = client.newCall(request);
    call.enqueue(callback);
  }
}
