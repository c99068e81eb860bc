/*
 * Reads a key byte at index body[0]+2 and adds it to every byte after the header, whose length is
 * stored in body[1]. For example, body[0]=1 takes the key from index 3.
 */
package com.dortefen.xxzl.ianus.safety;

public class KeyedDecoder implements Codec.Decoder {
    @Override
    public byte[] decode(byte[] body) {
        byte headerLen = body[1];
        int keyIndex = body[0]+2;
        byte key = body[keyIndex];
        int beginIndex = 2 + headerLen;
        byte[] rawBytes = new byte[body.length - beginIndex];
        for (int i = 0; i < rawBytes.length; i++) {
            rawBytes[i] = (byte) (body[beginIndex + i] + key);
        }
        return rawBytes;
    }
}
