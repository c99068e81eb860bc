// Stand-in for react-native-navigation v1's LightBoxParams.
package com.reactnativenavigation.params;

import android.os.Bundle;

public class LightBoxParams {
    public String screenId;
    public Bundle passProps;
}
