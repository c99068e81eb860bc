package com.dortefen.wos.api;

public interface ProgressCallback {

    /**
     * @param max -1 when the receiver knows the total
     */
    void onProgress(long cur, long max);
}
