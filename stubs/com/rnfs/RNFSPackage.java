// Stand-in for the npm library react-native-fs: it registers no modules or views on this host.
package com.rnfs;

import standin.NoModulesPackage;

public class RNFSPackage extends NoModulesPackage {
}
