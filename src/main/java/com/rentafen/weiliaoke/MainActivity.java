package com.rentafen.weiliaoke;

import com.reactnativenavigation.controllers.SplashActivity;

/**
 * Launcher. It starts the React Native host; the extras it is opened with (fromNotification, the
 * notification body, refer) go on to the host.
 */
public class MainActivity extends SplashActivity {
}
