// Stand-in for react-native-navigation v1's LightBox: a dialog that shows one JS screen.
package com.reactnativenavigation.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.reactnativenavigation.params.LightBoxParams;
import com.reactnativenavigation.params.NavigationParams;

public class LightBox extends Dialog {
    private final ContentView content;

    public LightBox(Activity activity, final Runnable onDismissListener, LightBoxParams params) {
        super(activity);
        content = new ContentView(activity, params.screenId, new NavigationParams(new Bundle()), params.passProps);
        setContentView(content);
        setOnDismissListener(dialog -> onDismissListener.run());
    }

    public void destroy() {
        content.unmountReactView();
        dismiss();
    }
}
