/*
 * Encrypts bytes with AES in CBC mode under a fixed IV, and offers a helper that encrypts a UTF-8
 * string and returns Base64. Every failure is printed and becomes a null return instead of an
 * exception.
 */
package com.dortefen.wos.util;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

	/**
	 * Will return an encrypted byte[]
	 */
	public static byte[] encrypt(byte[] data, byte[] secretkey) {
		try {
			return doCipher(data, secretkey, Cipher.ENCRYPT_MODE);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String encryptToBase64(String data, String secretkeyStr) {
		try {
			byte[] enc = encrypt(data.getBytes("UTF-8"),
					secretkeyStr.getBytes("UTF-8"));
			// A null from encrypt makes encodeToString throw, and the catch turns that into null
			// as well.
			return Base64.encodeToString(enc, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The initialization vector of the Cipher object.
	 */
	private static final String AES_IV = "5GF8dtyEPxKWAhe6";

	/**
	 * Used by encrypt for the given Cipher mode; the raw key bytes become the AES key, so a key
	 * length that AES rejects fails in init and yields null.
	 */
	private static byte[] doCipher(byte[] text, byte[] secretkey, int cryptMode) {

		byte[] output;

		try {
			Key secretKey = new SecretKeySpec(secretkey, "AES");

			byte[] iv = AES_IV.getBytes("UTF-8");
			IvParameterSpec ivSpec = new IvParameterSpec(iv);

			Cipher cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
			cipher.init(cryptMode, secretKey, ivSpec);
			output = cipher.doFinal(text);
		} catch (Exception e) {
			e.printStackTrace();
			output = null;
		}

		return output;

	}
}
