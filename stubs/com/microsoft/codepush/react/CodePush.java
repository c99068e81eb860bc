// Stand-in for the npm library react-native-code-push (no update server here, so no downloaded bundle): it registers no modules or views on this host.
package com.microsoft.codepush.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class CodePush implements ReactPackage {
    public CodePush(String deploymentKey, android.content.Context context, boolean isDebugMode, String serverUrl) {
    }

    /** The downloaded JS bundle; none, so the bundle in the app is used. */
    public static String getJSBundleFile() {
        return null;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
