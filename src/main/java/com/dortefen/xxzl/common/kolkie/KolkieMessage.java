/*
 * Value object for one bridge message and its JSON form. A request carries handlerName, action,
 * data and an optional callbackId, while a reply carries responseId and responseData. toJson
 * builds the string sent to the page, and parse reads a string received from it.
 */
package com.dortefen.xxzl.common.kolkie;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class KolkieMessage {
    private String handlerName;
    
    private String action;
    
    private String data;
    
    private String responseData;
    
    private String callbackId;
    
    private String responseId;
    
    
    public String getResponseId() 
    {
        return responseId;
    }
    public void setResponseId(String responseId) 
    {
        this.responseId = responseId;
    }
    
    public String getResponseData() 
    {
        return responseData;
    }
    public void setResponseData(String responseData) 
    {
        this.responseData = responseData;
    }
    
    public String getCallbackId() 
    {
        return callbackId;
    }
    public void setCallbackId(String callbackId) 
    {
        this.callbackId = callbackId;
    }
    public String getData() 
    {
        return data;
    }
    public void setData(String data) 
    {
        this.data = data;
    }

    public String getHandlerName() {
        return handlerName;
    }

    public void setHandlerName(String handlerName) {
        this.handlerName = handlerName;
    }
    public String toJson() {
        JSONObject jsonObject=new JSONObject();
        try {
            // org.json drops a key whose value is null, so unset fields are left out of the
            // output.
            jsonObject.put("callbackId", getCallbackId());
            jsonObject.put("data", getData());
            jsonObject.put("handlerName", getHandlerName());
            jsonObject.put("action",getAction());
            String responseData=getResponseData();
            // Empty or null replies are written as they are. Other replies are parsed so JSON text
            // is embedded as a value, e.g. {"ok":1} becomes a nested object rather than a quoted
            // string.
            if(TextUtils.isEmpty(responseData))
            {
                jsonObject.put("responseData", responseData);
            }
            else
            {
                JSONTokener tokener = new JSONTokener(responseData);
                Object value = tokener.nextValue();
                jsonObject.put("responseData", value);
            }
            jsonObject.put("responseId", getResponseId());
            return jsonObject.toString();
        } catch (JSONException e) {
            // Reply text the tokener cannot read ends up here, and null is returned.
            e.printStackTrace();
        }
        return null;
    }
    
    public static KolkieMessage parse(String jsonStr)
    {
        KolkieMessage msg=new KolkieMessage();
        try
        {
            // Missing keys become null. getString turns non-string values into text, so a nested
            // responseData object comes back as its JSON string.
            JSONObject jsonObject=new JSONObject(jsonStr);
            msg.setHandlerName(jsonObject.has("handlerName")?jsonObject.getString("handlerName"):null);
            msg.setAction(jsonObject.has("action")?jsonObject.getString("action"):null);
            msg.setCallbackId(jsonObject.has("callbackId")?jsonObject.getString("callbackId"):null);
            msg.setResponseData(jsonObject.has("responseData")?jsonObject.getString("responseData"):null);
            msg.setResponseId(jsonObject.has("responseId")?jsonObject.getString("responseId"):null);
            msg.setData(jsonObject.has("data")?jsonObject.getString("data"):null);
        }
        catch (JSONException e)
        {
            // Malformed input is printed and yields a message whose unset fields stay null.
            e.printStackTrace();
        }
        
        return msg;
    }
    public String getAction() 
    {
        return action;
    }
    public void setAction(String action) 
    {
        this.action = action;
    }
}
