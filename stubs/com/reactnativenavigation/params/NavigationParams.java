// Stand-in for react-native-navigation v1's NavigationParams.
package com.reactnativenavigation.params;

import android.os.Bundle;

public class NavigationParams {
    public String navigatorId;

    public NavigationParams(Bundle bundle) {
        navigatorId = bundle.getString("navigatorID");
    }
}
