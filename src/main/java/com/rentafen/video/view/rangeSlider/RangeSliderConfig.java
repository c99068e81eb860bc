/*
 * Plain holder for the settings that RangeSliderManager.init reads once to build a range slider
 * over a video thumbnail strip; it does no checks of its own.
 */
package com.rentafen.video.view.rangeSlider;

import android.graphics.Bitmap;

import java.util.List;

public class RangeSliderConfig {
    private String videoPath;
    private VideoProgressView videoProgressView;
    /**
     * Total video length in the same unit as the slider's start and end times; init returns at
     * once when this is 0, so nothing is set up.
     */
    private long videoDuration;
    /**
     * Pixel width of the thumbnail strip; init uses the screen width instead when this is left at
     * 0.
     */
    private int videoProcessViewWidth;
    private RangeSliderManager.OnDurationChangeListener onDurationChangeListener;
    /**
     * Thumbnails passed straight to the progress view as its background.
     */
    private List<Bitmap> bitmaps;
    /**
     * init picks the clip view only for 1; any other value gets the cover view with a translucent
     * background.
     */
    private int editType;//1：剪裁； 0:封面

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public VideoProgressView getVideoProgressView() {
        return videoProgressView;
    }

    public void setVideoProgressView(VideoProgressView videoProgressView) {
        this.videoProgressView = videoProgressView;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
    }

    public int getVideoProcessViewWidth() {
        return videoProcessViewWidth;
    }

    public void setVideoProcessViewWidth(int videoProcessViewWidth) {
        this.videoProcessViewWidth = videoProcessViewWidth;
    }

    public RangeSliderManager.OnDurationChangeListener getOnDurationChangeListener() {
        return onDurationChangeListener;
    }

    public void setOnDurationChangeListener(RangeSliderManager.OnDurationChangeListener onDurationChangeListener) {
        this.onDurationChangeListener = onDurationChangeListener;
    }

    public List<Bitmap> getBitmaps() {
        return bitmaps;
    }

    public void setBitmaps(List<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
    }

    public int getEditType() {
        return editType;
    }

    public void setEditType(int editType) {
        this.editType = editType;
    }
}
