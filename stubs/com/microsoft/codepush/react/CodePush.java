// Stand-in for the npm library react-native-code-push: it registers no modules or views on this host,
// and with no update server here there is no downloaded bundle.
package com.microsoft.codepush.react;

import android.content.Context;

import standin.NoModulesPackage;

public class CodePush extends NoModulesPackage {
    public CodePush(String deploymentKey, Context context, boolean isDebugMode, String serverUrl) {
    }

    /** The downloaded JS bundle; none, so the bundle in the app is used. */
    public static String getJSBundleFile() {
        return null;
    }
}
