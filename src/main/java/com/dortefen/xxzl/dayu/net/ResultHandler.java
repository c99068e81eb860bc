/*
 * Consumes the response stream through begin, write, end and commit, then supplies the result and
 * error.
 */
package com.dortefen.xxzl.dayu.net;

import com.dortefen.xxzl.dayu.protocol.HttpError;

public interface ResultHandler<T>
{

    HttpError getError();

    public T getResult();

    public void begin();

    public void write(byte[] bytes,
            int len);

    public void end();

    public void commit();

}
