/*
 * Holds a reflected Java Type, captured either from the type argument of an anonymous subclass or
 * given directly through of, along with its raw class and a cached hash. Equality, hashing and the
 * string form all go through TypeUtils on the held type.
 */
package com.dortefen.certify.http;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T> {

    /**
     * The result is typed with a wildcard, so callers cast it to the type they expect.
     */
    public static TypeToken<?> of(Type type) {
        return new TypeToken<Object>(type);
    }

    final int cachedHash;
    final Class<? super T> rawType;

    final Type type;

    /**
     * Used as new TypeToken<List<String>>() {}, where getClass is the anonymous subclass whose
     * generic superclass carries List<String>.
     */
    protected TypeToken() {
        this.type = captureType(getClass());
        this.rawType = (Class<? super T>) TypeUtils.getRawType(type);
        this.cachedHash = type.hashCode();
    }

    TypeToken(Type type) {
        this.type = TypeUtils.canonicalize(type);
        this.rawType = (Class<? super T>) TypeUtils.getRawType(this.type);
        this.cachedHash = this.type.hashCode();
    }

    static Type captureType(Class<?> subclass) {
        Type superclass = subclass.getGenericSuperclass();
        // A raw subclass such as new TypeToken() {} has a plain Class as its superclass and fails
        // here.
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        ParameterizedType parameterized = (ParameterizedType) superclass;
        return TypeUtils.canonicalize(parameterized.getActualTypeArguments()[0]);
    }

    public final Class<? super T> getRawType() {
        return rawType;
    }

    public final Type getType() {
        return type;
    }

    public final int hashCode() {
        return this.cachedHash;
    }

    public final boolean equals(Object o) {
        return o instanceof TypeToken<?> && TypeUtils.typesEqual(type, ((TypeToken<?>) o).type);
    }

    public final String toString() {
        return TypeUtils.typeToString(type);
    }
}
