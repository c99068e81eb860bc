package com.dortefen.wmdalite.compat;

import android.content.Context;

import com.dortefen.wmdalite.Logger;

/**
 * Before API 16 there are no activity callbacks: pages are tracked only through addTag/removeTag.
 */
public class LegacyInit {
	public static void init(Context context) {
		Logger.info("LegacyInit", "no activity callbacks on this API level; use addTag/removeTag");
	}
}
