package com.dortefen.wos.util;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils2 {

    /**
     * Closes obj, ignoring null and any IOException.
     */
    public static void closeQuietly(Closeable obj) {
        if (obj != null) {
            try {
                obj.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
