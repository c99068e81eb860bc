// Stand-in for react-native-navigation v1's ContentView: the root view of one JS screen. Mounting asks
// the JS side to run the screen with its props; the view shows the screen's name.
package com.reactnativenavigation.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.react.modules.appregistry.AppRegistry;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.params.NavigationParams;

public class ContentView extends FrameLayout {
    private final String screenId;
    private final Bundle props;

    public ContentView(Context context, String screenId, NavigationParams navigationParams, Bundle props) {
        super(context);
        this.screenId = screenId;
        this.props = props;
        setId(View.generateViewId());
        TextView title = new TextView(context);
        title.setText(screenId);
        addView(title);
        NavigationApplication.instance.startReactContextOnceInBackgroundAndExecuteJS();
        Bundle params = new Bundle();
        params.putInt("rootTag", getId());
        params.putBundle("initialProps", props);
        appRegistry().runApplication(screenId, params);
    }

    private AppRegistry appRegistry() {
        return NavigationApplication.instance.getReactGateway().getReactContext().getJSModule(AppRegistry.class);
    }

    public String getScreenId() {
        return screenId;
    }

    public Bundle getProps() {
        return props;
    }

    public void unmountReactView() {
        appRegistry().unmountApplicationComponentAtRootTag(getId());
    }
}
