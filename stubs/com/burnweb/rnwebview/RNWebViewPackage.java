// Stand-in for the npm library react-native-webview-android: it registers no modules or views on this host.
package com.burnweb.rnwebview;

import standin.NoModulesPackage;

public class RNWebViewPackage extends NoModulesPackage {
}
