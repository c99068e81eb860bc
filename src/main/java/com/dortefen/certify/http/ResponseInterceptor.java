/*
 * Lets a handler inspect or change an HttpResult on OkHttp's callback thread before the listeners
 * see it.
 */
package com.dortefen.certify.http;

public abstract class ResponseInterceptor {

  /**
   * @return 是否继续传递，如果返回true，则交给下一个拦截器；否则停止传递
   */
  public abstract boolean intercept(HttpRequest.HttpResult result);

}
