// Stand-in for react-native-navigation v1's LightBoxParamsParser: the screen id and its props.
package com.reactnativenavigation.params.parsers;

import android.os.Bundle;

import com.reactnativenavigation.params.LightBoxParams;

public class LightBoxParamsParser {
    private final Bundle params;

    public LightBoxParamsParser(Bundle params) {
        this.params = params;
    }

    public LightBoxParams parse() {
        LightBoxParams result = new LightBoxParams();
        result.screenId = params.getString("screenId");
        result.passProps = params;
        return result;
    }
}
