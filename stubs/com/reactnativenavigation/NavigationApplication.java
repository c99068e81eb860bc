// Stand-in for react-native-navigation v1's NavigationApplication: an Application that keeps the
// activity callbacks and the app's React packages, and hands them to the React gateway.
package com.reactnativenavigation;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.reactnativenavigation.controllers.ActivityCallbacks;
import com.reactnativenavigation.react.ReactGateway;

import java.util.List;

public abstract class NavigationApplication extends Application {
    public static NavigationApplication instance;

    private ActivityCallbacks activityCallbacks = new ActivityCallbacks();
    private ReactGateway reactGateway;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        reactGateway = new ReactGateway(this);
    }

    public abstract boolean isDebug();

    public abstract List<ReactPackage> createAdditionalReactPackages();

    public String getJSBundleFile() {
        return null;
    }

    public ReactGateway getReactGateway() {
        return reactGateway;
    }

    public boolean isReactContextInitialized() {
        return reactGateway.isInitialized();
    }

    public void startReactContextOnceInBackgroundAndExecuteJS() {
        reactGateway.startReactContextOnceInBackgroundAndExecuteJS();
    }

    public ActivityCallbacks getActivityCallbacks() {
        return activityCallbacks;
    }

    protected void setActivityCallbacks(ActivityCallbacks activityLifecycleCallbacks) {
        this.activityCallbacks = activityLifecycleCallbacks;
    }

    public void runOnMainThread(Runnable runnable) {
        handler.post(runnable);
    }
}
