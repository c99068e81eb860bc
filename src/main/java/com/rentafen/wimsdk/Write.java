package com.rentafen.wimsdk;

import android.os.Bundle;
import android.util.Log;

import com.rentafen.utils.WGson;

import java.util.HashMap;
import java.util.Map;

/**
 * Serializes what the IM SDK hands back into the JSON strings that JS receives.
 */
public class Write {

    private static final String TAG = "Write";

    public static String Object2Json(Object object) {
        if (object instanceof Bundle) {
            // A Bundle goes out as the map of its keys and values.
            Bundle bundle = (Bundle) object;
            Map<String, Object> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                map.put(key, bundle.get(key));
            }
            object = map;
        }
        return WGson.getInstance().toJson(object);
    }

    public static String Object2Json(Object object, String tag) {
        String json = Object2Json(object);
        Log.d(TAG, tag + ": " + json);
        return json;
    }
}
