package com.dortefen.certify;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.dortefen.certify.http.SwipeBackManager;
import com.dortefen.certify.thrid.parallaxbacklayout.widget.ParallaxBackLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** Swipe-back of the certification activity over the activity that started it. */
@RunWith(RobolectricTestRunner.class)
public class SwipeBackTest {

    /** Each test has its own application; a manager left by an earlier one is registered with that one. */
    @Before
    public void noManagerFromAnEarlierTest() {
        ReflectionHelpers.setStaticField(SwipeBackManager.class, "instance", null);
    }

    private static ParallaxBackLayout openOverCaller() {
        Activity caller = Robolectric.setupActivity(Activity.class);
        SwipeBackManager.register(caller);
        CertifyActivity page = Pages.open("VideoAppealFragment", null, null).get();
        ViewGroup decor = (ViewGroup) page.getWindow().getDecorView();
        ParallaxBackLayout layout = (ParallaxBackLayout) decor.getChildAt(0);
        layout.measure(exactly(480), exactly(800));
        layout.layout(0, 0, 480, 800);
        return layout;
    }

    private static int exactly(int size) {
        return android.view.View.MeasureSpec.makeMeasureSpec(size, android.view.View.MeasureSpec.EXACTLY);
    }

    /** Drags from x0 to x1 slowly, holds, releases, and lets the layout settle. */
    private static void drag(ParallaxBackLayout layout, float x0, float x1) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 400, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, 400, 0));
        }
        // held still before the release, so it is no fling
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1400, MotionEvent.ACTION_MOVE, x1, 400, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x1, 400, 0));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            layout.computeScroll();
        }
    }

    @Test
    public void draggedPastHalfFromTheLeftEdgeTheActivityFinishes() {
        ParallaxBackLayout layout = openOverCaller();
        drag(layout, 2, 300);
        assertTrue(((Activity) layout.getContext()).isFinishing());
    }

    @Test
    public void aShortDragOrOneAwayFromTheEdgeLeavesItOpen() {
        ParallaxBackLayout layout = openOverCaller();
        drag(layout, 2, 150);
        assertFalse(((Activity) layout.getContext()).isFinishing());
        drag(layout, 240, 470);
        assertFalse(((Activity) layout.getContext()).isFinishing());
    }

    @Test
    public void aSecondCallerRegistersNoSecondTimeAndThePagesCloseUnregisters() {
        SwipeBackManager.register(Robolectric.setupActivity(Activity.class));
        SwipeBackManager.register(Robolectric.setupActivity(Activity.class));
        Pages.open("VideoAppealFragment", null, null).pause().stop().destroy();
        List<?> callbacks = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mActivityLifecycleCallbacks");
        for (Object callback : callbacks) {
            assertFalse(callback instanceof SwipeBackManager);
        }
    }
}
