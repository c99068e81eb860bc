package com.dortefen.certify.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** The letters A to Z down the side of a list; touching one reports its section (BankListAdapter's sections). */
public class IndexBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private IndexScrollListener listener;

    public IndexBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setScrollerListener(IndexScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = getHeight() / (float) BankListAdapter.SECTIONS.length;
        paint.setTextSize(step * 0.8f);
        for (int i = 0; i < BankListAdapter.SECTIONS.length; i++) {
            canvas.drawText(BankListAdapter.SECTIONS[i], getWidth() / 2f, step * (i + 0.8f), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null && getHeight() > 0) {
            float offset = Math.max(0, Math.min(1, event.getY() / getHeight()));
            listener.onScrolled(offset, Math.min(BankListAdapter.SECTIONS.length - 1, (int) (offset * BankListAdapter.SECTIONS.length)));
        }
        return true;
    }
}
