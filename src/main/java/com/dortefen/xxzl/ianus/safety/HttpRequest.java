/*
 * Describes an outgoing HTTP request; subclasses supply the URL, body and headers.
 */
package com.dortefen.xxzl.ianus.safety;

import java.util.HashMap;

public abstract class HttpRequest {
    /**
     * 网络请求url
     */
    public abstract String getUrl();

    /**
     * Returns POST unless a subclass overrides it.
     */
    public String getMethod() {
        return "POST";
    }

    /**
     * 请求体
     */
    public abstract byte[] getBody();

    /**
     * HTTP请求时，设置的Http header属性。
     */
    public abstract HashMap getHeaders();
}
