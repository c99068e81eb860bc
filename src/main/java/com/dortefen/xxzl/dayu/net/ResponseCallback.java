/*
 * Receives the final error or result once an HttpConnection finishes.
 */
package com.dortefen.xxzl.dayu.net;

import com.dortefen.xxzl.dayu.protocol.HttpError;

public interface ResponseCallback
{
    void onResult(HttpConnection connection, HttpError error, Object result);
}
