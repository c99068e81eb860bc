/*
 * Single-method callback that receives a RawData of type T to initialise.
 */
package com.dortefen.certify.http;

public interface RawInitializer<T> {
    void initRaw(RawData<T> raw);
}
