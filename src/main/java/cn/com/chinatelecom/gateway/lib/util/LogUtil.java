package cn.com.chinatelecom.gateway.lib.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtil {
    public static String getThrowableInfo(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
