/*
 * Draws a segmented recording progress bar with one segment per clip. Each segment's width is its
 * duration as a share of mMaxDuration, scaled to the screen width. Callers insert a clip at a
 * position, update its duration while it records, change its state and remove it, and onDraw lays
 * the segments end to end. Segment colour depends on state (recording, finished with a pause mark,
 * or pending deletion), and a minimum-length marker is drawn while the bar is still short of it. A
 * Handler re-posts a runnable every 33 ms to redraw and to flip a cursor blink flag, pausing while
 * the window is hidden. mCurRecordingIndex lets the cursor sit at the end of the clip being
 * recorded instead of the bar's end.
 */
package com.zenvelor.recorder.wrapper.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.zenvelor.recorder.wrapper.R;

import java.util.LinkedList;
import java.util.List;

public class ProgressView extends View {
    private static final String TAG = "ProgressView";
    private Handler mHandler;
    private Paint mPaint;//已经录制的片段
    private Paint mBkgPaint;//背景
    private Paint mMinPaint;//最小长度点
    private Paint mPendingPaint;//恢复点
    private Paint mPausedPaint;//暂停点
    private int mTotalWidth;//当前缓冲条总长度，非控件总长

    private Context mContext;
    /**
     * The bar is scaled to the display width, not the view's measured width.
     */
    private int mScreenWidth;
    private int mBackgroundColor;
    private int mProgressColor;
    private int mPendingColor;
    private int mMinPointColor;
    private int mCursorId;
    private Bitmap mCursorBitmap = null;
    /**
     * Pixel x of the minimum-duration marker, recomputed whenever either duration changes.
     */
    private int mMinPoint;

    /**
     * Pixels kept empty above and below every bar rectangle.
     */
    private int paddingTop = 4;
    private int paddingBottom = 4;

    /**
     * 是否正在录制
     */
    private volatile boolean mIsRecording = false;

    /**
     * Shared with callers through getProgressClipList; add and remove lock on it.
     */
    private final LinkedList<ClipBean> mProgressClipList = new LinkedList<ClipBean>();

    /**
     * Milliseconds; with the default minimum of 0 the marker sits at x 0 until setMinDuration is
     * called.
     */
    private int mMaxDuration = 20000;
    private int mMinDuration = 0;

    public ProgressView(Context context) {
        super(context);
        initAttribute(context, null);
        instantiate(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initAttribute(context, attrs);
        instantiate(context);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initAttribute(context, attrs);
        instantiate(context);
    }

    /**
     * 读取配置信息，如果没有配置则使用默认值
     *
     * @param context
     * @param attrs
     */
    private void initAttribute(Context context, AttributeSet attrs) {
        // Each value falls back to a library resource when the XML attribute is absent.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.zenvelor_progress_style);
        mCursorId = mTypedArray.getResourceId(R.styleable.zenvelor_progress_style_zenvelor_cursorImage,
                R.mipmap.zenvelor_recorder_progress_cursor);
        mProgressColor = mTypedArray.getColor(R.styleable.zenvelor_progress_style_zenvelor_progressColor,
                getResources().getColor(R.color.zenvelor_recorder_progress_pink));
        mBackgroundColor = mTypedArray.getColor(R.styleable.zenvelor_progress_style_zenvelor_backgroundColor,
                getResources().getColor(R.color.zenvelor_recorder_progress_bg));
        mPendingColor = mTypedArray.getColor(R.styleable.zenvelor_progress_style_zenvelor_pendingColor,
                getResources().getColor(R.color.zenvelor_recorder_progress_pendding));
        mMinPointColor = mTypedArray.getColor(R.styleable.zenvelor_progress_style_zenvelor_minPointColor,
                getResources().getColor(R.color.zenvelor_recorder_progress_pause));
        mTypedArray.recycle();
    }

    /**
     * 初始化
     *
     * @param context
     */
    private void instantiate(Context context) {
        mBkgPaint = new Paint();
        mPaint = new Paint();
        mMinPaint = new Paint();
        mPausedPaint = new Paint();
        mPendingPaint = new Paint();
        mTotalWidth = 0;
        mHandler = new Handler();

        mFlag = false;
        Resources res = context.getResources();
        // The cursor image is decoded once and reused on every frame.
        mCursorBitmap = BitmapFactory.decodeResource(res, mCursorId);

        // The whole view is painted black, and the bar background is drawn separately inside the
        // paddings.
        setBackgroundColor(getResources().getColor(R.color.zenvelor_black));
        mBkgPaint.setStyle(Paint.Style.FILL);
        mBkgPaint.setColor(mBackgroundColor);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mProgressColor);
        mPausedPaint.setStyle(Paint.Style.FILL);
        mPausedPaint.setColor(getResources().getColor(R.color.zenvelor_recorder_progress_pause));
        mMinPaint.setColor(mMinPointColor);
        mMinPaint.setStyle(Paint.Style.FILL);
        mPendingPaint.setStyle(Paint.Style.FILL);
        mPendingPaint.setColor(mPendingColor);

        mScreenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        // The 1F forces float math, so with a 1080 px screen, min 3000 and max 20000 the result is
        // round(162.0) = 162 rather than a truncated integer quotient.
        mMinPoint = Math.round(mScreenWidth * 1F * mMinDuration / mMaxDuration);

        // The redraw loop starts as soon as the view is constructed.
        mHandler.postDelayed(mInvalidateRunnable, 33);
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d("NYF", "onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        if (null != mHandler) {
            if (visibility == VISIBLE) {
                // Removing before posting keeps exactly one loop running when visibility changes
                // repeatedly.
                mHandler.removeCallbacks(mInvalidateRunnable);
                mHandler.postDelayed(mInvalidateRunnable, 33);
            } else if (visibility == INVISIBLE || visibility == GONE) {
                mHandler.removeCallbacks(mInvalidateRunnable);
            }
        }
        super.onWindowVisibilityChanged(visibility);

    }

    // 每33ms重绘一次，光标每500ms闪烁切换一次
    private Runnable mInvalidateRunnable = new Runnable() {
        // Counts elapsed time in 33 ms steps; the flag flips on the 16th tick (528 > 500), since
        // 15 ticks give only 495.
        int cursorTime = 0;

        @Override
        public void run() {
            cursorTime += 33;
            if (cursorTime > 500) {
                cursorTime = 0;
                mFlag = !mFlag;
            }
            // The runnable re-posts itself before invalidating, so the loop runs until
            // onWindowVisibilityChanged removes it.
            mHandler.postDelayed(mInvalidateRunnable, 33);
            ProgressView.this.invalidate();
        }
    };
    private boolean mFlag;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, paddingTop, getMeasuredWidth(), getMeasuredHeight() - paddingBottom, mBkgPaint);
        boolean isPending = false;

        if (mProgressClipList != null && !mProgressClipList.isEmpty()) {

            int width = 0;
            long curDuration = 0;
            // A last clip in state 0 means recording is under way, which keeps the cursor steadily
            // visible below.
            this.mIsRecording = this.mProgressClipList.get(this.mProgressClipList.size() - 1).getState() == 0;
            for (ClipBean currentClip : mProgressClipList) {
                // Gives the segment's right edge in long arithmetic; with a 1080 px screen and max
                // 20000, a 5000 ms clip adds 5000 * 1080 / 20000 = 270 px.
                long tempWidth = width + currentClip.getTimeInterval() * mScreenWidth / mMaxDuration;
                curDuration += currentClip.getTimeInterval();
                // Once the running total reaches the maximum, this segment is clamped to end at
                // the screen's right edge.
                if (curDuration >= mMaxDuration) {
                    tempWidth = mScreenWidth;
                }
                // 0: 录制中, 1: 已完成, 2: 待删除
                switch (currentClip.getState()) {
                    case 0: {
                        canvas.drawRect(width, paddingTop, tempWidth, getMeasuredHeight() - paddingBottom, mPaint);
                        // The recording clip's right edge is kept for the cursor when
                        // mCurRecordingIndex is set.
                        mCurRecordingWidth = (int) tempWidth;
                        break;
                    }
                    case 1: {
                        canvas.drawRect(width, paddingTop, tempWidth, getMeasuredHeight() - paddingBottom, mPaint);
                        // A 2 px strip at the right end marks where a finished clip paused.
                        canvas.drawRect(tempWidth - 2, paddingTop, tempWidth, getMeasuredHeight() - paddingBottom, mPausedPaint);
                        break;
                    }
                    case 2: {
                        canvas.drawRect(width, paddingTop, tempWidth, getMeasuredHeight() - paddingBottom, mPendingPaint);
                        // A pending clip suppresses the blinking cursor at the bar's end.
                        isPending = true;
                        break;
                    }
                }
                // The next segment starts where this one ended.
                width = (int) tempWidth;
            }
            mTotalWidth = width;
        } else {
            mTotalWidth = 0;
        }

        //最小点画在最后
        if (mTotalWidth < mMinPoint) {
            // An 8 px marker is shown only until the bar has grown past the minimum point.
            canvas.drawRect(mMinPoint, paddingTop, mMinPoint + 8, getMeasuredHeight() - paddingBottom, mMinPaint);
        }
        // With no tracked recording clip, the cursor blinks at the bar's end, is hidden while a
        // clip is pending, and stays on while the last clip records; it spans from 20 px left to
        // 12 px right of the end.
        if (mCurRecordingIndex == -1) {
            if ((mFlag && !isPending) || mIsRecording) {
                canvas.drawBitmap(mCursorBitmap, null,
                        new Rect(mTotalWidth - 20, paddingTop, mTotalWidth + 12, getMeasuredHeight() - paddingBottom), null);
            }
        } else {
            // While a clip is tracked as recording, the cursor stays steadily at that clip's right
            // edge.
            canvas.drawBitmap(mCursorBitmap, null,
                    new Rect(mCurRecordingWidth - 20, paddingTop, mCurRecordingWidth + 12, getMeasuredHeight() - paddingBottom), null);
        }

    }

    /**
     * -1 means no clip is tracked as recording.
     */
    private int mCurRecordingIndex = -1;
    private int mCurRecordingWidth = 0;

    /**
     * The new clip starts in state 0 with zero duration; pos must lie within 0 to size, or the
     * LinkedList insert throws.
     */
    public void add(int pos) {
        synchronized (mProgressClipList) {
            mCurRecordingIndex = pos;
            ClipBean nextClip = new ClipBean();
            nextClip.setState(0);
            nextClip.setTimeInterval(0);
            mProgressClipList.add(pos, nextClip);
        }
    }

    /**
     * Keeps mCurRecordingIndex pointing at the same clip: removing that clip clears it, and
     * removing an earlier one shifts it down, so index 3 becomes 2 after removing position 1.
     */
    public void remove(int pos) {
        synchronized (mProgressClipList) {
            mProgressClipList.remove(pos);
            if (pos == mCurRecordingIndex) {
                mCurRecordingIndex = -1;
            } else if (pos < mCurRecordingIndex) {
                mCurRecordingIndex--;
            }
        }
    }

    /**
     * Out-of-range positions are clamped, so with 2 clips a pos of 5 updates index 1 and -1
     * updates index 0; an empty list is ignored.
     */
    public void recording(int pos, long timeInterval) {
        if (mProgressClipList.size() > 0) {
            if (pos > mProgressClipList.size() - 1) {
                pos = mProgressClipList.size() - 1;
            }
            if (pos < 0) {
                pos = 0;
            }
            mProgressClipList.get(pos).setTimeInterval(timeInterval);
        }
    }

    /**
     * Updates the last clip.
     */
    public void recording(long timeInterval) {
        recording(mProgressClipList.size() - 1, timeInterval);
    }

    /**
     * Finishing the tracked clip (state 1) clears the index so the cursor goes back to blinking at
     * the bar's end; pos must be a valid index.
     */
    public void changeState(int pos, int state) {
        if (state == 1 && pos == mCurRecordingIndex) {
            mCurRecordingIndex = -1;

        }
        mProgressClipList.get(pos).setState(state);
    }

    public void setMaxDuration(int maxDuration) {
        this.mMaxDuration = maxDuration;
        // Moving the maximum also moves the minimum marker, since both scale against it.
        mMinPoint = Math.round(mScreenWidth * 1F * mMinDuration / mMaxDuration);
    }

    public void setMinDuration(int minDuration) {
        this.mMinDuration = minDuration;
        mMinPoint = Math.round(mScreenWidth * 1F * mMinDuration / mMaxDuration);
    }

    /**
     * Returns the live list itself, so callers see and can affect what onDraw draws.
     */
    public List<ClipBean> getProgressClipList() {
        return mProgressClipList;
    }
}
