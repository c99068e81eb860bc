package com.rentafen.video;

import com.rentafen.video.view.ClipView;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

/**
 * Exposes ClipView to React Native as "RCTVideoClip".
 */
public class RCTVideoClipManager extends SimpleViewManager<ClipView>{

    public static final String REACT_CLASS = "RCTVideoClip";
    /**
     * Kept on the manager, not the view, so these values are shared by every ClipView it creates.
     * Each setter passes both, so the view always gets the latest pair; a limit JS never set keeps
     * its prop default (5 and 60).
     */
    private int mMinTime = 5;
    private int mMaxTime = 60;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public ClipView createViewInstance(ThemedReactContext reactContext) {
        return new ClipView(reactContext);
    }

    @ReactProp(name = "filePath")
    public void setFilePath(ClipView view,String filePath){
        view.setInitPath(filePath);
    }

    @ReactProp(name = "startClip",defaultBoolean = false)
    public void setStartClip(ClipView view,boolean startClip){
        view.startClip(startClip);
    }

    @ReactProp(name = "startPlay")
    public void setStartPlay(ClipView view,boolean startPlay) {
        view.startPlay(startPlay);
    }

    @ReactProp(name = "maxTime",defaultInt = 60)
    public void setMaxTime(ClipView view,int maxTime) {
        mMaxTime = maxTime;
        view.setDuration(mMinTime,maxTime);
    }

    @ReactProp(name = "minTime",defaultInt = 5)
    public void setMinTime(ClipView view,int minTime) {
        mMinTime = minTime;
        view.setDuration(minTime,mMaxTime);
    }

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder builder = MapBuilder.builder();
        // Registers every ClipView.Events value as a direct event whose JS prop name equals its
        // toString().
        for (ClipView.Events event : ClipView.Events.values()) {
            builder.put(event.toString(),MapBuilder.of("registrationName",event.toString()));
        }
        return builder.build();
    }
}
