package com.dortefen.certify.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * The record button's face: a filled dot inside a ring that fills up over the recording time once
 * started.
 */
public class ProgressDrawable extends Drawable {

    private static final long DURATION = 6000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int color, bgColor, stroke, radius;
    private long startTime;
    private int alpha = 255;

    public ProgressDrawable(int color, int bgColor, int stroke, int radius) {
        this.color = color;
        this.bgColor = bgColor;
        this.stroke = stroke;
        this.radius = radius;
    }

    public void start() {
        startTime = SystemClock.uptimeMillis();
        invalidateSelf();
    }

    public void stop() {
        startTime = 0;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        float cx = getBounds().exactCenterX(), cy = getBounds().exactCenterY();
        float ring = Math.min(getBounds().width(), getBounds().height()) / 2f - stroke;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(bgColor);
        paint.setAlpha(Color.alpha(bgColor) * alpha / 255);
        canvas.drawCircle(cx, cy, ring, paint);
        if (startTime > 0) {
            float sweep = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) DURATION) * 360;
            paint.setColor(color);
            paint.setAlpha(alpha);
            canvas.drawArc(new RectF(cx - ring, cy - ring, cx + ring, cy + ring), -90, sweep, false, paint);
            if (sweep < 360) {
                invalidateSelf();
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
