package com.dortefen.certify.http;

/**
 * The position sent with the face check. The pages ask for no location, so it stays unknown (0),
 * which the face check accepts.
 */
public class LocationUtils {

    private static double longitude;
    private static double latitude;

    public static String getLongitude() {
        return String.valueOf(longitude);
    }

    public static String getLatitude() {
        return String.valueOf(latitude);
    }
}
