/*
 * Exposes a native recording view to React Native under the JS name "RCTVideoRecord". Each JS prop
 * is forwarded to a matching RecordView method, and every RecordView.Events value is registered as
 * a direct event. React calls createViewInstance once per mounted component and then calls the
 * prop setters whenever a prop changes. The view therefore gets its state as a series of setter
 * calls, with nothing stored on the manager.
 */
package com.rentafen.video;

import com.rentafen.video.view.RecordView;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class RCTVideoRecordManager extends SimpleViewManager<RecordView> {

    public static final String REACT_CLASS = "RCTVideoRecord";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder builder = MapBuilder.builder();
        // Each event's toString() is used as both the native event name and the JS registration
        // name, so a JS handler prop must match that string exactly.
        for (RecordView.Events event : RecordView.Events.values()) {
            builder.put(event.toString(), MapBuilder.of("registrationName", event.toString()));
        }
        return builder.build();
    }

    @Override
    public RecordView createViewInstance(ThemedReactContext reactContext) {
        return new RecordView(reactContext);
    }

    @ReactProp(name = "switchCamera", defaultBoolean = false)
    public void setSwitchCamera(final RecordView view, boolean switchCamera) {
        view.switchRecordCamera(switchCamera);
    }

    @ReactProp(name = "startRecord", defaultBoolean = false)
    public void setStartRecord(final RecordView view, boolean startRecord) {
        view.recordChange(startRecord);
    }

    @ReactProp(name = "mergeRecord", defaultBoolean = false)
    public void setMergeRecord(final RecordView view, boolean mergeRecord) {
        view.combineRecord(mergeRecord);
    }

    @ReactProp(name = "openFlash", defaultBoolean = false)
    public void setOpenFlash(final RecordView view, boolean openFlash) {
        view.openFlash(openFlash);
    }

    /**
     * React passes the default 1 when JS clears this prop, so deleteRecord(1) runs at that point.
     */
    @ReactProp(name = "deleteRecord", defaultInt = 1)
    public void setDeleteRecord(final RecordView view, int pos) {
        view.deleteRecord(pos);
    }

    /**
     * The defaults 5 and 60 are passed only when JS clears the prop. If JS never sets it, the
     * setter is not called and RecordView keeps whatever value it was constructed with.
     */
    @ReactProp(name = "minTime", defaultInt = 5)
    public void setMinTime(final RecordView view, int min) {
        view.setMinTime(min);
    }

    @ReactProp(name = "maxTime", defaultInt = 60)
    public void setMaxTime(final RecordView view, int max) {
        view.setMaxTime(max);
    }

    @ReactProp(name = "displayRecord", defaultBoolean = true)
    public void setDisplayRecord(final RecordView view, boolean display) {
        view.setDisplay(display);
    }

    @ReactProp(name = "direction", defaultInt = 1)
    public void setDirection(final RecordView view, int direction) {
        view.setRecordDirection(direction);
    }
}
