// Stand-in for the npm library react-native-linear-gradient: it registers no modules or views on this host.
package com.BV.LinearGradient;

import standin.NoModulesPackage;

public class LinearGradientPackage extends NoModulesPackage {
}
