package com.dortefen.xxzl.dayu.cipher;

import com.dortefen.xxzl.dayu.protocol.Ciphers;

/**
 * 不加密
 */
public class IdentityCipher implements Ciphers.Cipher2 {
	@Override
	public byte[] encode(byte[] data) {
		return data;
	}

	@Override
	public byte[] decode(byte[] data) {
		return data;
	}
}
