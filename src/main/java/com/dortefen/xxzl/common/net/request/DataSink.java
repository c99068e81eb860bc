/*
 * Receiver for a response body delivered in chunks through write. open and close(success) bracket
 * the transfer, and getResult gives the outcome.
 */
package com.dortefen.xxzl.common.net.request;

import com.dortefen.xxzl.common.net.http.HttpResponse;

import java.io.IOException;

public interface DataSink<T>
{
    public void open();
    
    public void close(boolean succes);
    
    public void write(byte[] data,int length)
        throws IOException;
    
    public HttpResponse getConfig();
    
    public T getResult();
}
