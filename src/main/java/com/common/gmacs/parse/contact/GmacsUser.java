package com.common.gmacs.parse.contact;

/**
 * Id and source of the user the SDK works for.
 */
public class GmacsUser {

    private static final GmacsUser instance = new GmacsUser();
    private String userId;
    private int source;

    public static GmacsUser getInstance() {
        return instance;
    }

    public synchronized void set(String userId, int source) {
        this.userId = userId;
        this.source = source;
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized int getSource() {
        return source;
    }
}
