/*
 * Declares a connection that is connected, written to, disconnected and released, and that exposes
 * its HTTP response and a parsed result of type T.
 */
package com.dortefen.xxzl.ianus.safety;

public interface Connection<T> {
    void connect();

    void write(byte[] data, int length);

    void disconnect();

    void release();

    HttpResponse getResponse();

    /**
     * 获取解析后的数据
     */
    T getResult();
}
