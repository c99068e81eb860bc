package com.dortefen.xxzl.common.utils;

import android.util.Log;

public class LogWritter {
	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
