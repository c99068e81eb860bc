/*
 * Sets up a range slider over a video thumbnail strip and converts between time and pixels for it.
 * init copies a RangeSliderConfig, sizes the progress view, hands it the thumbnails, builds a clip
 * or cover container, wraps the caller's listener and attaches the container. The container then
 * calls back into the manager to map times to pixel offsets and back, both scaled by the total
 * duration and the cached strip width. init must run first with a non-zero duration, or every
 * field stays unset.
 */
package com.rentafen.video.view.rangeSlider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.zenvelor.tools.ZenveLorUtils;

import java.util.List;

public class RangeSliderManager {

    public static final int RANGE_SLIDER_WIDTH = 128;

    private Context mContext;
    private long mTotalDuration;
    private VideoProgressView mVideoProgressView;
    private RangeSliderViewContainer mRangeSliderViewContainer;
    private float mVideoProgressViewDisplayWidth;
    private String videoPath;
    private int editType;
    private Bitmap mFirstFrame;

    /**
     * When the duration is non-zero, the config must carry a VideoProgressView, since it is used
     * without a null check.
     */
    public void init(Context context, RangeSliderConfig rangeSliderConfig) {

        if (rangeSliderConfig == null) {
            Log.v("", "");
            return;
        }
        // Returning here also keeps duration2Distance from dividing by a zero total.
        if (rangeSliderConfig.getVideoDuration() == 0) {
            return;
        }

        mContext = context;
        mTotalDuration = rangeSliderConfig.getVideoDuration();
        mVideoProgressView = rangeSliderConfig.getVideoProgressView();
        videoPath = rangeSliderConfig.getVideoPath();
        editType = rangeSliderConfig.getEditType();
        // A width of 0 means none was given, so the strip spans the full screen.
        if (rangeSliderConfig.getVideoProcessViewWidth() == 0) {
            mVideoProgressView.setVideoProgressViewWidth(getScreenWidth(context));
        } else {
            mVideoProgressView.setVideoProgressViewWidth(rangeSliderConfig.getVideoProcessViewWidth());
        }
        // Thumbnails go to the progress view before the container is built and added on top of it.
        setBitmapList(rangeSliderConfig.getBitmaps());
        mRangeSliderViewContainer = new RangeSliderViewContainer(context);
        // Both views start with the full range selected, from 0 to the total duration.
        if (rangeSliderConfig.getEditType() == 1) {
            mRangeSliderViewContainer.initClipView(this, 0, mTotalDuration, mTotalDuration);
        } else {
            mRangeSliderViewContainer.setBackgroundColor(Color.parseColor("#99000000"));
            mRangeSliderViewContainer.initCoverView(this, 0, mTotalDuration, mTotalDuration);
        }
        setDurationChangeListener(rangeSliderConfig.getOnDurationChangeListener());
        addRangeSliderView(mRangeSliderViewContainer);
    }

    private void addRangeSliderView(final RangeSliderViewContainer rangeSliderView) {
        // Without a host layout in the progress view the container is never attached, and its
        // start handle is never positioned.
        if (rangeSliderView == null || mVideoProgressView.getVideoProcessView() == null) {
            return;
        }
        mVideoProgressView.getVideoProcessView().addView(rangeSliderView);
        // Posting defers the handle layout until the queued message runs, after addView has
        // attached the container.
        rangeSliderView.post(new Runnable() {
            @Override
            public void run() {
                rangeSliderView.changeStartViewLayoutParams();
            }
        });
    }

    private void setDurationChangeListener(final OnDurationChangeListener onDurationChangeListener) {
        // Wraps the caller's listener so that a null listener in the config just drops events
        // instead of failing.
        mRangeSliderViewContainer.setmOnDurationChangeListener(new RangeSliderViewContainer.OnDurationChangeListener() {
            @Override
            public void onDurationChange(long startTime, long endTime) {
                if (onDurationChangeListener != null) {
                    onDurationChangeListener.onDurationChange(startTime, endTime);
                }

            }

            @Override
            public void onSliderError(String msg) {
                if (onDurationChangeListener != null) {
                    onDurationChangeListener.onSliderError(msg);
                }
            }
        });
    }

    /**
     * 将开始位置转换成距离,（左侧开始滑动的位置）
     *
     * @param rangeSliderView
     */
    protected int calculateStartViewPosition(RangeSliderViewContainer rangeSliderView) {
        // Gives the left handle's pixel offset from the container's current start time.
        return duration2Distance(rangeSliderView.getStartTime());
    }

    /**
     * 将时间转换成距离
     *
     * @param duration
     */
    protected int duration2Distance(long duration) {
        Log.v("rnPreview duration", Long.toString(duration));
        // Example: a total of 10000, a duration of 2500 and a width of 1080 give progress 0.25 and
        // 270 pixels, with the fraction cut off by the int cast.
        float progress = duration * 1.0f / mTotalDuration;
        return (int) (getVideoProgressViewDisplayWidth() * progress);
    }

    /**
     * 将距离转换成时间
     *
     * @param distance
     */
    protected long distance2Duration(float distance) {

        // Inverse of duration2Distance: 270 pixels over a width of 1080 is 0.25, or 2500 of a
        // 10000 total.
        float progress = distance / getVideoProgressViewDisplayWidth();
        long duration = (long) (mTotalDuration * progress);

        return duration;
    }

    /**
     * set背景bitmap
     *
     * @param thumbnailList
     */
    private void setBitmapList(List<Bitmap> thumbnailList) {
        mVideoProgressView.setBitmapList(thumbnailList);
    }

    /**
     * 获取当前显示缩略图的区间， 即VideoProgressView 的宽度
     */
    public float getVideoProgressViewDisplayWidth() {
        // 第一次取值，后期均为设置的初始值
        if (mVideoProgressViewDisplayWidth == 0) {
            // Only a non-zero width is cached, so while the progress view still reports 0 it is
            // read again on every call.
            mVideoProgressViewDisplayWidth = mVideoProgressView.getVideoProgressViewWidth();
        }
        return mVideoProgressViewDisplayWidth;
    }

    /**
     * 获取屏幕宽度
     */
    public int getScreenWidth(Context context) {
        int width = 0;
        if (context != null) {
            // A null context gives 0 here, which init would then apply as the strip width.
            width = context.getResources().getDisplayMetrics().widthPixels;
        }

        return width;
    }

    /**
     * 获取第一帧,用来作为封面
     */
    public Bitmap getFirstFrame(long startTime) {
        // Takes a 65 by 65 frame at the given time for the cover and keeps it in mFirstFrame,
        // replacing any earlier one.
        mFirstFrame = ZenveLorUtils.getFrameAtTime(videoPath, startTime, 65, 65);
        return mFirstFrame;

    }

    /**
     * Callers implement this to get the selected range and slider errors that the container
     * reports.
     */
    public interface OnDurationChangeListener {
        /**
         * 选取区间变化
         * @param startTime  开始时间
         * @param endTime  结束时间
         */
        void onDurationChange(long startTime, long endTime);

        /**
         * 发生故障异常
         */
        void onSliderError(String msg);
    }
}
