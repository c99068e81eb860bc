package com.reactnativenavigation;

import com.facebook.react.ReactPackage;

import java.util.ArrayList;
import java.util.List;

/** The navigation application with no packages of its own, for screens tried before MainApplication runs. */
public class TestApplication extends NavigationApplication {
    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public List<ReactPackage> createAdditionalReactPackages() {
        return new ArrayList<>();
    }
}
