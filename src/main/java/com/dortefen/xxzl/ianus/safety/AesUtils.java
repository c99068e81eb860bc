/*
 * Encrypts text with AES/CBC/PKCS7Padding into uppercase hex and decrypts such hex back to text.
 * Both directions use the key string's bytes as the AES key and also as the IV. Two helpers cut a
 * 16-character key out of a longer key string.
 */
package com.dortefen.xxzl.ianus.safety;

import android.text.TextUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {

    /**
     * 提取真正的key
     */
    public static String extractMiddleKey(String key) {
        // Keys of 32 or more characters yield characters 8 to 23, so a 32-character key gives its
        // middle 16. Shorter, empty or null keys come back unchanged.
        if (!TextUtils.isEmpty(key) && key.length() >= 32) {
            return key.substring(8, 24);
        }
        return key;
    }

    /**
     * 加密
     */
    public static String encrypt(String key, String sSrc) {
        try {
            // The IV must be 16 bytes, so the key string must encode to exactly 16 bytes. Any
            // other length makes init throw, and the method then returns null.
            byte[] raw = key.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");//"算法/模式/补码方式"
            IvParameterSpec iv = new IvParameterSpec(key.getBytes());//使用CBC模式，需要一个向量iv，可增加加密算法的强度
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            byte[] encrypted = cipher.doFinal(sSrc.getBytes());
            return toHex(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String toHex(byte[] buf) {
        String strHex = "";
        StringBuilder sb = new StringBuilder("");
        for (int n = 0; n < buf.length; n++) {
            // Masking with 0xFF maps negative bytes into 0–255. For example, 0x0A gives "a", which
            // is padded to "0a" and uppercased to "0A".
            strHex = (Integer.toHexString(buf[n] & 0xFF));
            sb.append((strHex.length() == 1) ? "0" + strHex : strHex); // 每个字节由两个字符表示，位数不够，高位补0
        }
        return sb.toString().toUpperCase().trim();
    }

    public static String extractKey(String key) {
        if (!TextUtils.isEmpty(key) && key.length() >= 32) {
            // Takes the first 16 characters, unlike extractMiddleKey. A 16-character key passed in
            // stays as it is.
            return key.substring(0, 16);
        }
        return key;
    }

    /**
     * 解密
     */
    public static String decrypt(String key, String sSrc) {

        key = extractKey(key);

        try {
            byte[] raw = key.getBytes();
            // A null or malformed hex string throws inside the try, so the method returns null
            // here as for any other failure.
            byte[] encrypted = hexToBytes(sSrc);

            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            IvParameterSpec iv = new IvParameterSpec(key.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] original = cipher.doFinal(encrypted);
            // The decrypted bytes are decoded with the platform default charset.
            return new String(original);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static byte[] hexToBytes(String hex) {
        if (hex.length() < 1) {
            return null;
        } else {
            // An odd-length string drops its last character. Each pair becomes high*16+low, so
            // "1F" gives 31.
            byte[] result = new byte[hex.length() / 2];
            for (int i = 0; i < hex.length() / 2; i++) {
                int high = Integer.parseInt(hex.substring(i * 2, i * 2 + 1), 16);
                int low = Integer.parseInt(hex.substring(i * 2 + 1, i * 2 + 2), 16);
                result[i] = (byte) (high * 16 + low);
            }
            return result;
        }
    }
}
