package com.dortefen.certify.http;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * The position sent with the face check: the device's last known location, taken by update. It
 * stays unknown (0) while no provider has a fix or the location permission is missing.
 */
public class LocationUtils {

    private static final String TAG = "LocationUtils";

    private static double longitude;
    private static double latitude;

    /** Takes the newest fix that the enabled providers of LocationManager hold. */
    public static void update(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            if (newest != null) {
                longitude = newest.getLongitude();
                latitude = newest.getLatitude();
            }
        } catch (SecurityException e) {
            Log.d(TAG, "no location permission", e);
        }
    }

    public static String getLongitude() {
        return String.valueOf(longitude);
    }

    public static String getLatitude() {
        return String.valueOf(latitude);
    }
}
