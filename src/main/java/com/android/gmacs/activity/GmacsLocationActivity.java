package com.android.gmacs.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.gmacs.R;

import java.io.IOException;
import java.util.List;

/**
 * The SDK's location screen: the device's last known position and its address (no map). Send
 * hands latitude, longitude and address back to the chat screen; without a position it sends nothing.
 */
public class GmacsLocationActivity extends AppCompatActivity {
    private static final String TAG = "GmacsLocationActivity";
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";
    public static final String EXTRA_ADDRESS = "address";

    private TextView mAddressView;
    private Geocoder mGeocoder;
    private Location mLocation;
    private String mAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gmacs_location_activity);
        mAddressView = (TextView) findViewById(R.id.location_address);
        mGeocoder = new Geocoder(this);
        findViewById(R.id.location_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLocation != null) {
                    setResult(RESULT_OK, new Intent().putExtra(EXTRA_LATITUDE, mLocation.getLatitude())
                            .putExtra(EXTRA_LONGITUDE, mLocation.getLongitude()).putExtra(EXTRA_ADDRESS, mAddress));
                    finish();
                }
            }
        });
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    /** Read again on each return, e.g. after the permission dialog. */
    @Override
    protected void onResume() {
        super.onResume();
        mLocation = null;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // The newest fix of the enabled providers.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (mLocation == null || location.getTime() > mLocation.getTime())) {
                    mLocation = location;
                }
            }
        }
        if (mLocation == null) {
            mAddressView.setText(R.string.gmacs_location_unavailable);
            return;
        }
        mAddress = null;
        try {
            List<Address> addresses = mGeocoder.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                mAddress = addresses.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            Log.d(TAG, "getFromLocation: " + e);
        }
        // Without an address the coordinates stand for it.
        if (TextUtils.isEmpty(mAddress)) {
            mAddress = mLocation.getLatitude() + "," + mLocation.getLongitude();
        }
        mAddressView.setText(mAddress);
    }
}
