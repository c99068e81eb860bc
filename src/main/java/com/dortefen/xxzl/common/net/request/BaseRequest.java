/*
 * Describes one HTTP request. Subclasses supply the URL, the JSON payload and the body writer; the
 * method defaults to POST and the content type to form-urlencoded.
 */
package com.dortefen.xxzl.common.net.request;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public abstract class BaseRequest
{
   
    public abstract String getUrl();
    
    public abstract void writeBody(HttpURLConnection connection)throws IOException;
    
    public String getMethod()
    {
        return "POST";
    }
    

    public abstract JSONObject getJson();
    
    public String getContentType()
    {
        return "application/x-www-form-urlencoded";
    }
}
