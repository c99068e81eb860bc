// Stand-in for the npm library react-native-image-picker: it registers no modules or views on this host.
package com.imagepicker;

import standin.NoModulesPackage;

public class ImagePickerPackage extends NoModulesPackage {
}
