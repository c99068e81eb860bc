/*
 * Exposes a native video picker to React Native under "RCTVideoPicker" and registers each
 * ReactVideoPickerView.Events value as a direct event. The two duration props are stored on the
 * manager. Both values are resent to the view together on every change, so the view always
 * receives the latest minimum and maximum as a pair.
 */
package com.rentafen.video;

import com.rentafen.video.view.ReactVideoPickerView;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class ReactVideoPickerManager extends SimpleViewManager<ReactVideoPickerView> {

    public static final String REACT_CLASS = "RCTVideoPicker";
    /**
     * Stored on the manager rather than the view, so the value last set through any picker is the
     * one paired with the next duration update.
     */
    private int mMinDutation;
    private int mMaxDuration;
    private ReactVideoPickerView reactVideoPickerView;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected ReactVideoPickerView createViewInstance(ThemedReactContext reactContext) {
        reactVideoPickerView = new ReactVideoPickerView(reactContext);
        return reactVideoPickerView;
    }

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder builder = MapBuilder.builder();
        for (ReactVideoPickerView.Events event : ReactVideoPickerView.Events.values()) {
            builder.put(event.toString(), MapBuilder.of("registrationName", event.toString()));
        }
        return builder.build();
    }

    @ReactProp(name = "minDuration", defaultInt = 0)
    public void setMinDuration(final ReactVideoPickerView view, int minDutation) {
        this.mMinDutation = minDutation;
        // Each setter passes both stored values. If minDuration 3 arrives before maxDuration, the
        // view first gets setDuration(3, 0), then setDuration(3, 30) once maxDuration 30 is set.
        view.setDuration(this.mMinDutation,this.mMaxDuration);
    }

    @ReactProp(name = "maxDuration", defaultInt = 0)
    public void setMaxDuration(final ReactVideoPickerView view, int maxDuration) {
        this.mMaxDuration = maxDuration;
        view.setDuration(this.mMinDutation,this.mMaxDuration);
    }

}
