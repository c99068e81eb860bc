/*
 * Encrypts text with AES in CBC mode and returns the ciphertext as uppercase hex.
 */
package com.dortefen.xxzl.dayu.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils
{
    /**
     * The key's bytes serve as both key and IV, so they must be 16 bytes long for the IV; any
     * other length throws and this returns null. Text and key are encoded with the platform
     * default charset.
     */
    public static String aesEncrypt(String key, String plainText)
    {
        try
        {
            byte[] byteData = plainText.getBytes();
            byte[] byteKey = key.getBytes();

            SecretKeySpec skeySpec = new SecretKeySpec(byteKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            IvParameterSpec iv = new IvParameterSpec(byteKey);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            byte[] result = cipher.doFinal(byteData);
            return toHex(result);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each byte becomes two hex digits, e.g. 0x0A gives "0a", then the whole string is uppercased
     * to "0A".
     */
    public static String toHex(byte[] buf)
    {
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < buf.length; i++)
        {
            String stmp = (Integer.toHexString(buf[i] & 0xFF));
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
        }
        return sb.toString().toUpperCase().trim();
    }
}
