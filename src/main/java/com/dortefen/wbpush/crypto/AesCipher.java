/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding, using a key derived from a password and
 * a zero-filled IV one block long. encrypt returns uppercase hex, and decrypt expects that hex and
 * builds the result with the platform default charset. Key derivation depends on the Android SDK
 * level, so text encrypted on one side of that split does not decrypt on the other.
 */
package com.dortefen.wbpush.crypto;

import android.os.Build;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * 使用密码加密字符串，返回加密后的十六进制字符串
     *
     * @param password 密码
     * @param str      需加密的字符串
     */
    public static String encrypt(String password, String str) throws Exception {
        // Both getBytes calls use the platform default charset, and a null password or str throws
        // NullPointerException.
        byte[] key = deriveKey(password.getBytes());
        byte[] encrypted = encryptBytes(key, str.getBytes());
        return bytesToHex(encrypted);

    }
    public static String decrypt(String password, String str) throws Exception {
        byte[] key = deriveKey(password.getBytes());
        byte[] decrypted = decryptBytes(key, hexToBytes(str));
        return new String(decrypted);

    }

    private static byte[] deriveKey(byte[] inputKey) throws Exception {
        byte[] key;
        // Below Android N the key is 128 bits from a KeyGenerator seeded through SHA1PRNG of the
        // "Crypto" provider. From N onward it is the 32-byte SHA-256 digest, so the same password
        // gives a different key and key size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG", "Crypto");
            secureRandom.setSeed(inputKey);
            kgen.init(128, secureRandom);
            SecretKey secretKey = kgen.generateKey();
            key = secretKey.getEncoded();
        } else {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(inputKey, 0, inputKey.length);
            key = sha256.digest();
        }
        return key;
    }

    private static byte[] encryptBytes(byte[] key, byte[] raw) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // A new byte array is zero-filled, so the IV is the same on every call and decryptBytes
        // can rebuild it without its being stored.
        IvParameterSpec iv = new IvParameterSpec(new byte[cipher.getBlockSize()]);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        return cipher.doFinal(raw);
    }

    private static byte[] decryptBytes(byte[] key, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(new byte[cipher.getBlockSize()]);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
        return cipher.doFinal(encrypted);
    }

    private static byte[] hexToBytes(String hexString) {
        // Each byte comes from two hex digits and a trailing odd digit is dropped, so "0AF" yields
        // the single byte 0x0A. "FF" parses to 255, and byteValue turns it into -1.
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return result;
    }

    private static String bytesToHex(byte[] bytes) {
        // A null array gives an empty string instead of throwing.
        if (bytes == null) {
            return "";
        }

        StringBuffer result = new StringBuffer(2 * bytes.length);

        for (int i = 0; i < bytes.length; i++) {
            appendHexByte(result, bytes[i]);
        }
        return result.toString();
    }

    private static void appendHexByte(StringBuffer result, byte b) {
        // The high nibble is written before the low one, and masking with 0x0f removes sign
        // extension, so the byte -1 becomes "FF".
        result.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    private static final String HEX = "0123456789ABCDEF";

}
