/*
 * Holds the outcome of one request: either a parsed result with an optional cache entry, or a
 * VolleyError. Instances come only from the static factories, and isSuccess tells the two kinds
 * apart by whether the error is null.
 */
package com.android.gmacs.downloader;

public class Response<T> {
    public interface Listener<T> {
        public void onResponse(T response);
    }

    public interface ErrorListener {
        public void onErrorResponse(VolleyError error);
    }

    public static <T> Response<T> success(T result, Cache.Entry cacheEntry) {
        return new Response<T>(result, cacheEntry);
    }

    public static <T> Response<T> success(T result) {
        return new Response<T>(result);
    }

    public static <T> Response<T> error(VolleyError error) {
        return new Response<T>(error);
    }

    public final T result;

    public final Cache.Entry cacheEntry;

    public final VolleyError error;

    /**
     * Mutable flag, false by default. Nothing in this class reads or sets it afterwards.
     */
    public boolean intermediate = false;

    /**
     * Success means only that no error is held. success(null) counts as a success, and error(null)
     * would too.
     */
    public boolean isSuccess() {
        return error == null;
    }

    private Response(T result, Cache.Entry cacheEntry) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = null;
    }

    private Response(T result) {
        this.result = result;
        this.cacheEntry = null;
        this.error = null;
    }

    /**
     * Result and cacheEntry are null for errors, so callers should check isSuccess before reading
     * them.
     */
    private Response(VolleyError error) {
        this.result = null;
        this.cacheEntry = null;
        this.error = error;
    }
}
