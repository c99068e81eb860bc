/*
 * Loads media lists for an IMediaSelectorView off the main thread and hands the results back on
 * the main thread. The constructor starts a background HandlerThread. attachView() and then
 * onCreate() must run before loadFileList(), since onCreate() initialises the shared
 * MediaSelector. Each load is posted as a message, queried by FileSelectorHandler through
 * MediaSelector, and delivered to the view through a main-thread Handler; release() quits the
 * background thread.
 */
package com.rentafen.video;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.ArrayList;

/**
 *
 * 媒体选择器，可以分别设置读取音视频和图片，所有媒体文件读取完的回调都会放在主线程中
 */
public class MediaSelectorPresenter {
    /**
     *
     * 媒体选择器选择参数错误
     */
    public static final int MEDIA_SELECTOR_ERROR_CODE_PARAM_ERROR = 1001;

    /**
     *
     * 媒体选择器文件类型：视频
     */
    public static final int MEDIA_SELECTOR_TYPE_VIDEO = 0;
    /**
     *
     * 媒体选择器文件类型：图片
     */
    public static final int MEDIA_SELECTOR_TYPE_IMAGE = 1;

    /**
     *
     * 媒体选择器文件类型：音频
     */
    public static final int MEDIA_SELECTOR_TYPE_AUDIO = 2;

    /**
     * Combined type, handled here as one image load and one video load merged by date rather than
     * by MediaSelector.
     */
    public static final int MEDIA_SELECTOR_TYPE_MEDIA = 3;

    private static final String TAG = "SelectorPresenter";

    private IMediaSelectorView mMediaSelectorView;

    /**
     * One background thread serves every load, so requests run one at a time in submission order.
     */
    private HandlerThread mHandlerThread = new HandlerThread("FileSelector", Process.THREAD_PRIORITY_BACKGROUND);

    private Handler mFileSelectorHandler;

    private Handler mMainHandler;

    public MediaSelectorPresenter(){
        // The thread must be running first, because getLooper() returns null for a thread that has
        // not started.
        mHandlerThread.start();
        mFileSelectorHandler = new FileSelectorHandler(mHandlerThread.getLooper());
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    public void attachView(IMediaSelectorView view){
        mMediaSelectorView = view;
    }

    /**
     * The permission request is not awaited: MediaSelector is initialised whatever the user
     * answers.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (mMediaSelectorView == null) {
            throw new RuntimeException("SelectorPresenter请先调用attachView()方法！");
        }

        if (mMediaSelectorView.getActivity() == null) {
            throw new RuntimeException("SelectorPresenter当前Activity为null,无法选择文件");
        }

        initPermission();
        MediaSelector.getInstance().init(mMediaSelectorView.getActivity().getApplicationContext());
    }

    /**
     *
     * 加载设备上的文件，可以在加载前设置分页等参数
     * @param mediaSelectorParameter - 参数，设置加载图片、音频、视频
     */
    public void loadFileList(MediaSelectorParameter mediaSelectorParameter) {
        if (mFileSelectorHandler == null) {
            Log.e(TAG, "获取文件失败");
        }
        if (mMediaSelectorView == null) {
            Log.e(TAG, "请先初始化MediaSelector");
            return;
        }

        if (mediaSelectorParameter == null) {
            mMediaSelectorView.onError(MEDIA_SELECTOR_ERROR_CODE_PARAM_ERROR,"参数不能为null");
            return;
        }
        // A positive count is required here, even though MediaSelector would treat 0 as no limit;
        // errors reach the view synchronously on the caller's thread, unlike results.
        if (mediaSelectorParameter.loadNumber <= 0) {
            mMediaSelectorView.onError(MEDIA_SELECTOR_ERROR_CODE_PARAM_ERROR,"获取文件数量必须大于0");
            return;
        }

        if (mediaSelectorParameter.loadOffset < 0) {
            mMediaSelectorView.onError(MEDIA_SELECTOR_ERROR_CODE_PARAM_ERROR,"获取文件偏移量不能为负数");
            return;
        }

        Message msg = Message.obtain();
        // The handler reads only obj; what carries the type but is never consulted.
        msg.what = mediaSelectorParameter.loadType;
        msg.obj = mediaSelectorParameter;
        mFileSelectorHandler.sendMessage(msg);
    }

    /**
     * quit() drops queued messages, so loads still pending never reach the view, and the thread is
     * not restarted afterwards.
     */
    public void release(){
        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }
    }

    private void initPermission() {
        if (mMediaSelectorView == null) {
            return;
        }
        ArrayList<String> permissions = new ArrayList<>();
        if (mMediaSelectorView.getActivity().checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (mMediaSelectorView.getActivity().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions(mMediaSelectorView.getActivity(), permissions.toArray(new String[permissions.size()]), 1);
        }
    }

    private class FileSelectorHandler extends Handler {
        public FileSelectorHandler(Looper looper){
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            MediaSelectorParameter mediaSelectorParameter = (MediaSelectorParameter)(msg.obj);
            loadFileInfoList(mediaSelectorParameter);
        }

        private void loadFileInfoList(final MediaSelectorParameter mediaSelectorParameter) {
            final ArrayList<FileInfo> fileInfoList = new ArrayList<>();
            // The combined type ignores the caller's count, offset, size and duration: it takes
            // the newest 100 images plus 100 videos per video URI, up to 300 entries, then sorts
            // them together.
            if (mediaSelectorParameter.loadType == MEDIA_SELECTOR_TYPE_MEDIA) {
                ArrayList<FileInfo> imageFileInfoList = MediaSelector.getInstance().getFileInfoList(new MediaSelectorParameter(MEDIA_SELECTOR_TYPE_IMAGE,100,0,0));
                ArrayList<FileInfo> videoFileInfoList = MediaSelector.getInstance().getFileInfoList(new MediaSelectorParameter(MEDIA_SELECTOR_TYPE_VIDEO,100,0,0));
                fileInfoList.addAll(imageFileInfoList);
                fileInfoList.addAll(videoFileInfoList);

                sortMeidaList(fileInfoList);
            } else {
                fileInfoList.addAll(MediaSelector.getInstance().getFileInfoList(mediaSelectorParameter));
            }

            // The view is read on the main thread at delivery time, so attachView(null) before
            // then means nothing is delivered.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mMediaSelectorView != null) {
                        mMediaSelectorView.onLoadedFileList(fileInfoList);
                    }
                }
            });
        }

        private void sortMeidaList(ArrayList<FileInfo> fileInfops) {
            if (fileInfops == null) {
                return;
            }
            int fileLength = fileInfops.size();
            if (fileLength <= 1) {
                return;
            }

            // Bubble sort, newest modifyDate first, swapping only on strict less-than so equal
            // dates keep their order. Example: [3, 9, 5] becomes [9, 3, 5], then [9, 5, 3] within
            // the first pass.
            for (int i = 0; i < fileLength; i ++) {
                for (int j = 0; j < (fileLength - i - 1); j++) {
                    if (fileInfops.get(j).getModifyDate() < fileInfops.get(j+1).getModifyDate()) {
                        FileInfo fileInfo4Swap = fileInfops.get(j);
                        fileInfops.set(j,fileInfops.get(j+1));
                        fileInfops.set(j+1,fileInfo4Swap);
                    }
                }
            }
        }
    }

    public static class MediaSelectorParameter {
        protected int loadType;
        protected int loadNumber;
        protected int loadOffset = 0;
        protected int minSize = 0;
        protected int mMinDuration = 0;
        protected int mMaxDuration = 0;

        public MediaSelectorParameter(int loadType, int loadNumber, int loadOffset, int minSize) {
            this.loadType = loadType;
            this.loadNumber = loadNumber;
            this.loadOffset = loadOffset;
            this.minSize = minSize;
        }

        public void setDuration(int minDuration, int maxDuration) {
            // Takes seconds and stores milliseconds; above 2147483 seconds the int overflows.
            this.mMinDuration = minDuration * 1000;
            this.mMaxDuration = maxDuration * 1000;
        }
    }
}
