/*
 * Prepares the canvas for the page behind a swipe so that page moves the full distance with the
 * decor view and sits right beside it; only flags 2 and 8 also clip.
 */
package com.dortefen.certify.http;

import android.graphics.Canvas;
import android.view.View;

import com.dortefen.certify.thrid.parallaxbacklayout.widget.ParallaxBackLayout;

public class SlideEdgeRenderer implements EdgeRenderer {
    @Override
    public void drawEdge(Canvas canvas, ParallaxBackLayout layout, View activityDecorView) {
        int edgeFlag = layout.getEdgeFlag();
        int width = layout.getWidth();
        int height = layout.getHeight();
        int systemLeft = layout.getSystemLeft();
        int systemTop = layout.getSystemTop();

        if (edgeFlag == 1) {
            canvas.translate(activityDecorView.getLeft() - activityDecorView.getWidth() - systemLeft, 0);
        } else if (edgeFlag == 4) {
            canvas.translate(0, (activityDecorView.getTop() - activityDecorView.getHeight() + systemTop));
        } else if (edgeFlag == 2) {
            // E.g. decor right 400 and systemLeft 0 shift the page to start at x 400, and the clip
            // keeps x from systemLeft to width in shifted coordinates.
            canvas.translate(activityDecorView.getRight() - systemLeft, 0);
            canvas.clipRect(systemLeft, 0, width, height);
        } else if (edgeFlag == 8) {
            canvas.translate(0, (activityDecorView.getBottom() - systemTop));
            canvas.clipRect(0, systemTop, activityDecorView.getRight(), height);
        }
    }
}
