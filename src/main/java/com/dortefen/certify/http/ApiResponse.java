package com.dortefen.certify.http;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's answer {"status":0,"msg":"","data":{..} or [..]}. Status 0 is success. Each data
 * entry is made into the bean class given (its (JSONObject) constructor).
 */
public class ApiResponse<T> extends JsonWrapper {

    private final List<T> data = new ArrayList<>();

    public ApiResponse(JSONObject object, Class<?> dataClass) throws ReflectiveOperationException {
        super(object);
        Object raw = this.object.opt("data");
        JSONArray array = raw instanceof JSONArray ? (JSONArray) raw : new JSONArray().put(raw == null ? new JSONObject() : raw);
        for (int i = 0; i < array.length(); i++) {
            Object entry = array.opt(i);
            if (entry instanceof JSONObject && JsonWrapper.class.isAssignableFrom(dataClass)) {
                entry = dataClass.getConstructor(JSONObject.class).newInstance(entry);
            }
            data.add((T) entry);
        }
    }

    public int getStatus() {
        return optInt("status");
    }

    public String getMsg() {
        return optString("msg");
    }

    /** The entry at index, or null past the end. */
    public T getData(int index) {
        return index < data.size() ? data.get(index) : null;
    }

    public List<T> getData() {
        return data;
    }
}
