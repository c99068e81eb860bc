/* Stands in for the pay58 payment SDK's order: its parameters by name. */
package com.pay58.sdk.order;

import java.util.HashMap;
import java.util.Map;

public class Order {
    private final Map<String, String> parameters = new HashMap<>();

    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }
}
