package com.rentafen.video.view;

import static com.rentafen.video.VideoTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.rentafen.video.RNVideoPackage;
import com.rentafen.video.VideoTestSupport;
import com.rentafen.weiliaoke.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Collections;

import standin.JsBridge;

/** JS view RCTVideoCover: a drag on the cover slider picks a time, selectCover saves that frame as a PNG. */
@RunWith(RobolectricTestRunner.class)
public class CoverViewTest {

    private JsBridge js;
    private Activity activity;

    @Before
    public void setUp() {
        VideoTestSupport.installDecoder();
        activity = Robolectric.setupActivity(Activity.class);
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.onHostResume(activity);
        js = new JsBridge(context, Collections.singletonList(new RNVideoPackage()));
    }

    @Test
    public void savesTheFrameAtTheDraggedPositionAsAPng() throws Exception {
        File video = VideoTestSupport.file(VideoTestSupport.bytes(50_000));
        VideoTestSupport.metadata(video.getPath());
        View view = js.createView("RCTVideoCover", activity, "{\"filePath\":\"" + video.getPath() + "\"}");
        activity.setContentView(view);
        for (long end = System.currentTimeMillis() + 10_000; view.findViewById(R.id.tips).getVisibility() != View.GONE; ) {
            assertTrue("no thumbnails", System.currentTimeMillis() < end);
            idle(50);
        }
        idle(500);
        View cover = view.findViewById(R.id.range_cover_view);
        assertEquals(View.VISIBLE, cover.getVisibility());

        drag(cover, 200); // the first drag only measures the cover
        drag(cover, 200);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        float rate = width / (float) (width - cover.getWidth());
        long picked = (long) (VideoTestSupport.DURATION * (200 * rate / width));
        assertTrue(picked > 0);
        Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video.getPath()), picked * 1000, frame);

        js.setProps(view, "{\"selectCover\":true}");
        String path = ((WritableNativeMap) js.events("onSelectComplete").get(0).data()).getString("imagePath");
        File png = new File(path);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "videoCover"), png.getParentFile());
        assertTrue(path.endsWith("-cover.png"));
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(width, saved.getWidth());
        assertEquals(Color.RED, saved.getPixel(width / 2, saved.getHeight() / 2));
    }

    private static void drag(View view, float dx) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10 + dx, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
        idle(500);
    }
}
