// Stand-in for react-native-navigation v1's ReactGateway: makes the React context and the JS bridge
// from the application's packages, and tells the context which activity is in front.
package com.reactnativenavigation.react;

import android.app.Activity;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.reactnativenavigation.NavigationApplication;

import standin.JsBridge;

public class ReactGateway {
    private final NavigationApplication application;
    private ReactApplicationContext reactContext;
    private JsBridge bridge;

    public ReactGateway(NavigationApplication application) {
        this.application = application;
    }

    public synchronized void startReactContextOnceInBackgroundAndExecuteJS() {
        if (bridge == null) {
            reactContext = new ReactApplicationContext(application);
            bridge = new JsBridge(reactContext, application.createAdditionalReactPackages());
        }
    }

    public boolean hasStartedCreatingContext() {
        return bridge != null;
    }

    public boolean isInitialized() {
        return bridge != null;
    }

    public ReactApplicationContext getReactContext() {
        return reactContext;
    }

    public JsBridge getBridge() {
        return bridge;
    }

    public void onResumeActivity(Activity activity, DefaultHardwareBackBtnHandler defaultHardwareBackBtnHandler) {
        if (reactContext != null) {
            reactContext.onHostResume(activity);
        }
    }

    public void onPauseActivity(Activity activity) {
    }

    public boolean onKeyUp(View currentFocus, int keyCode) {
        return false;
    }
}
