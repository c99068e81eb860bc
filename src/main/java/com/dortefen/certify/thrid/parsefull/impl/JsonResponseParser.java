package com.dortefen.certify.thrid.parsefull.impl;

import android.util.Log;

import com.dortefen.certify.http.HttpRequest;
import com.dortefen.certify.http.ResponseInterceptor;
import com.dortefen.certify.http.TypeToken;

import org.json.JSONObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

/**
 * Replaces a response's body with the object of the token's type, made from the body's JSON by the
 * type's (JSONObject, Class of its type argument) or (JSONObject) constructor. A body that can't be
 * read or parsed becomes null.
 */
public class JsonResponseParser<T> extends ResponseInterceptor {

    private static final String TAG = "JsonResponseParser";

    private final TypeToken<T> typeToken;

    public JsonResponseParser(TypeToken<T> typeToken) {
        this.typeToken = typeToken;
    }

    @Override
    public boolean intercept(HttpRequest.HttpResult result) {
        if (!(result.body instanceof ResponseBody)) {
            return true;
        }
        try (ResponseBody body = (ResponseBody) result.body) {
            JSONObject json = new JSONObject(body.string());
            Type type = typeToken.getType();
            Class<?> raw = typeToken.getRawType();
            if (type instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
                Class<?> argClass = TypeToken.of(arg).getRawType();
                result.body = raw.getConstructor(JSONObject.class, Class.class).newInstance(json, argClass);
            } else {
                result.body = raw.getConstructor(JSONObject.class).newInstance(json);
            }
        } catch (Exception e) {
            Log.d(TAG, "unreadable response", e);
            result.body = null;
        }
        return true;
    }
}
