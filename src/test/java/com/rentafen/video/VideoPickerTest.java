package com.rentafen.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.rentafen.video.view.ReactVideoPickerView;
import com.rentafen.weiliaoke.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

import standin.JsBridge;

/** JS makes an RCTVideoPicker that lists the media store's mp4 videos within its durations; a tap picks one. */
@RunWith(RobolectricTestRunner.class)
public class VideoPickerTest {

    /** The device's media store: rows kept in SQLite and queried as the resolver asks. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, volume TEXT, _data TEXT, _display_name TEXT,"
                    + " duration INTEGER, date_modified INTEGER, mime_type TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String[] all = new String[args.length + 1];
            all[0] = uri.getPathSegments().get(0);
            System.arraycopy(args, 0, all, 1, args.length);
            return db.query("files", projection, "volume=? AND (" + selection + ")", all, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            values.put("volume", uri.getPathSegments().get(0));
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("files", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private JsBridge js;
    private Activity activity;
    private String newest;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        newest = video("newest.mp4", 10_000, 300, "video/mp4", 10);
        video("older.mp4", 61_000, 200, "video/mp4", 10);       // 60 s and its one second of slack
        video("long.mp4", 90_000, 400, "video/mp4", 10);        // above maxDuration
        video("short.mp4", 3_000, 500, "video/mp4", 10);        // below minDuration
        video("empty.mp4", 10_000, 600, "video/mp4", 0);        // no bytes
        video("other.3gp", 10_000, 700, "video/3gpp", 10);      // not mp4

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.onHostResume(activity);
        js = new JsBridge(context, Collections.singletonList(new RNVideoPackage()));
    }

    @Test
    public void listsTheMp4VideosWithinTheDurationsAndATapPicksOne() throws Exception {
        ReactVideoPickerView picker = (ReactVideoPickerView) js.createView("RCTVideoPicker", activity,
                "{\"minDuration\":5,\"maxDuration\":60}");
        activity.setContentView(picker);
        awaitItems(picker, 2);
        picker.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 1080, 1920);
        RecyclerView grid = picker.findViewById(R.id.video_picker_recycler_view);
        View first = grid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("00:10", ((TextView) first.findViewById(R.id.tv_duration)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.iv_selected).getVisibility()); // nothing picked yet
        first.findViewById(R.id.iv_thumb).performClick();
        assertEquals(1, js.events("onVideoPicker").size());
        assertEquals(newest, ((ReadableMap) js.events("onVideoPicker").get(0).data()).getString("url"));
        assertTrue(js.events("onVideoPicker").get(0).args.contains(picker.getId()));
    }

    @Test
    public void durationsLoadTheViewTheyAreSetOn() throws Exception {
        ReactVideoPickerView first = (ReactVideoPickerView) js.createView("RCTVideoPicker", activity, "{}");
        ReactVideoPickerView second = (ReactVideoPickerView) js.createView("RCTVideoPicker", activity, "{}");
        js.setProps(first, "{\"minDuration\":5,\"maxDuration\":60}");
        awaitItems(first, 2);
        assertEquals(0, second.mAdapter.getItemCount());
    }

    private static void awaitItems(ReactVideoPickerView picker, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; picker.mAdapter.getItemCount() != count && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            VideoTestSupport.idle(0);
        }
        assertEquals(count, picker.mAdapter.getItemCount());
    }

    private static String video(String name, long duration, long modified, String mime, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        java.nio.file.Files.write(file.toPath(), new byte[size]);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.VideoColumns.DATA, file.getPath());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.VideoColumns.DURATION, duration);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, modified);
        values.put(MediaStore.Video.Media.MIME_TYPE, mime);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        return file.getPath();
    }
}
