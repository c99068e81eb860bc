package com.dortefen.xxzl.dayu.cipher;

import com.dortefen.xxzl.dayu.protocol.Ciphers;

import java.util.Random;

/**
 * 填充朴素加密。在索引 1 = 填充后之字节长度; 索引 ( data[0] + 2) = key 数据之后则是填充的随机数据, 最后是数据. 目前数据作每个字节加key
 * 
 * 范例加密数据包格式： [type, padding-length, [random]padding, data]
 */
public class RandomKeyCipher implements Ciphers.Cipher2 {
	@Override
	public byte[] encode(byte[] data) {
		Random r = new Random();

		byte[] key;
		byte[] content;

		// 至少三个字节
		int keyLength = r.nextInt(20) + 3;
		key = new byte[keyLength];
		r.nextBytes(key);

		int index = r.nextInt(Math.min(9, keyLength - 2));

		key[0] = (byte) index;

		key[1] = (byte) (keyLength - 2);

		byte k = key[index + 2];

		content = new byte[key.length + data.length];
		System.arraycopy(key, 0, content, 0, keyLength);

		for (int i = 0; i < data.length; i++) {
			content[keyLength + i] = (byte) ((int) data[i] - (int) k);
		}
		return content;
	}

	@Override
	public byte[] decode(byte[] data) {
		byte[] content;
		if (data == null || data.length < 2)
			return new byte[0];
		byte keyOffset = data[1];
		int keyIndex = data[0] + 2;
		if (data[0] < 0 || keyIndex >= data.length)
			return new byte[0];
		byte k = data[keyIndex];
		int contentPart = data.length - (int) keyOffset - 2;
		int contentOffset = 2 + (int) keyOffset;
		if (keyOffset < 0 || contentPart < 0)
			return new byte[0];
		content = new byte[contentPart];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) ((int) data[contentOffset + i] + (int) k);
		}

		return content;
	}
}
