/*
 * onStart runs when an HttpRequest is enqueued; onEnd runs when it finishes, or at once on cancel
 * before enqueue.
 */
package com.dortefen.certify.http;

public abstract class RequestListener {

  public abstract void onStart(HttpRequest request);

  public abstract void onEnd(HttpRequest request);

}
