/*
 * Callback that receives a request, its response and the parsed result together.
 */
package com.dortefen.xxzl.ianus.safety;

/**
 * 数据返回状态结果监听
 */
public interface ResultListener {
    void onResult(HttpRequest httpRequest, HttpResponse httpResponse, Object result);
}
