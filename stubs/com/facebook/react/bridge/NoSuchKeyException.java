// Stand-in for React Native's NoSuchKeyException: a ReadableMap read of a key it lacks.
package com.facebook.react.bridge;

public class NoSuchKeyException extends RuntimeException {
    public NoSuchKeyException(String key) {
        super(key);
    }
}
