package com.dortefen.xxzl.ianus.safety;

/**
 * Undoes the server's body obfuscation; the first byte of a body picks the decoder.
 */
public class Codec {
    public interface Decoder {
        byte[] decode(byte[] body);
    }

    /**
     * Below 10 a keyed body, 10 a shifted body, anything else plain.
     */
    public static Decoder forBody(byte[] body) {
        if (body.length > 0 && body[0] < 10) {
            return new KeyedDecoder();
        } else if (body.length > 0 && body[0] == 10) {
            return new HeaderStripDecoder();
        }
        return new PassThroughDecoder();
    }
}
