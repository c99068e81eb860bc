package com.dortefen.xxzl.dayu.cipher;

import com.dortefen.xxzl.dayu.protocol.Ciphers;

import java.util.Random;

/**
 * 填充朴素移位加密。把数据的每个字节移动（数据索引）位。 前 2 个字节分别是：1）类型 2）填充长度
 * 
 * 范例加密数据包格式： [type, padding-length, [random]padding, data]
 */
public class ShiftPaddingCipher implements Ciphers.Cipher2 {
	@Override
	public byte[] encode(byte[] data) {
		Random r = new Random();

		byte[] key;
		byte[] content;

		// 至少 3 个字节，最多 22 个字节
		int keyLength = r.nextInt(20) + 3;
		key = new byte[keyLength];
		r.nextBytes(key);

		key[0] = (byte) 10;

		key[1] = (byte) (keyLength - 2);

		content = new byte[key.length + data.length];
		System.arraycopy(key, 0, content, 0, keyLength);

		for (int i = 0; i < data.length; i++) {
			content[keyLength + i] = (byte) (data[i] - i);
		}

		return content;
	}

	@Override
	public byte[] decode(byte[] data) {
		byte[] content;
		if (data == null || data.length < 2)
			return new byte[0];
		int keyOffset = data[1];
		int contentPart = data.length - keyOffset - 2;
		int contentOffset = 2 + keyOffset;
		if (keyOffset < 0 || contentPart < 0)
			return new byte[0];
		content = new byte[contentPart];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) (data[contentOffset + i] + i);
		}
		return content;
	}
}
