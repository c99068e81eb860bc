/*
 * Exposes CoverView to React Native as "RCTVideoCover", forwarding the file path and the
 * cover-selection flag to the view, and registers each CoverView event as a direct event under its
 * own name.
 */
package com.rentafen.video;

import com.rentafen.video.view.CoverView;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class RCTVideoCoverManager extends SimpleViewManager<CoverView>{

    public static final String REACT_CLASS = "RCTVideoCover";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public CoverView createViewInstance(ThemedReactContext reactContext) {
        return new CoverView(reactContext);
    }

    @ReactProp(name = "filePath",defaultBoolean = false)
    public void setFilePath(CoverView view,String filePath){
        view.setInitPath(filePath);
    }

    @ReactProp(name = "selectCover", defaultBoolean = false)
    public void setSelectCover(CoverView view, boolean selectCover) {
        // Every change of selectCover calls getCoverImage with the new value, including a change
        // back to false.
        view.getCoverImage(selectCover);
    }

    @ReactProp(name = "editType")
    public void setEditType(CoverView view, String editType){
    }

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder builder = MapBuilder.builder();
        for (CoverView.Events event : CoverView.Events.values()) {
            // The registration name equals the event name, so JS handlers use the same string the
            // view emits.
            builder.put(event.toString(),MapBuilder.of("registrationName",event.toString()));
        }
        return builder.build();
    }
}
