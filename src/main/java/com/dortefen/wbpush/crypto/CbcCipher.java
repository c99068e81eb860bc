/*
 * Encrypts and decrypts text with AES/CBC/PKCS5Padding, using the bytes of the first 16 password
 * characters as both key and IV. A null or empty password skips the cipher and returns the text
 * bytes unchanged. Cipher errors are logged through PushLog and become a null return, so callers
 * must handle null.
 */
package com.dortefen.wbpush.crypto;

import android.text.TextUtils;
import android.util.Base64;

import com.dortefen.wbpush.PushLog;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加密算法 CBC方式
 */
public class CbcCipher {

    public static byte[] encryptText(final String pwd, String text) {
        byte[] encrypt = null;
        if (TextUtils.isEmpty(pwd)) { // 明文不处理
            // This line is outside the try, so a null text here throws NullPointerException
            // instead of returning null.
            encrypt = text.getBytes();
            return encrypt;
        }
        try {
            // A 20-character ASCII password is cut to 16 characters, which gives the 16-byte key
            // and IV that AES/CBC needs. A 10-character password gives 10 bytes, so init throws
            // and the method returns null.
            String subText = pwd.length() > 16 ? pwd.substring(0, 16) : pwd; // 截取长的key
            byte[] key = subText.getBytes();
            byte[] iv = key;
            encrypt = encrypt(key, iv, text.getBytes());
            return encrypt;
        } catch (Exception e) {
            PushLog.error("enc", e.toString());
            return encrypt;
        }
    }

    public static byte[] decryptText(final String pwd, String text, int type) {
        byte[] decrypt = null;
        if (TextUtils.isEmpty(pwd)) { // 密文不处理
            decrypt = text.getBytes();
            return decrypt;
        }
        try {
            byte[] encrypt;
            // The ciphertext arrives as hex when type is 0 and as Base64 with DEFAULT flags for
            // any other value.
            if (type == 0) { // 0 十六进制，其他 base64
                encrypt = hexToBytes(text);
            } else {
                encrypt = Base64.decode(text.getBytes(), Base64.DEFAULT);
            }
            String subText = pwd.length() > 16 ? pwd.substring(0, 16) : pwd; // 截取长的key
            byte[] key = subText.getBytes();
            byte[] iv = key;
            decrypt = decrypt(key, iv, encrypt);
            return decrypt;
        } catch (Exception e) {
            PushLog.error("dec", e.toString());
            return decrypt;
        }
    }

    private static byte[] encrypt(byte[] raw, byte[] iv, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); // "算法/模式/补码方式"
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv)); // AES/CBC/PKCS5Padding
        return cipher.doFinal(clear);
    }

    private static byte[] decrypt(byte[] raw, byte[] iv, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); // 算法/模式/补码方式
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
        return cipher.doFinal(encrypted);
    }

    private static byte[] hexToBytes(String hexString) {
        // Each byte comes from two hex digits and a trailing odd digit is ignored, while a non-hex
        // pair throws NumberFormatException, which decryptText turns into a null return.
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return result;
    }
}
