/*
 * Prepares the canvas for the page behind a swipe with a parallax shift. By the layout's edge
 * flag, it moves the canvas half as far as the decor view's offset and clips the drawing so it
 * stops at the decor view's edge; other flags leave the canvas as is.
 */
package com.dortefen.certify.http;

import android.graphics.Canvas;
import android.view.View;

import com.dortefen.certify.thrid.parallaxbacklayout.widget.ParallaxBackLayout;

public class ParallaxEdgeRenderer implements EdgeRenderer {

    @Override
    public void drawEdge(Canvas canvas, ParallaxBackLayout layout, View activityDecorView) {
        int edgeFlag = layout.getEdgeFlag();
        int width = layout.getWidth();
        int height = layout.getHeight();
        int systemLeft = layout.getSystemLeft();
        int systemTop = layout.getSystemTop();

        if (edgeFlag == 1) {
            // E.g. decor left 300 and width 1080 give dx -390. The clip's right side at 690 lands
            // at 690 - 390 = 300 on screen, which is the decor view's left edge.
            int dx = (activityDecorView.getLeft() - width) / 2;
            canvas.translate(dx, 0);
            canvas.clipRect(0, 0, dx + width, activityDecorView.getBottom());
        } else if (edgeFlag == 4) {
            int dy = (activityDecorView.getTop() - activityDecorView.getHeight()) / 2;
            canvas.translate(0, dy);
            canvas.clipRect(0, 0, activityDecorView.getRight(), dy + activityDecorView.getHeight() + systemTop);
        } else if (edgeFlag == 2) {
            // The clip's left side, dx + systemLeft, lands on screen at 2dx + systemLeft, which is
            // the decor view's right edge up to integer rounding.
            int dx = (activityDecorView.getLeft() + activityDecorView.getWidth() - systemLeft) / 2;
            canvas.translate(dx, 0);
            canvas.clipRect(dx + systemLeft, 0, width, activityDecorView.getBottom());
        } else if (edgeFlag == 8) {
            int dy = (activityDecorView.getBottom() - systemTop) / 2;
            canvas.translate(0, dy);
            canvas.clipRect(0, dy + systemTop, activityDecorView.getRight(), height);
        }

    }
}
