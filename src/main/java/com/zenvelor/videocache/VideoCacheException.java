/*
 * Checked exception for cache failures; both constructors append the same fixed version suffix to
 * the message, with or without a cause.
 */
package com.zenvelor.videocache;

public class VideoCacheException extends Exception {


    public VideoCacheException(String message) {
        super(message + ". Version: 2.4.0.3");
    }

    public VideoCacheException(String message, Throwable cause) {
        super(message + ". Version: 2.4.0.3", cause);
    }
}
