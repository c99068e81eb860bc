package cn.com.chinatelecom.gateway.lib.crypto;

import cn.com.chinatelecom.gateway.lib.tool.AesUtil;

import java.security.MessageDigest;

/**
 * Hashes and encrypts request parts.
 */
public class RequestCrypto {

    /**
     * MD5 as 32 lower-case hex characters.
     */
    public static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String deriveKey(String key, String content) {
        return hash(key + content).substring(0, 16);
    }

    public static String encrypt(String plain, String key) throws Exception {
        return AesUtil.encrypt(key, plain);
    }
}
