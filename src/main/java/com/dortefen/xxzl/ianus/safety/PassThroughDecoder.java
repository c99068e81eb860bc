/*
 * Decoder that returns the very array it is given.
 */
package com.dortefen.xxzl.ianus.safety;

public class PassThroughDecoder implements Codec.Decoder {
    @Override
    public byte[] decode(byte[] body) {
        return body;
    }
}
