/*
 * Callback with a single method whose result arrives as an untyped Object.
 */
package com.rentafen.chat;

public interface CallBack {
    void done(Object data);
}
