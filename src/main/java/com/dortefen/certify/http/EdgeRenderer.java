/*
 * Interface for preparing a canvas, by edge flag, so the page behind a swiped ParallaxBackLayout
 * can be drawn on it.
 */
package com.dortefen.certify.http;

import android.graphics.Canvas;
import android.view.View;

import com.dortefen.certify.thrid.parallaxbacklayout.widget.ParallaxBackLayout;

public interface EdgeRenderer {
    void drawEdge(Canvas canvas, ParallaxBackLayout layout, View activityDecorView);
}
