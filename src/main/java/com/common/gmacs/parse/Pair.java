package com.common.gmacs.parse;

/**
 * A talk named by the other user's id and source.
 */
public class Pair {
    public String userId;
    public int userSource;

    public Pair(String userId, int userSource) {
        this.userId = userId;
        this.userSource = userSource;
    }
}
