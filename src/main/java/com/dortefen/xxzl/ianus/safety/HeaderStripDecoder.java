/*
 * Skips a header whose length is stored in byte 1, then adds each payload byte's index to that
 * byte. For example, a header length of 3 makes the payload start at index 5, and a payload byte
 * of 20 at payload index 1 becomes 21.
 */
package com.dortefen.xxzl.ianus.safety;

public class HeaderStripDecoder implements Codec.Decoder {
    @Override
    public byte[] decode(byte[] body) {
        byte headerLen = body[1];
        int beginIndex = 2 + headerLen;
        byte[] rawBytes = new byte[body.length - beginIndex];
        for (int i = 0; i < rawBytes.length; i++) {
            rawBytes[i] = (byte) (body[beginIndex + i] + i);
        }
        return rawBytes;
    }
}
