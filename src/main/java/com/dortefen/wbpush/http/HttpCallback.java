/*
 * Receives a queued POST's outcome; HttpClientManager invokes it on the main thread.
 */
package com.dortefen.wbpush.http;

public interface HttpCallback {

    void onFailure(String message);

    void onSuccess(String result);
}
