package cn.com.chinatelecom.gateway.lib.tool;

import java.nio.charset.Charset;

public class TextUtil {
    /**
     * Length in GBK bytes, so a Chinese character counts two; 0 for null.
     */
    public static int byteLength(String text) {
        return text == null ? 0 : text.getBytes(Charset.forName("GBK")).length;
    }
}
