package com.zenvelor.core.codec;

/**
 * 编码器的回调。
 */
public interface IEncoderCallBack {
}
