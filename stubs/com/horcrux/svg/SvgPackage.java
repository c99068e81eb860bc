// Stand-in for the npm library react-native-svg: it registers no modules or views on this host.
package com.horcrux.svg;

import standin.NoModulesPackage;

public class SvgPackage extends NoModulesPackage {
}
