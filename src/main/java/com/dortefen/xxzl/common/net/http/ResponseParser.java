package com.dortefen.xxzl.common.net.http;

import com.dortefen.xxzl.common.net.request.DataSink;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Collects a response body as UTF-8 text.
 */
public class ResponseParser implements DataSink<String> {
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    @Override
    public void open() {
        buffer.reset();
    }

    @Override
    public void close(boolean success) {
    }

    @Override
    public void write(byte[] data, int length) {
        buffer.write(data, 0, length);
    }

    @Override
    public HttpResponse getConfig() {
        return null;
    }

    @Override
    public String getResult() {
        try {
            return buffer.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
