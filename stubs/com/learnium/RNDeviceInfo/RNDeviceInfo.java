// Stand-in for the npm library react-native-device-info: it registers no modules or views on this host.
package com.learnium.RNDeviceInfo;

import standin.NoModulesPackage;

public class RNDeviceInfo extends NoModulesPackage {
}
