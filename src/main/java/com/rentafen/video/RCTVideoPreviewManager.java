/*
 * Exposes VideoPreview to React Native as "RCTVideoPreview". Props for source, pause, looping,
 * autoplay, seeking, reload and width each map onto one view call. Every VideoPreview event is
 * registered as a direct event under its own name.
 */
package com.rentafen.video;

import com.rentafen.video.view.VideoPreview;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class RCTVideoPreviewManager extends SimpleViewManager<VideoPreview>{

    public static final String REACT_CLASS = "RCTVideoPreview";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public VideoPreview createViewInstance(ThemedReactContext reactContext) {
        return new VideoPreview(reactContext);
    }

    @ReactProp(name = "filePath")
    public void setFilePath(VideoPreview view,String filePath){
        // A null path is ignored, so clearing the prop in JS leaves the view on its previous file.
        if (filePath != null) {

            view.setInitPath(filePath);
        }
    }

    @ReactProp(name = "pausePlay",defaultBoolean = false)
    public void setPausePlay(VideoPreview view,boolean pausePlay) {
        view.pausePlay(pausePlay);
    }

    /**
     * Both this prop and autoPlay default to true, so an unset or removed prop passes true to the
     * view.
     */
    @ReactProp(name = "loopPlay",defaultBoolean = true)
    public void setLoopPlay(VideoPreview videoView, boolean loopPlay){
        videoView.setLoopPlay(loopPlay);
    }

    @ReactProp(name = "autoPlay", defaultBoolean = true)
    public void setAutoPlay(VideoPreview videoPreview, boolean autoPlay){
        videoPreview.setAutoPlay(autoPlay);
    }

    @ReactProp(name = "seekTime")
    public void setSeekTime(VideoPreview videoView,int seekTime) {
        // No default is declared, so removing the prop passes the int default 0 to seekTime.
        videoView.seekTime(seekTime);
    }

    @ReactProp(name = "reloadVideo")
    public void setReloadVideo(VideoPreview view,boolean reloadVideo) {
        view.reloadVideo(reloadVideo);
    }

    @ReactProp(name = "width")
    public void setWidth(VideoPreview view,int width) {
        view.setVideoWidth(width);
    }

    @ReactProp(name = "height")
    public void setHeight(VideoPreview view,int height) {

    }

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder builder = MapBuilder.builder();
        for (VideoPreview.Events event : VideoPreview.Events.values()) {
            // The registration name equals the event name, so JS handlers use the same string the
            // view emits.
            builder.put(event.toString(),MapBuilder.of("registrationName",event.toString()));
        }
        return builder.build();
    }
}
