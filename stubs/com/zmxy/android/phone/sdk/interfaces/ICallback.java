/* Stands in for the Zhima face SDK's result callback. */
package com.zmxy.android.phone.sdk.interfaces;

import java.util.Map;

public interface ICallback {
    void onResponse(Map<String, String> result);
}
