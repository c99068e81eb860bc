package com.rentafen.video.view.rangeSlider;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

/**
 * The strip of video thumbnails under the range slider: a horizontal list of the frames, over
 * which the slider is added.
 */
public class VideoProgressView extends FrameLayout {

    private final RecyclerView mRecyclerView;
    private int mVideoProgressViewWidth;

    public VideoProgressView(Context context) {
        this(context, null);
    }

    public VideoProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setVideoProgressViewWidth(int width) {
        mVideoProgressViewWidth = width;
    }

    public int getVideoProgressViewWidth() {
        return mVideoProgressViewWidth;
    }

    /** Shows the thumbnails spread over the strip's width. */
    public void setBitmapList(List<Bitmap> bitmaps) {
        mRecyclerView.setAdapter(new VideoProgressAdapter(mVideoProgressViewWidth, bitmaps));
    }

    /** The group that the slider is added to. */
    public ViewGroup getVideoProcessView() {
        return this;
    }
}
