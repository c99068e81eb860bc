/*
 * Hands out a single Gson object, built on the first getInstance call and returned again by every
 * later call.
 */
package com.rentafen.utils;

import com.google.gson.Gson;

/**
 * Shared {@link Gson} instance, lazily created with double-checked locking.
 */

public class WGson {

    private WGson() {

    }

    private static volatile com.google.gson.Gson instance;

    public static Gson getInstance() {
        if (instance == null) {
            synchronized (WGson.class) {
                // Checked again under the lock so two threads that both saw null create only one
                // instance.
                if (instance == null) {
                    instance = new Gson();
                }
            }
        }
        return instance;
    }

}
