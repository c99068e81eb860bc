/*
 * Gives the absolute path of a private app directory, which Context.getDir creates if it is
 * missing.
 */
package com.dortefen.xxzl.common.kolkie;

import android.content.Context;

public class EnginePaths {
    public static String getEngineDir(Context activity) {
        return activity.getDir("miniGap", Context.MODE_PRIVATE).getAbsolutePath();
    }
}
