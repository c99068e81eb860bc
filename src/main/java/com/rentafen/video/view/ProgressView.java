/*
 * Draws a recording progress bar as a row of clips, each stored as a ClipBean with a duration and
 * a state (recording, paused or pending delete). Callers insert clips with add, update a clip's
 * length with recording and switch states with changeState. onDraw turns each duration into pixels
 * against mMaxDuration and the screen width or height. A handler loop redraws every 33 ms while
 * the window is visible and flips the cursor blink flag. A minimum-duration marker is drawn until
 * the total bar length reaches it.
 */
package com.rentafen.video.view;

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

import com.rentafen.weiliaoke.R;
import com.zenvelor.recorder.wrapper.ui.ClipBean;

import java.util.LinkedList;
import java.util.List;

public class ProgressView extends View {

  private Paint mBkgPaint;
  private Paint mPaint;
  private Paint mMinPaint;
  private Paint mPausedPaint;
  private Paint mPendingPaint;

  private int paddingTop = 0;
  private int paddingBottom = 0;
  private int mBackgroundColor;
  private int mProgressColor;
  private int mMinPointColor;
  private int mPendingColor;
  /**
   * Right edge of the last clip in pixels; it is recomputed on every onDraw and places the default
   * cursor.
   */
  private int mTotalWidth;
  private static final String TAG = "ProgressView";
  private int mCursorId;
  private Bitmap mCursorBitmap = null;
  private Handler mHandler;
  /**
   * Blink phase of the cursor, flipped by mInvalidateRunnable.
   */
  private boolean mFlag;
  /**
   * Pixel offset of the minimum-duration marker, set by setMinPonit.
   */
  private int mMinPoint;
  private int mScreenWidth;
  private int mScreenHeight;
  private volatile boolean mIsRecording = false;
  private Context mContext;
  /**
   * A value of 1 scales against the screen width; any other value, including the default 0, uses
   * the screen height.
   */
  private int direction;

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

  private void initAttribute(Context context, AttributeSet attrs) {
    mBackgroundColor = this.getResources().getColor(R.color.progress_bg_color);
    mProgressColor = this.getResources().getColor(R.color.progress_gold_color);
    mMinPointColor = this.getResources().getColor(R.color.progress_bg_color);
    mPendingColor = this.getResources().getColor(R.color.progress_pending_color);
    TypedArray typedArray = context.obtainStyledAttributes(attrs, com.zenvelor.recorder.wrapper.R.styleable.zenvelor_progress_style);
    // The cursor drawable comes from the styled attributes and falls back to the recorder cursor
    // mipmap when it is not set.
    mCursorId = typedArray.getResourceId(4, R.mipmap.zenvelor_recorder_progress_cursor);
    typedArray.recycle();
  }

  private void instantiate(Context context) {
    mBkgPaint = new Paint();
    mPaint = new Paint();
    mMinPaint = new Paint();
    mPausedPaint = new Paint();
    mPendingPaint = new Paint();
    mTotalWidth = 0;
    // A Handler created without a looper binds to the constructing thread's looper, so the redraw
    // loop runs on that thread.
    mHandler = new Handler();
    mFlag = false;
    Resources res = context.getResources();
    mCursorBitmap = BitmapFactory.decodeResource(res, mCursorId);
    setBackgroundColor(mBackgroundColor);
    mBkgPaint.setStyle(Paint.Style.FILL);
    mBkgPaint.setColor(mBackgroundColor);

    mPaint.setStyle(Paint.Style.FILL);
    mPaint.setColor(mProgressColor);

    mPausedPaint.setStyle(Paint.Style.FILL);
    mPausedPaint.setColor(getResources().getColor(R.color.zenvelor_recorder_progress_pause));
    mPausedPaint.setColor(mMinPointColor);
    mMinPaint.setStyle(Paint.Style.FILL);
    mMinPaint.setColor(mMinPointColor);

    mPendingPaint.setStyle(Paint.Style.FILL);
    mPendingPaint.setColor(mPendingColor);


    mScreenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
    mScreenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
    setMinPonit();
    // Starts the redraw loop as soon as the view is built, before it is attached.
    mHandler.postDelayed(mInvalidateRunnable, 33);
  }

  @Override
  protected void onDetachedFromWindow() {
    Log.d("NYF", "onDetachedFromWindow");
    super.onDetachedFromWindow();
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    // The loop stops while the window is invisible or gone, and any other visibility posts it
    // again.
    if (mHandler != null && (visibility == View.INVISIBLE || visibility == View.GONE)) {
      mHandler.removeCallbacks(mInvalidateRunnable);
    } else {
      mHandler.postDelayed(mInvalidateRunnable, 33);
    }
    super.onWindowVisibilityChanged(visibility);
  }
  private int cursorTime = 0;
  // Redraws every 33 ms and toggles the cursor blink flag about every 500 ms
  private Runnable mInvalidateRunnable = new Runnable() {
    @Override
    public void run() {
      // With 33 ms steps the counter first exceeds 500 at 528, after 16 ticks, so each blink phase
      // lasts about 528 ms.
      cursorTime += 33;
      if(cursorTime > 500){
        cursorTime = 0;
        mFlag = !mFlag;
      }
      mHandler.postDelayed(mInvalidateRunnable, 33);
      invalidate();
    }
  };
  /**
   * Index of the clip being recorded; -1 means none, and the cursor then blinks at the end of the
   * bar.
   */
  private int mCurRecordingIndex = -1;
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.drawRect(0, paddingTop, this.getMeasuredWidth(), this.getMeasuredHeight() - paddingBottom, mBkgPaint);
    int totalWidth = 0;
    boolean hasPendingDelete = false;
    if (mProgressClipList != null && !mProgressClipList.isEmpty()) {
      // state 0: recording, 1: paused, 2: pending delete
      mIsRecording = mProgressClipList.get(mProgressClipList.size() - 1).getState() == 0;
      for (ClipBean curTimeBean : mProgressClipList) {
        // Each clip adds interval times screen size over mMaxDuration; for example, 60000 ms at
        // width 1080 against 1,200,000 ms gives 54 px.
        long newWidth = totalWidth + (curTimeBean.getTimeInterval() * (direction == 1?mScreenWidth: mScreenHeight)) / mMaxDuration;
        switch (curTimeBean.getState()) {
          case 0:
            canvas.drawRect(totalWidth, paddingTop, newWidth, this.getMeasuredHeight() - paddingBottom, mPaint);
            // Records the right edge of the recording clip so a steady cursor can be drawn there
            // when an index is active.
            mCurRecordingWidth = (int) newWidth;
            break;
          case 1:
            canvas.drawRect(totalWidth, paddingTop, newWidth, this.getMeasuredHeight() - paddingBottom, mPaint);
            // A 2 px divider marks the end of each paused clip.
            canvas.drawRect(newWidth - 2, paddingTop, newWidth, this.getMeasuredHeight() - paddingBottom, mPausedPaint);
            break;
          case 2:
            canvas.drawRect(totalWidth, paddingTop, newWidth, getMeasuredHeight() - paddingBottom, mPendingPaint);
            // A pending-delete clip stops the blinking cursor from being drawn, unless the last
            // clip is recording.
            hasPendingDelete = true;
            break;
        }
        totalWidth = (int) newWidth;
      }
      mTotalWidth = totalWidth;

    } else {
      mTotalWidth = 0;
    }
    // The 8 px minimum marker is drawn only until the clips' total width reaches it.
    if (mTotalWidth < mMinPoint) {
      canvas.drawRect(mMinPoint, paddingTop, mMinPoint+8, this.getMeasuredHeight() - paddingBottom, mMinPaint);
    }
    if(mCurRecordingIndex == -1) {
      if ((mFlag && !hasPendingDelete) || mIsRecording) {
        // The cursor is drawn from 20 px left to 12 px right of the bar end, always while
        // recording and otherwise only on the blink phase.
        canvas.drawBitmap(mCursorBitmap, null, new Rect(mTotalWidth - 20, paddingTop, mTotalWidth + 12, this.getMeasuredHeight() - paddingBottom), null);
      }
    } else {
      canvas.drawBitmap(mCursorBitmap, null, new Rect(mCurRecordingWidth - 20, paddingTop, mCurRecordingWidth + 12, this.getMeasuredHeight() - paddingBottom), null);
    }
  }

  private final LinkedList<ClipBean> mProgressClipList = new LinkedList<>();


  /**
   * Inserts a new recording clip of zero length at index; the index must be between 0 and the
   * current size, or LinkedList throws.
   */
  public void add(int index) {
    synchronized (mProgressClipList) {
      Log.v("rnRecord progress add", Integer.toString(index));

      mCurRecordingIndex = index;
      ClipBean curTimeBean = new ClipBean();
      curTimeBean.setState(0);
      curTimeBean.setTimeInterval(0);
      mProgressClipList.add(index, curTimeBean);
    }
  }

  public void remove(int index) {
    synchronized (mProgressClipList) {
      mProgressClipList.remove(index);
    }
  }

  /**
   * 攝像過程中更新時長，刷新進度
   *
   * @param time
   */
  public void recording(int index,long time) {
    //剛开始时不存在，防止移除删除最后分段时出现越界
    if (mProgressClipList.size() > 0) {
      //进度计算
      if(index > mProgressClipList.size()-1){
       index = mProgressClipList.size() - 1;
      }
      if(index < 0){
        index = 0;
      }
      // The index is clamped into range, so with 3 clips an index of 7 becomes 2 and -1 becomes 0;
      // the time replaces the clip's interval rather than adding to it.
      ClipBean clipBean = mProgressClipList.get(index);
      clipBean.setTimeInterval(time);
    }
  }

  public void recording(long time) {
   // Targets the last clip; on an empty list the index is -1, but the size check in recording
   // skips the update.
   this.recording(mProgressClipList.size() - 1 , time);
  }

  /**
   * Sets the state of the clip at the given index.
   *
   * @param state the new clip state; 1 (paused) ends the current recording index
   */
  public void changeState(int index, int state) {
    // Pausing the clip being recorded clears mCurRecordingIndex, so onDraw goes back to the
    // blinking cursor at the bar end.
    if(state == 1 && index == mCurRecordingIndex) {
      this.mCurRecordingIndex = -1;
    }
    Log.v("rnRecord changeState", Integer.toString(index));
    // An index outside the list makes get throw.
    mProgressClipList.get(index).setState(state);

  }

  public  void setRecordDirection(int dir) {
    direction = dir;
  }
  /**
   * Defaults are 20 minutes for the full bar and 5 seconds for the minimum marker, both in
   * milliseconds.
   */
  private int mMaxDuration = 20 * 60 * 1000;
  private int mMinDuration = 5 * 1000;
  public void setMinPonit() {
    if(direction == 1) {
      // For example, width 1080 with 5000 over 1,200,000 gives 4.5, which Math.round makes 5 px.
      mMinPoint = Math.round(1f * mScreenWidth * mMinDuration / mMaxDuration);
    } else {
      mMinPoint = Math.round(1f * mScreenHeight * mMinDuration / mMaxDuration);
    }
  }
  /**
   * The new maximum also rescales every clip on the next draw; a value of 0 makes the long
   * division in onDraw throw once clips exist.
   */
  public void setMaxDuration(int duration) {
    this.mMaxDuration = duration;
    setMinPonit();
  }

  public void setMinDuration(int duration) {
    this.mMinDuration = duration;
    setMinPonit();
  }
  /**
   * Set only while drawing a clip in state 0, and used for the cursor when mCurRecordingIndex is
   * not -1.
   */
  private int mCurRecordingWidth = 0;
  /**
   * Returns the live list itself, so a caller's changes show up on the next redraw.
   */
  public List<ClipBean> getProgressClipList() {
    return mProgressClipList;
  }
}
