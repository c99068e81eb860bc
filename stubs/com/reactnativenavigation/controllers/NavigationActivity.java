// Stand-in for react-native-navigation v1's NavigationActivity: the host activity of the JS app's
// screens. It shows the screen named by the extra "screenId" and forwards its lifecycle and results.
package com.reactnativenavigation.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.params.NavigationParams;
import com.reactnativenavigation.views.ContentView;

public class NavigationActivity extends Activity implements DefaultHardwareBackBtnHandler {
    public static NavigationActivity currentActivity;

    private ContentView contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        NavigationApplication.instance.startReactContextOnceInBackgroundAndExecuteJS();
        Bundle props = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        contentView = new ContentView(this, props.getString("screenId", "root"), new NavigationParams(new Bundle()), props);
        setContentView(contentView);
        NavigationApplication.instance.getActivityCallbacks().onActivityCreated(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        NavigationApplication.instance.getActivityCallbacks().onActivityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
        NavigationApplication.instance.getReactGateway().onResumeActivity(this, this);
        NavigationApplication.instance.getActivityCallbacks().onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NavigationApplication.instance.getReactGateway().onPauseActivity(this);
        NavigationApplication.instance.getActivityCallbacks().onActivityPaused(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        NavigationApplication.instance.getActivityCallbacks().onActivityStopped(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        contentView.unmountReactView();
        if (currentActivity == this) {
            currentActivity = null;
        }
        NavigationApplication.instance.getActivityCallbacks().onActivityDestroyed(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NavigationApplication.instance.getActivityCallbacks().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }
}
