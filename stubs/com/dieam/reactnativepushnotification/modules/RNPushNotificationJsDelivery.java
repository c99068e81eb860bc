// Stand-in for react-native-push-notification's RNPushNotificationJsDelivery (only named as a field type).
package com.dieam.reactnativepushnotification.modules;

public class RNPushNotificationJsDelivery {
}
