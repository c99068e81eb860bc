/*
 * Receives an HttpRequest's final result on the main thread, after RequestListener.onEnd.
 */
package com.dortefen.certify.http;

public abstract class ResponseListener {

  public abstract void onResponse(HttpRequest request, HttpRequest.HttpResult response);

}
