package com.dortefen.wmdalite.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/**
 * An object's public fields as JSON; maps, lists and nested objects in kind.
 */
public class JsonUtil2 {
	public static JSONObject toJson(Object object) {
		Object json = toValue(object);
		return json instanceof JSONObject ? (JSONObject) json : new JSONObject();
	}

	private static Object toValue(Object value) {
		try {
			if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
				return value;
			}
			if (value instanceof Collection) {
				JSONArray array = new JSONArray();
				for (Object item : (Collection<?>) value) {
					array.put(toValue(item));
				}
				return array;
			}
			JSONObject json = new JSONObject();
			if (value instanceof Map) {
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
					try {
						json.put(String.valueOf(entry.getKey()), toValue(entry.getValue()));
					} catch (Exception e) {
						// an entry whose value JSON cannot hold is left out
					}
				}
				return json;
			}
			for (Field field : value.getClass().getFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					try {
						json.put(field.getName(), toValue(field.get(value)));
					} catch (Exception e) {
						// a field whose value JSON cannot hold is left out
					}
				}
			}
			return json;
		} catch (Exception e) {
			return null;
		}
	}
}
