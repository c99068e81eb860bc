// Stand-in for the npm library react-native-syan-image-picker: it registers no modules or views on this host.
package com.reactlibrary;

import standin.NoModulesPackage;

public class RNSyanImagePickerPackage extends NoModulesPackage {
}
