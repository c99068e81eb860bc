// Stand-in for the npm library react-native-push-notification: it registers no modules or views on this host.
package com.dieam.reactnativepushnotification;

import standin.NoModulesPackage;

public class ReactNativePushNotificationPackage extends NoModulesPackage {
}
