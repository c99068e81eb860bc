// Stand-in for react-native-navigation v1's SplashActivity: the launcher base. It starts the React
// context and, as the JS app does once it runs, opens the host NavigationActivity with its extras.
package com.reactnativenavigation.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.reactnativenavigation.NavigationApplication;

public abstract class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationApplication.instance.startReactContextOnceInBackgroundAndExecuteJS();
        Intent intent = new Intent(this, NavigationActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
