/*
 * A React Native view that shows media files in a four-column grid and reports the tapped file's
 * path to JavaScript as an onVideoPicker event. The constructor inflates the layout and wires the
 * adapter first, then creates the presenter, attaches itself as the presenter's view and builds
 * default parameters. No list is loaded until setDuration passes the limits to the presenter,
 * which calls onLoadedFileList to fill the adapter.
 */
package com.rentafen.video.view;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.rentafen.video.FileInfo;
import com.rentafen.video.IMediaSelectorView;
import com.rentafen.video.MediaSelectorPresenter;
import com.rentafen.video.adapter.MediaPickerListAdapter;
import com.rentafen.weiliaoke.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.ArrayList;

public class ReactVideoPickerView extends FrameLayout implements IMediaSelectorView {
    @Override
    public void onError(int errorCode, String errorMessage) {
        // Only logs; the code and message are dropped, so a failed load sends nothing to
        // JavaScript.
        Log.d("ReactVideoPickerView", "onError: ");
    }

    @Override
    public Activity getActivity() {
        return currentActivity;
    }
    private final RCTEventEmitter rctEventEmitter;
    private final Activity currentActivity;
    /**
     * 最小时长限制
     */
    private int mMinDuration = 0;
    /**
     * 最大时长限制
     */
    private int mMaxDuration = 0;
    /**
     * 需要的媒体文件数量
     */
    private int needMediaNumber;
    private ThemedReactContext context;
    /**
     * Built once in initView through getAdapter, which reads the context field.
     */
    public MediaPickerListAdapter mAdapter;
    /**
     * 展示媒体文件列表
     */
    RecyclerView mRecyclerView;
    private final MediaSelectorPresenter mMediaSelectorPresenter;
    public MediaSelectorPresenter.MediaSelectorParameter mMediaSelectorParameter;

    public enum Events {
        /**
         * The string is the event name handed to receiveEvent and must match the name registered
         * on the JavaScript side.
         */
        ON_VIDEO_PICKER("onVideoPicker");

        private final String mName;

        Events(final String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    public ReactVideoPickerView(ThemedReactContext context) {
        super(context);
        // Must be assigned before initView, because getAdapter builds the adapter from this field.
        this.context = context;
        rctEventEmitter = context.getJSModule(RCTEventEmitter.class);
        currentActivity = context.getCurrentActivity();
        initView(context);

        // Created after initView, so initView and the listener it installs must not touch the
        // presenter.
        mMediaSelectorPresenter = new MediaSelectorPresenter();
        mMediaSelectorPresenter.attachView(this);
        mMediaSelectorPresenter.onCreate(null);
        if (mMediaSelectorParameter == null) {
            mMediaSelectorParameter = new MediaSelectorPresenter.MediaSelectorParameter(MediaSelectorPresenter.MEDIA_SELECTOR_TYPE_VIDEO, 100, 0, 0);
        }
    }

    public void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.video_picker_view, this, true);
        mRecyclerView = findViewById(R.id.video_picker_recycler_view);
        mRecyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        if (mAdapter == null) {
            mAdapter = getAdapter();
        }
        // needMediaNumber is still 0 here; initSelectorConfig raises it to 1 later.
        mAdapter.setNeedMediaNumber(needMediaNumber);
        mRecyclerView.setAdapter(mAdapter);
        requestLayout();
        mAdapter.setOnSelectListener(new MediaPickerListAdapter.OnSelectListener() {
            @Override
            public void onSelectChange(String filePath) {
                WritableMap writableMap = Arguments.createMap();
                writableMap.putString("url", filePath);
                // getId() is the React tag of this view, so JavaScript routes the event to this
                // picker instance.
                rctEventEmitter.receiveEvent(
                        getId(),
                        Events.ON_VIDEO_PICKER.toString(),
                        writableMap);
            }
        });
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // A plain requestLayout may not re-measure children under React Native, so the posted
        // runnable forces a measure and layout pass at the current size.
        post(measureAndLayout);
    }

    private final Runnable measureAndLayout = new Runnable() {
        @Override
        public void run() {
            // EXACTLY with the current width and height keeps the frame's own size and only
            // re-lays out its children.
            measure(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    };

    @Override
    public void onLoadedFileList(ArrayList<? extends FileInfo> fileList) {
        mAdapter.setData(fileList);
    }

    /**
     * Limits selection to one file and pushes that limit into the adapter.
     */
    public void initSelectorConfig() {
        needMediaNumber = 1;
        mAdapter.setNeedMediaNumber(needMediaNumber);
    }

    public MediaPickerListAdapter getAdapter() {
        return new MediaPickerListAdapter(context);
    }

    /**
     * Each call reloads the list. For example, setDuration(3, 15) stores 3 and 15, copies them
     * into the shared parameter object and asks the presenter to load again.
     */
    public void setDuration(int minDuration, int maxDuration) {
        mMinDuration = minDuration;
        mMaxDuration = maxDuration;
        mMediaSelectorParameter.setDuration(mMinDuration, mMaxDuration);
        mMediaSelectorPresenter.loadFileList(mMediaSelectorParameter);
    }
}
