package com.dortefen.certify.thrid.parallaxbacklayout.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dortefen.certify.http.EdgeRenderer;
import com.dortefen.certify.http.ParallaxEdgeRenderer;
import com.dortefen.certify.http.SlideEdgeRenderer;

/**
 * Wraps an activity's content so it can be dragged away from the edge set by the edge flag. While
 * it moves, the background view (the previous activity) is drawn behind it through the edge
 * renderer of the layout type. Dragged past half its size, or flung, the content settles off screen
 * and the activity finishes.
 */
public class ParallaxBackLayout extends FrameLayout {

    /** What shows behind the dragged content. */
    public interface BackgroundView {
        void draw(Canvas canvas);

        boolean canGoBack();
    }

    private final ViewDragHelper dragHelper;
    private Activity activity;
    private View contentView;
    private BackgroundView backgroundView;
    private EdgeRenderer edgeRenderer;
    private boolean enableGesture = true;
    private int edgeFlag = ViewDragHelper.EDGE_LEFT;
    private float scrollPercent;
    private int systemLeft;
    private int systemTop;

    public ParallaxBackLayout(Context context) {
        super(context);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(edgeFlag);
    }

    /** Moves the activity's decor content into this layout and puts this layout in its place. */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content);
        contentView = content;
        decor.addView(this);
    }

    public void setBackgroundView(BackgroundView backgroundView) {
        this.backgroundView = backgroundView;
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
    }

    public void setEdgeFlag(int edgeFlag) {
        this.edgeFlag = edgeFlag;
        dragHelper.setEdgeTrackingEnabled(edgeFlag);
    }

    public int getEdgeFlag() {
        return edgeFlag;
    }

    /** Type 0 covers the background in place, 1 moves it by half (parallax), 2 moves it along (slide). */
    public void setLayoutType(int layoutType, EdgeRenderer renderer) {
        if (renderer != null) {
            edgeRenderer = renderer;
        } else if (layoutType == 1) {
            edgeRenderer = new ParallaxEdgeRenderer();
        } else if (layoutType == 2) {
            edgeRenderer = new SlideEdgeRenderer();
        } else {
            edgeRenderer = (canvas, layout, view) -> { };
        }
    }

    public int getSystemLeft() {
        return systemLeft;
    }

    public int getSystemTop() {
        return systemTop;
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        systemLeft = insets.left;
        systemTop = insets.top;
        return super.fitSystemWindows(insets);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return enableGesture && dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableGesture) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child == contentView && scrollPercent > 0 && backgroundView != null) {
            canvas.save();
            edgeRenderer.drawEdge(canvas, this, child);
            backgroundView.draw(canvas);
            canvas.restore();
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    private boolean horizontal() {
        return (edgeFlag & (ViewDragHelper.EDGE_LEFT | ViewDragHelper.EDGE_RIGHT)) != 0;
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return enableGesture && child == contentView && dragHelper.isEdgeTouched(edgeFlag, pointerId)
                    && backgroundView != null && backgroundView.canGoBack();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return horizontal() ? getWidth() : 0;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return horizontal() ? 0 : getHeight();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            if (edgeFlag == ViewDragHelper.EDGE_LEFT) {
                return Math.max(0, Math.min(left, getWidth()));
            } else if (edgeFlag == ViewDragHelper.EDGE_RIGHT) {
                return Math.min(0, Math.max(left, -getWidth()));
            }
            return 0;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            if (edgeFlag == ViewDragHelper.EDGE_TOP) {
                return Math.max(0, Math.min(top, getHeight()));
            } else if (edgeFlag == ViewDragHelper.EDGE_BOTTOM) {
                return Math.min(0, Math.max(top, -getHeight()));
            }
            return 0;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            scrollPercent = horizontal() ? Math.abs((float) left / getWidth()) : Math.abs((float) top / getHeight());
            invalidate();
            if (scrollPercent >= 1 && !activity.isFinishing()) {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int left = 0, top = 0;
            float velocity = horizontal() ? xvel : yvel;
            boolean back = scrollPercent > 0.5f || (edgeFlag == ViewDragHelper.EDGE_LEFT || edgeFlag == ViewDragHelper.EDGE_TOP ? velocity > 0 : velocity < 0);
            if (back) {
                if (edgeFlag == ViewDragHelper.EDGE_LEFT) left = getWidth();
                else if (edgeFlag == ViewDragHelper.EDGE_RIGHT) left = -getWidth();
                else if (edgeFlag == ViewDragHelper.EDGE_TOP) top = getHeight();
                else top = -getHeight();
            }
            dragHelper.settleCapturedViewAt(left, top);
            invalidate();
        }
    }
}
