/*
 * Reads typed values from org.json objects and parses percentage strings. getParameterFromJson
 * chooses the getter from the runtime class of the default value, so the default both sets the
 * result type and is what comes back when the key is missing, the read fails or the class is not
 * one it handles. parsePercentage strips one trailing percent sign, reads the rest as a double,
 * and throws a plain Exception when the input is empty or cannot be parsed.
 */
package com.zenvelor.core.util;

import android.text.TextUtils;

import com.zenvelor.core.struct.PercentageStruct;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @description json帮助类
 */

public class JsonUtil {


    /**
     * 从key - value的json结构中获取对应key的值，并设置默认值
     *
     * @param jsonObject    json对象
     * @param key           key
     * @param defaultValue  默认值
     * @param <T>           值的类型
     * @return  解析后的值
     */
    public static <T> T getParameterFromJson(JSONObject jsonObject, String key, T defaultValue) {

        // A null jsonObject makes has throw inside hasParameter, which then reports false, so the
        // default comes back unchanged.
        boolean hasField = hasParameter(jsonObject, key);

        if (hasField) {
            try {
                // Starting from the default means a null default or an unhandled class matches no
                // branch and is returned as it was.
                Object res = defaultValue;

                if (defaultValue instanceof String) {
                    res = jsonObject.getString(key);
                } else if (defaultValue instanceof Integer) {
                    res = jsonObject.getInt(key);
                } else if (defaultValue instanceof Float) {
                    // Read through getString and then parsed, so both the JSON number 1.5 and the
                    // string "1.5" give 1.5f, while "abc" throws and is caught below.
                    res = Float.valueOf(jsonObject.getString(key));
                } else if (defaultValue instanceof Double) {
                    res = jsonObject.getDouble(key);
                } else if (defaultValue instanceof Boolean) {
                    res = jsonObject.getBoolean(key);
                } else if (defaultValue instanceof Long) {
                    res = jsonObject.getLong(key);
                } else if (defaultValue instanceof JSONObject) {
                    res = jsonObject.getJSONObject(key);
                } else if (defaultValue instanceof JSONArray) {
                    res = jsonObject.getJSONArray(key);
                }


                // Unchecked cast; each branch produces the same class as the default, which keeps
                // the value consistent with T.
                defaultValue = (T) res;
            } catch (Exception e) {
                // A wrong-typed value, such as "abc" for an Integer default, ends up here and the
                // default is kept.
                e.printStackTrace();
            }
        }
        return defaultValue;
    }


    /**
     * 判断json对象中是否存在某个字段
     *
     * @param jsonObject 指定json对象
     * @param key        字段名称
     * @return 返回是否存在该字段
     */
    public static boolean hasParameter(JSONObject jsonObject, String key) {
        try {
            return jsonObject.has(key);
        } catch (Exception e) {
        }

        return false;
    }



    /**
     * 解析百分比
     *
     * @param percentageStr 百分比字符串, 比如[50%], [30]
     * @return 解析后的百分比结构体
     * @throws Exception 解析失败
     */
    public static PercentageStruct parsePercentage(String percentageStr) throws Exception{
        // TextUtils.isEmpty treats both null and "" as empty, and both end in the exception below.
        if (!TextUtils.isEmpty(percentageStr)) {
            PercentageStruct percentageStruct = new PercentageStruct();


            // "50%" becomes "50" with isPercentage true and value 50.0, "30" keeps the default
            // isPercentage and gives 30.0, and "%" becomes "", which fails to parse.
            if (percentageStr.endsWith("%")){
                percentageStr = percentageStr.substring(0, percentageStr.length() - 1);
                percentageStruct.isPercentage = true;
            }

            try {
                percentageStruct.value = Double.valueOf(percentageStr);
            } catch (Exception e){
                throw new Exception("百分比解析失败：" + e.getMessage());
            }

            return percentageStruct;
        } else {
            throw new Exception("百分比解析失败，值为空");
        }
    }
}
