package com.dortefen.xxzl.common.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Reads a workspace index: Base64 of RSA/PKCS1 blocks, made with the private half of the key pair
 * whose public half is here.
 */
public class Rsa {
	private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2XBs+Prk8lJ0KlLWmrepE5s9G1mSYN7z1w6rHCUiq8vFIzNpwNb4RZT5SK2WCOh8lfKU7qu6DsuQzRHjjsM9GjUNiPKHoLcezhbYzfRw3M8dEdEB6pvCTyjoGfyXD53pE/0XSmkli9KVK2R4Ffcz2rwEavEheBgmtaeU0zMyrGSOEQMB+dO70xPuMA13bopQsGpZ2ebbaNRJNvg0C6h0I6DwP8fWFY003PwMIeCuClA1DBMBgC2aWn7Koq4/fAPpIt0EZ4zoN01kNfZSQzEP/pVW3iUZLdJ/rF/2qPzJ+cb/sPM4krB2CPnXxZmYkJSJSuHxOMQsD4FAPNxT6AUOvQIDAQAB";

	public static String decrypt(InputStream in) throws Exception {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int len; (len = in.read(buffer)) != -1; ) {
			text.write(buffer, 0, len);
		}
		byte[] data = Base64.decode(text.toByteArray(), Base64.DEFAULT);
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		int block = 256;
		for (int i = 0; i < data.length; i += block) {
			plain.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
		}
		return plain.toString("UTF-8");
	}
}
