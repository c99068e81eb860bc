/*
 * Builds the video trimming strip and keeps a selected time range (mStartTime to mEndTime) in step
 * with the pixel layout of its child views. One of two init calls sets the mode: initClipView
 * shows two drag handles, a middle bar and dimming masks, while initCoverView shows a movable
 * cover frame over the full width. Touch helpers report drag distances in pixels, which the
 * RangeSliderManager converts to time. The listeners then clamp the time, update margins and
 * widths, and tell the OnDurationChangeListener when a drag ends. Every layout change goes through
 * requestLayout, which also posts an exact re-measure and layout pass.
 */
package com.rentafen.video.view.rangeSlider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rentafen.video.view.ClipView;
import com.rentafen.weiliaoke.R;

/**
 * 剪辑的整体布局
 */
public class RangeSliderViewContainer extends LinearLayout {


    /**
     * Bounds on the selected length, read from ClipView when this view is built; the handle
     * listeners compare the new length against them on every drag step.
     */
    private long MAX_DURATION = ClipView.mMaxTime;
    private long MIN_DURATION = ClipView.mMinTime;

    private ImageView mCoverView;
    private View mBorderView;
    private View mStartView;
    private View mEndView;
    private View mMiddleView;
    private View mLeftMask;
    private View mRightMask;
    private View mRootView;
    /**
     * Length of the current selection; the start handle shrinks it and the end handle grows it by
     * the same dtime it moves the bound.
     */
    private long mDuration;
    private long mStartTime;
    private long mEndTime;
    /**
     * Furthest time the end handle may reach; in cover mode it equals the duration passed to
     * initCoverView.
     */
    private long mMaxDuration;

    /**
     * Pixel width for mDuration in clip mode, but the full screen width in cover mode, where it
     * feeds mRate.
     */
    private int mDistance;
    private int screenWidth = 0;

    private RangeSliderViewTouch mStartViewTouchProcess;
    private RangeSliderViewTouch mEndViewTouchProcess;
    private RangeSliderViewTouch mCoverViewTouchProcess;
    private RangeSliderManager mRangeSliderManager;
    private OnDurationChangeListener mOnDurationChangeListener;

    private int mCoverWidth;
    /**
     * Scale between a cover drag and the track; 0 until changeCoverImage(0) has read the cover
     * width.
     */
    private float mRate;

    public RangeSliderViewContainer(Context context) {
        super(context);
        initView(context);
    }

    public RangeSliderViewContainer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RangeSliderViewContainer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setmOnDurationChangeListener(OnDurationChangeListener onDurationChangeListener) {
        this.mOnDurationChangeListener = onDurationChangeListener;
    }

    /**
     * The three touch helpers are created here but get no listeners until initClipView or
     * initCoverView runs.
     */
    public void initView(Context context) {
        mRootView = LayoutInflater.from(context).inflate(R.layout.video_range_slider, this);
        mStartView = mRootView.findViewById(R.id.range_start_view);
        mEndView = mRootView.findViewById(R.id.range_end_view);
        mMiddleView = mRootView.findViewById(R.id.middle_view);
        mCoverView = (ImageView) mRootView.findViewById(R.id.range_cover_view);
        mBorderView = mRootView.findViewById(R.id.range_border_view);
        //更改 start end view 范围
        ViewGroup.LayoutParams StartLayoutParams = mStartView.getLayoutParams();
        // Both handles are 128 px wide; initClipView and the end handle listener subtract this
        // value so the end handle sits inside the right edge of the middle bar.
        StartLayoutParams.width = 128;
        mStartView.setLayoutParams(StartLayoutParams);

        ViewGroup.LayoutParams EndLayoutParams = mEndView.getLayoutParams();
        EndLayoutParams.width = 128;
        mEndView.setLayoutParams(EndLayoutParams);


        mStartViewTouchProcess = new RangeSliderViewTouch(mStartView);
        mEndViewTouchProcess = new RangeSliderViewTouch(mEndView);
        mCoverViewTouchProcess = new RangeSliderViewTouch(mCoverView);

    }

    /**
     * Must run after initView and before any drag, because it sets the manager, the screen width
     * and the handle listeners used by the drag code.
     */
    public void initClipView(RangeSliderManager rangeSliderManager, long startTime, long duration, long maxDuration) {
        //显示左右Mask背景
        mLeftMask = mRootView.findViewById(R.id.left_mask_view);
        mRightMask = mRootView.findViewById(R.id.right_mask_view);
        mLeftMask.setVisibility(View.VISIBLE);
        mRightMask.setVisibility(View.VISIBLE);
        mLeftMask.setBackgroundColor(Color.parseColor("#99000000"));
        mRightMask.setBackgroundColor(Color.parseColor("#99000000"));
        //显示左右两个滑动条
        mStartView.setVisibility(View.VISIBLE);
        mMiddleView.setVisibility(View.VISIBLE);
        mEndView.setVisibility(View.VISIBLE);
        mRangeSliderManager = rangeSliderManager;
        mStartTime = startTime;
        mMaxDuration = maxDuration;

        screenWidth = rangeSliderManager.getScreenWidth(getContext());
        //超过最大时长，选取前最大时长
        if (maxDuration > MAX_DURATION) {
            mEndTime = MAX_DURATION;
            mDuration = MAX_DURATION;
        } else {
            mEndTime = maxDuration;
            mDuration = duration;
        }

        // The middle bar takes this width, and the end handle is placed 128 px before its right
        // edge.
        mDistance = mRangeSliderManager.duration2Distance(mDuration);

        ViewGroup.LayoutParams layoutParams = mMiddleView.getLayoutParams();
        layoutParams.width = mDistance;
        mMiddleView.setLayoutParams(layoutParams);
        //更改End view部分位置
        ViewGroup.MarginLayoutParams endLayout = (ViewGroup.MarginLayoutParams) mEndView.getLayoutParams();
        endLayout.leftMargin = mDistance - 128;
        mEndView.setLayoutParams(endLayout);

        //如果超过最大时长，设置右侧的背景条
        if (maxDuration > MAX_DURATION) {
            layoutParams = mRightMask.getLayoutParams();
            layoutParams.width = screenWidth - mDistance;
            mRightMask.setLayoutParams(layoutParams);

            ViewGroup.MarginLayoutParams rightMaskLayout = (ViewGroup.MarginLayoutParams) mRightMask.getLayoutParams();
            rightMaskLayout.leftMargin = mDistance;
            mRightMask.setLayoutParams(rightMaskLayout);
        }
        setTouchProcessListener();
    }

    /**
     * Cover mode uses the whole screen width as the track, loads the frame at time 0 and wires
     * only the cover drag listener.
     */
    public void initCoverView(RangeSliderManager rangeSliderManager, long startTime, long duration, long maxDuration) {
        mRangeSliderManager = rangeSliderManager;
        mStartTime = startTime;
        mDuration = duration;
        mMaxDuration = duration;
        mDistance = rangeSliderManager.getScreenWidth(getContext());
        mCoverView.setVisibility(View.VISIBLE);
        Bitmap mFirstFrame = rangeSliderManager.getFirstFrame(0);
        mCoverView.setImageBitmap(mFirstFrame);
        setTouchCoverMoverListener();
        mBorderView.setVisibility(View.VISIBLE);
    }

    /**
     * 监听进度条起始点变动，更改其View
     */
    private void setTouchProcessListener() {
        mStartViewTouchProcess.setOnPositionChangedListener(new RangeSliderViewTouch.OnPositionChangeListener() {
            @Override
            public void onPostionChanged(float distance) {
                if (mRangeSliderManager != null) {
                    long dtime = mRangeSliderManager.distance2Duration(distance);
                    // Clamp the move so the start never passes the end of the current duration nor
                    // goes below 0.
                    if (dtime > 0 && (mDuration - dtime) < 0) {
                        dtime = mDuration;//起始点向右只能移到mDuration
                    } else if (dtime < 0 && (mStartTime + dtime) < 0) {
                        dtime = -mStartTime;//起始点向左最多移到0
                    }
                    if (dtime != 0) {
                        // Length the selection would have after the move. For example, start 1000
                        // and end 11000 with dtime 500 give 9500. The move is applied only if that
                        // length is strictly between MIN_DURATION and MAX_DURATION.
                        long temp = mEndTime - (mStartTime + dtime);
                        Log.v("rnClip temp", Long.toString(temp));
                        Log.v("rnClip end", Long.toString(mEndTime));
                        Log.v("rnClip dtime", Long.toString(dtime));
                        //截取时长须在最小与最大之间
                        if (temp > MIN_DURATION && temp < MAX_DURATION) {
                            mDuration = mDuration - dtime;
                            mStartTime = mStartTime + dtime;
                            Log.v("rnClip", "start move");

                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mStartView.getLayoutParams();
                            int dx = layoutParams.leftMargin;
                            ViewGroup.MarginLayoutParams leftLayout = (ViewGroup.MarginLayoutParams) mStartView.getLayoutParams();
                            // The manager computes the handle position from this container's
                            // state, already moved by dtime above. dx is the pixel shift from the
                            // old margin.
                            int leftValue = mRangeSliderManager.calculateStartViewPosition(RangeSliderViewContainer.this);
                            leftLayout.leftMargin = leftValue;
                            mStartView.setLayoutParams(leftLayout);
                            dx = leftValue - dx;

                            ViewGroup.MarginLayoutParams middleLayout = (ViewGroup.MarginLayoutParams) mMiddleView.getLayoutParams();
                            // Shrink the middle bar by the same shift its left edge moved, so its
                            // right edge stays under the end handle.
                            middleLayout.width -= dx;
                            middleLayout.leftMargin = leftValue;
                            mMiddleView.setLayoutParams(middleLayout);

                            ViewGroup.MarginLayoutParams leftMaskLayout = (ViewGroup.MarginLayoutParams) mLeftMask.getLayoutParams();
                            // The left mask fills everything before the start handle.
                            leftMaskLayout.width = leftValue;
                            mLeftMask.setLayoutParams(leftMaskLayout);

                            requestLayout();
                        } else if (temp >= MAX_DURATION) {
                            Log.v("rnClip", "max value");
                            mOnDurationChangeListener.onSliderError(getResources().getString(R.string.video_max_msg));
                        }
                    }
                }
            }

            @Override
            public void onChangeComplete() {
                if (mOnDurationChangeListener != null) {
                    // The range is reported only when its final length lies within MIN_DURATION
                    // and MAX_DURATION, inclusive at both ends.
                    long current = mEndTime - mStartTime;
                    if (current >= MIN_DURATION && current <= MAX_DURATION) {
                        mOnDurationChangeListener.onDurationChange(mStartTime, mEndTime);
                    }
                }
            }
        });

        mEndViewTouchProcess.setOnPositionChangedListener(new RangeSliderViewTouch.OnPositionChangeListener() {
            @Override
            public void onPostionChanged(float distance) {
                if (mRangeSliderManager != null) {
                    long dtime = mRangeSliderManager.distance2Duration(distance);
                    // Clamp so the end cannot go before the start or past mMaxDuration.
                    if (dtime < 0 && (mEndTime + dtime - mStartTime) < 0) {
                        dtime = mStartTime - mEndTime;//终点向左最多移到mStartTime
                    } else if (dtime > 0 && (mEndTime + dtime) > mMaxDuration) {
                        dtime = mMaxDuration - mEndTime;//终点向右最多移到mMaxDuration
                    }
                    if (dtime != 0) {
                        long temp = mEndTime + dtime - mStartTime;
                        Log.v("rnClip endtemp", Long.toString(temp));
                        //截取时长须在最小与最大之间
                        if (temp >= MAX_DURATION) {
                            Log.v("rnClip", "max value");
                            mOnDurationChangeListener.onSliderError(getResources().getString(R.string.video_max_msg));
                        } else if (temp <= MIN_DURATION) {
                            Log.v("rnClip", "min value");
                            mOnDurationChangeListener.onSliderError(getResources().getString(R.string.video_min_msg));
                        } else {
                            mDuration = mDuration + dtime;
                            Log.v("rnClip", "start move");
                            ViewGroup.LayoutParams layoutParams = mMiddleView.getLayoutParams();

                            // Rebuild the bar width from the new duration, not from dx, so it
                            // follows the manager's time-to-pixel mapping.
                            int width = mRangeSliderManager.duration2Distance(mDuration);
                            layoutParams.width = width;
                            mEndTime = mEndTime + dtime;
                            mMiddleView.setLayoutParams(layoutParams);
                            ViewGroup.MarginLayoutParams startLayout = (ViewGroup.MarginLayoutParams) mStartView.getLayoutParams();
                            // Right edge of the selection in pixels, capped at the screen width,
                            // so the end handle never passes the screen edge.
                            int left = startLayout.leftMargin + width;
                            if (left > screenWidth)
                                left = screenWidth;
                            ViewGroup.MarginLayoutParams endLayout = (ViewGroup.MarginLayoutParams) mEndView.getLayoutParams();
                            endLayout.leftMargin = left - 128;
                            Log.v("rnClip end Left", Integer.toString(left));

                            layoutParams = mRightMask.getLayoutParams();
                            // The right mask takes whatever width is left after the left mask and
                            // the selection.
                            layoutParams.width = screenWidth - width - mLeftMask.getWidth();
                            mRightMask.setLayoutParams(layoutParams);

                            ViewGroup.MarginLayoutParams rightMaskLayout = (ViewGroup.MarginLayoutParams) mRightMask.getLayoutParams();
                            rightMaskLayout.leftMargin = left;

                            requestLayout();
                        }
                    }
                }
            }

            @Override
            public void onChangeComplete() {
                if (mOnDurationChangeListener != null) {
                    long current = mEndTime - mStartTime;
                    if (current >= MIN_DURATION && current <= MAX_DURATION) {
                        mOnDurationChangeListener.onDurationChange(mStartTime, mEndTime);
                    }
                }
            }
        });
    }

    /**
     * 更改进度条起始点
     */
    public void changeStartViewLayoutParams() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mStartView.getLayoutParams();
        layoutParams.leftMargin = mRangeSliderManager.calculateStartViewPosition(RangeSliderViewContainer.this);
        mStartView.setLayoutParams(layoutParams);
        requestLayout();
    }

    /**
     * 更改封面位置
     */
    public void changeCoverViewParams() {
        mCoverView = (ImageView) mRootView.findViewById(R.id.range_cover_view);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mCoverView.getLayoutParams();
        int distance = mRangeSliderManager.calculateStartViewPosition(RangeSliderViewContainer.this);

        // Divides by mRate to turn a position on the track back into a cover margin, so the
        // cover's left edge runs from 0 to mDistance minus the cover width.
        float left = distance / mRate;
        layoutParams.leftMargin = (int) left;
        Log.v("rnPreview left", Integer.toString(layoutParams.leftMargin));
        mCoverView.setLayoutParams(layoutParams);
        requestLayout();
    }


    /**
     * 拖动更改封面
     */
    public void changeCoverImage(long startTime) {
        // Times within 100 of mMaxDuration are pulled back by 200 before the frame is fetched.
        if (startTime > mMaxDuration - 100)
            startTime = startTime - 200;
        Bitmap mFirstFrame = mRangeSliderManager.getFirstFrame(startTime);
        mCoverView.setImageBitmap(mFirstFrame);
        // The cover width is read only at time 0, when the frame is first shown. With mDistance
        // 1080 and a cover 180 wide, mRate is 1080 / 900 = 1.2.
        if (startTime == 0) {
            mCoverWidth = mCoverView.getWidth();
            mRate = mDistance / (float) (mDistance - mCoverWidth);
        }
    }

    public long getStartTime() {
        return mStartTime;
    }

    private void setTouchCoverMoverListener() {
        mCoverViewTouchProcess.setOnPositionChangedListener(new RangeSliderViewTouch.OnPositionChangeListener() {
            @Override
            public void onPostionChanged(float distance) {
                if (mRangeSliderManager != null) {
                    Log.v("rnPreview distance", Float.toString(distance));

                    // Scale the pixel drag by mRate before converting it to time. With mRate 1.2,
                    // a 100 px drag counts as 120 px of track.
                    long dtime = mRangeSliderManager.distance2Duration(distance * mRate);
                    if (dtime != 0) {
                        // Same clamps as the start handle, but with no minimum or maximum length
                        // check, since the cover only picks a frame time.
                        if (dtime > 0 && (mDuration - dtime) < 0) {
                            dtime = mDuration;//起始点向右只能移到mDuration
                        } else if (dtime < 0 && (mStartTime + dtime) < 0) {
                            dtime = -mStartTime;//起始点向左最多移到0
                        }
                        mDuration = mDuration - dtime;
                        mStartTime = mStartTime + dtime;
                        Log.v("rnPreview mStartTime", Long.toString(mStartTime));
                        changeCoverViewParams();
                    }
                }
            }

            @Override
            public void onChangeComplete() {
                if (mOnDurationChangeListener != null) {
                    Log.v("rnPreview ", "onDurationChange" + Long.toString(mStartTime));
                    // The frame is fetched only when the drag ends, not on every step.
                    changeCoverImage(mStartTime);
                    mOnDurationChangeListener.onDurationChange(mStartTime, mEndTime);
                }
            }
        });
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        post(measureAndLayout);
    }

    private final Runnable measureAndLayout = new Runnable() {
        @Override
        public void run() {
            // Re-measure at the current size exactly, then lay out at the current bounds, so the
            // children are placed again without the container resizing.
            measure(
                    MeasureSpec.makeMeasureSpec(
                            getWidth(),
                            MeasureSpec.EXACTLY
                    ), MeasureSpec.makeMeasureSpec(
                            getHeight(),
                            MeasureSpec.EXACTLY
                    )
            );
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    };

    /**
     * onDurationChange receives the start and end times; onSliderError receives a message from the
     * string resources.
     */
    public interface OnDurationChangeListener {
        void onDurationChange(long start, long end);

        void onSliderError(String msg);
    }


}
