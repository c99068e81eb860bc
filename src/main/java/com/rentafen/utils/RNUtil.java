package com.rentafen.utils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Converts between the JSON of the card messages and the maps and arrays of React Native.
 */
public class RNUtil {

    /** The strings of a JSON array; an absent array gives an empty list. */
    public static ArrayList<String> getArray(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    /** A JSON object as a React Native map; an absent object gives an empty map. */
    public static WritableMap jsonToWritableMap(JSONObject object) {
        WritableMap map = Arguments.createMap();
        if (object == null) {
            return map;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.opt(key);
            if (value instanceof JSONObject) {
                map.putMap(key, jsonToWritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, jsonToWritableArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value == null || value == JSONObject.NULL) {
                map.putNull(key);
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    private static WritableArray jsonToWritableArray(JSONArray array) {
        WritableArray result = Arguments.createArray();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            if (value instanceof JSONObject) {
                result.pushMap(jsonToWritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                result.pushArray(jsonToWritableArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                result.pushBoolean((Boolean) value);
            } else if (value instanceof Integer) {
                result.pushInt((Integer) value);
            } else if (value instanceof Number) {
                result.pushDouble(((Number) value).doubleValue());
            } else if (value == null || value == JSONObject.NULL) {
                result.pushNull();
            } else {
                result.pushString(value.toString());
            }
        }
        return result;
    }

    /** A React Native map as a JSON object; null stays null. */
    public static JSONObject readableMapToJson(ReadableMap map) throws JSONException {
        if (map == null) {
            return null;
        }
        JSONObject object = new JSONObject();
        ReadableMapKeySetIterator it = map.keySetIterator();
        while (it.hasNextKey()) {
            String key = it.nextKey();
            switch (map.getType(key)) {
                case Map:
                    object.put(key, readableMapToJson(map.getMap(key)));
                    break;
                case Array:
                    object.put(key, readableArrayToJson(map.getArray(key)));
                    break;
                case Boolean:
                    object.put(key, map.getBoolean(key));
                    break;
                case Number:
                    object.put(key, map.getDouble(key));
                    break;
                case String:
                    object.put(key, map.getString(key));
                    break;
                default:
                    object.put(key, JSONObject.NULL);
            }
        }
        return object;
    }

    private static JSONArray readableArrayToJson(ReadableArray array) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            switch (array.getType(i)) {
                case Map:
                    result.put(readableMapToJson(array.getMap(i)));
                    break;
                case Array:
                    result.put(readableArrayToJson(array.getArray(i)));
                    break;
                case Boolean:
                    result.put(array.getBoolean(i));
                    break;
                case Number:
                    result.put(array.getDouble(i));
                    break;
                case String:
                    result.put(array.getString(i));
                    break;
                default:
                    result.put(JSONObject.NULL);
            }
        }
        return result;
    }
}
