/* Stands in for the camera library's size class (obfuscated name h): a() is the width, b() the height. */
package com.google.android.cameraview;

public class h {
    private final int width;
    private final int height;

    public h(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int a() {
        return width;
    }

    public int b() {
        return height;
    }
}
