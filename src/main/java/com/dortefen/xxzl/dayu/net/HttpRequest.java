/*
 * Describes a POST: target URL, body bytes and header map.
 */
package com.dortefen.xxzl.dayu.net;

import java.util.HashMap;

public abstract class HttpRequest
{
    public abstract String getUrl();

    public abstract byte[] getBody();
    
    public abstract HashMap getHeaders();
}
