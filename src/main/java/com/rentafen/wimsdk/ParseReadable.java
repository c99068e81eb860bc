package com.rentafen.wimsdk;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

/**
 * Reads the options that JS passes to the IM methods.
 */
public class ParseReadable {

    private ReadableMap options;

    public ParseReadable(ReadableMap options) {
        this.options = options;
    }

    /**
     * The option as a string; null when it is absent or null. A number comes back without a
     * fraction when it is whole, so ids sent as numbers read the same as ids sent as strings.
     */
    public String getOptionString(String key) {
        if (options == null || !options.hasKey(key) || options.isNull(key)) {
            return null;
        }
        if (options.getType(key) == ReadableType.Number) {
            double value = options.getDouble(key);
            return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
        }
        return options.getString(key);
    }
}
