// Stand-in for the npm library react-native-sound: it registers no modules or views on this host.
package com.zmxv.RNSound;

import standin.NoModulesPackage;

public class RNSoundPackage extends NoModulesPackage {
}
