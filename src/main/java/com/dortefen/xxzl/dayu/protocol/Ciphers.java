package com.dortefen.xxzl.dayu.protocol;

import com.dortefen.xxzl.dayu.cipher.IdentityCipher;
import com.dortefen.xxzl.dayu.cipher.RandomKeyCipher;
import com.dortefen.xxzl.dayu.cipher.ShiftPaddingCipher;

public class Ciphers {
	public interface Cipher2 {
		byte[] encode(byte[] data);

		byte[] decode(byte[] data);
	}

	public static Cipher2 createDefault() {
		return new IdentityCipher();
	}

	// 按数据包首字节选择加密方式
	public static Cipher2 create(byte cid) {
		if (cid < 10)
			return new RandomKeyCipher();
		if (cid == 10)
			return new ShiftPaddingCipher();
		return createDefault();
	}
}
