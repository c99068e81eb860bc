// Stand-in for React Native's AppRegistry: the JS side that mounts and unmounts a screen.
package com.facebook.react.modules.appregistry;

import com.facebook.react.bridge.JavaScriptModule;

public interface AppRegistry extends JavaScriptModule {
    void runApplication(String appKey, Object appParameters);

    void unmountApplicationComponentAtRootTag(int rootTag);
}
