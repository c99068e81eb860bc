/*
 * Turns raw response bytes into a JSON value or plain text.
 */
package com.dortefen.xxzl.dayu.util;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONTokener;

public class ResponseParser
{
    /**
     * Returns null for null data. Trimmed text starting with "{" or "[" is parsed with
     * JSONTokener, and malformed JSON throws JSONException. Any other text is returned trimmed.
     */
    public static Object parseResponse(byte[] data, String encoding)
            throws JSONException
    {
        Object result = null;
        if (data != null)
        {
            Object json = null;
            String text = decodeBytes(data, encoding);
            if (text != null)
            {
                Logger.logTagged("result", text);
                text = text.trim();
                if (text.startsWith("{") || text.startsWith("["))
                {
                    json = new JSONTokener(text).nextValue();
                }
            }

            result = text;
            if (json != null)
            {
                result = json;
            }
        }
        return result;
    }

    /**
     * An unknown encoding name falls back to the platform default charset rather than failing.
     */
    public static String decodeBytes(byte[] data, String encoding)
    {
        String result = null;
        if (data != null)
        {
            try
            {
                result = new String(data, encoding);
            } catch (UnsupportedEncodingException e)
            {
                Logger.logTagged("result", "unsupported encoding " + encoding);
                result = new String(data);
            }
        }
        return result;
    }
}
