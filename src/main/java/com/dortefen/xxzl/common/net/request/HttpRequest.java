package com.dortefen.xxzl.common.net.request;

import com.dortefen.xxzl.common.net.http.FormBody;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * A request with a form body (or none) and the headers as a JSON object.
 */
public class HttpRequest extends BaseRequest
{
    private String url;

    private String method;

    private FormBody body;

    private JSONObject headers;

    public HttpRequest(String url, String method, FormBody body, JSONObject headers)
    {
        this.url = url;
        this.method = method;
        this.body = body;
        this.headers = headers;
    }

    @Override
    public String getUrl()
    {
        return url;
    }

    @Override
    public void writeBody(HttpURLConnection connection) throws IOException
    {
        OutputStream stream = connection.getOutputStream();
        if (body != null)
        {
            stream.write(body.getBytes());
        }
        stream.flush();
    }

    @Override
    public String getMethod()
    {
        return method;
    }

    @Override
    public JSONObject getJson()
    {
        return headers;
    }
}
