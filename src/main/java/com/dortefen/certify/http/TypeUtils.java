package com.dortefen.certify.http;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Type;

/** Type helpers of TypeToken, done by Gson's. */
final class TypeUtils {
    private TypeUtils() {}

    static Type canonicalize(Type type) {
        return $Gson$Types.canonicalize(type);
    }

    static Class<?> getRawType(Type type) {
        return $Gson$Types.getRawType(type);
    }

    static boolean typesEqual(Type a, Type b) {
        return $Gson$Types.equals(a, b);
    }

    static String typeToString(Type type) {
        return $Gson$Types.typeToString(type);
    }
}
