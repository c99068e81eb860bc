/*
 * Turns response bytes into a string with the given charset. When the trimmed text starts with "{"
 * or "[", it returns the JSON value that JSONTokener reads from it instead. Otherwise it returns
 * the trimmed string, or null for null data or an unsupported charset.
 */
package com.dortefen.xxzl.ianus.safety;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * 响应解析类，用于将网络数据解析成字符串（JSON对象或者字符串等）
 */
public class ResponseParser {

    /**
     * 将数据转换为json
     */
    public static Object parseResponse(byte[] data, String charset) throws JSONException {
        Object resp = null;
        if (data != null) {
            String result = decodeBytes(data, charset);
            Object jsonValue = null;
            if (result != null) {
                // The decoded text is logged before trimming and parsing.
                Logger.log("result", result);
                result = result.trim();

                if (result.startsWith("{") || result.startsWith("[")) {
                    // Malformed JSON throws JSONException, which propagates to the caller.
                    jsonValue = new JSONTokener(result).nextValue();
                }
            }
            resp = result;
            if (jsonValue != null) {
                resp = jsonValue;
            }
        }
        return resp;
    }

    public static String decodeBytes(byte[] data, String charset) {
        String result = null;
        if (data != null) {
            try {
                result = new String(data, charset);
            } catch (UnsupportedEncodingException e) {
                // 不支持的编码，返回null
            }
        }
        return result;
    }
}
