/*
 * Multipart form request whose body is written by a MultipartBody using a boundary fixed at
 * construction. The same boundary goes into the Content-Type header so the receiver can split the
 * parts.
 */
package com.dortefen.xxzl.common.net.request;

import com.dortefen.xxzl.common.net.bean.MultipartBody;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class MultipartRequest extends BaseRequest
{
    private String boundary;
    
    private String url;
    
    private String method;
    
    private MultipartBody part;
    
    private JSONObject json;
    
    public MultipartRequest(String url,String method,MultipartBody part,JSONObject json)
    {
        // The boundary is the creation time in hex, e.g. 1000 ms would give "3e8".
        boundary=Long.toHexString(System.currentTimeMillis());
        this.url=url;
        this.method=method;
        this.part=part;
        this.json=json;
    }
    
    private void writeParts(OutputStream stream) throws IOException
    {
        if(part!=null)
        {
            // The part receives the boundary just before writing, so it matches getContentType().
            part.setBoundary(boundary);
            part.writeTo(stream);
        }
    }
    
    @Override
    public String getUrl()
    {
        return url;
    }
    
    @Override
    public void writeBody(HttpURLConnection conn) throws IOException
    {
        OutputStream stream=new BufferedOutputStream(conn.getOutputStream());
        this.writeParts(stream);
        // The stream is flushed but not closed. Without the flush, the buffer could hold back the
        // tail of the body.
        stream.flush();
    }

    @Override
    public JSONObject getJson()
    {
        return json;
    }
    
    
    @Override
    public String getMethod()
    {
        return method;
    }
    
    @Override
    public String getContentType()
    {
        return "multipart/form-data;boundary=" + boundary;
    }
    
}
