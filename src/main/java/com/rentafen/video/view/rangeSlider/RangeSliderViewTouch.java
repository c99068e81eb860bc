package com.rentafen.video.view.rangeSlider;

import android.view.MotionEvent;
import android.view.View;

/**
 * Follows drags on a handle of the range slider: each move reports the horizontal distance (px)
 * since the last event, and the lift reports that the change is complete.
 */
public class RangeSliderViewTouch implements View.OnTouchListener {

    private OnPositionChangeListener mOnPositionChangeListener;
    private float mLastX;

    public RangeSliderViewTouch(View view) {
        view.setOnTouchListener(this);
    }

    public void setOnPositionChangedListener(OnPositionChangeListener listener) {
        mOnPositionChangeListener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                float distance = event.getRawX() - mLastX;
                mLastX = event.getRawX();
                if (mOnPositionChangeListener != null && distance != 0) {
                    mOnPositionChangeListener.onPostionChanged(distance);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mOnPositionChangeListener != null) {
                    mOnPositionChangeListener.onChangeComplete();
                }
                break;
            default:
                break;
        }
        return true;
    }

    public interface OnPositionChangeListener {
        void onPostionChanged(float distance);

        void onChangeComplete();
    }
}
