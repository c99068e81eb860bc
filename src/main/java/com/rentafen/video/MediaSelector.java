/*
 * Reads video, image or audio entries from the Android MediaStore and turns each usable row into a
 * FileInfo for MediaSelectorPresenter. A single shared instance must get init() before
 * getFileInfoList(), which picks one private query method per load type. Each query method sorts
 * rows newest first by date_modified and can page them with LIMIT and OFFSET inside the sort
 * string. It then drops rows whose file is unreadable, empty or has the wrong extension. An
 * exception ends the scan early and returns what was collected so far, and the cursor is closed on
 * every path.
 */
package com.rentafen.video;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 *
 * 媒体信息获取工具类，具体使用见 {@link MediaSelectorPresenter}
 */
public class MediaSelector {
    /**
     * Set by init(); both this and the resolver below stay null until init() runs.
     */
    private Context mContext;
    private ContentResolver mContentResolver;

    private static final String TAG = "Selector";

    /**
     * Binds a mime type and a minimum duration; MediaStore durations are in milliseconds.
     */
    private static final String SELECTION_VIDEO_SIZE = "mime_type=? and duration>=?";
    private static final String SELECTION_AUDIO_SIZE = "mime_type=? and duration>=?";
    private static final String SELECTION_IMAGE_TYPE = "mime_type=? or mime_type=?";
    /**
     * Rows whose size is unknown still pass, so only a known size can exclude an image.
     */
    private static final String SELECTION_IMAGE_SIZE = "_size > ? or _size is null";

    /**
     * Projection used by both the video and the audio query; every column the row loops read must
     * be listed, since getColumnIndexOrThrow throws otherwise and ends the scan.
     */
    private String[] mediaVideoColumns = new String[]{
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.VideoColumns.DURATION,
            MediaStore.Video.Media.DATE_MODIFIED
    };

    private String[] mediaImagesColumns = new String[]{
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_MODIFIED
    };

    private String[] mediaAudioColumns = new String[]{
            MediaStore.Audio.AudioColumns._ID,
            MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.AudioColumns.DURATION,
            MediaStore.Audio.Media.DATE_MODIFIED
    };

    /**
     * Holds the lazily created instance returned by getInstance().
     */
    public static MediaSelector mSelector;

    private MediaSelector(){}

    /**
     * Double-checked creation: the outer test skips locking once the instance exists, and the
     * inner test stops two threads that both saw null from creating two instances.
     */
    public static MediaSelector getInstance(){
        if (mSelector == null) {
            synchronized (MediaSelector.class){
                if (mSelector == null) {
                    mSelector = new MediaSelector();
                }
            }
        }
        return mSelector;
    }

    /**
     *
     * 初始化媒体选择器
     * @param context - 上下文
     */
    public void init(Context context){
        // The resolver comes from the application context, so it is the same whatever kind of
        // context was passed in.
        this.mContext = context;
        mContentResolver = mContext.getApplicationContext().getContentResolver();
    }

    /**
     *
     * 获取媒体文件列表
     * @param mediaSelectorParameter - 加载媒体文件所需要的参数
     * @return 媒体文件列表
     */
    public ArrayList<FileInfo> getFileInfoList(MediaSelectorPresenter.MediaSelectorParameter mediaSelectorParameter){
        // Callers get a non-null list on every path; a null parameter or a missing init() yields
        // an empty one.
        ArrayList<FileInfo> files = new ArrayList<>();
        if (mediaSelectorParameter == null) {
            Log.e(TAG, "传递参数为null");
            return files;
        }

        if (mContentResolver == null) {
            Log.e(TAG, "读取本地文件失败，ContentResolver为null");
            return files;
        }

        // A type outside these three cases, such as the combined type 3, matches nothing and
        // returns the empty list; the presenter splits that type into separate image and video
        // calls.
        switch (mediaSelectorParameter.loadType){
            case MediaSelectorPresenter.MEDIA_SELECTOR_TYPE_VIDEO:
                // External and internal video are queried separately and concatenated, so paging
                // applies to each query on its own: with loadNumber 20 the result can hold up to
                // 40 entries, external ones first.
                files = getVideoFileInfoList(mediaSelectorParameter,MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                files.addAll(getVideoFileInfoList(mediaSelectorParameter,MediaStore.Video.Media.INTERNAL_CONTENT_URI));
                break;
            case MediaSelectorPresenter.MEDIA_SELECTOR_TYPE_IMAGE:
                files = getImageFileInfoList(mediaSelectorParameter);
                break;
            case MediaSelectorPresenter.MEDIA_SELECTOR_TYPE_AUDIO:
                files = getAudioFileInfoList(mediaSelectorParameter);
                break;
        }
        return files;
    }

    private ArrayList<FileInfo> getAudioFileInfoList(MediaSelectorPresenter.MediaSelectorParameter mediaSelectorParameter) {
        ArrayList<FileInfo> fileInfoList = new ArrayList<>();
        Cursor audioCursor = null;
        try {
            // The sort string goes after ORDER BY, so paging can be appended to it. Example:
            // loadNumber 20 and loadOffset 40 give "date_modified  desc LIMIT  20 OFFSET 40"; a
            // loadNumber of 0 or less loads every row.
            String orderBy = "date_modified  desc";
            int loadNumber = mediaSelectorParameter.loadNumber;
            int loadOffset = mediaSelectorParameter.loadOffset;
            if (loadNumber > 0) {
                orderBy = orderBy + " LIMIT  " + loadNumber + " OFFSET " + loadOffset;
            }
            // No selection is passed, so every audio row is read and filtering happens only in the
            // loop.
            audioCursor = mContentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    mediaVideoColumns,
                    null,
                    null,
                    orderBy);
            if (audioCursor == null) {
                return fileInfoList;
            }

            // moveToFirst() is false for an empty result, which skips the loop; continue inside
            // the do-while still reaches moveToNext(), so a skipped row does not stop the scan.
            if (audioCursor.moveToFirst()) {
                do {
                    FileInfo audioFileInfo = new FileInfo();
                    audioFileInfo.setFilePath(audioCursor.getString(
                            audioCursor.getColumnIndexOrThrow(
                                    MediaStore.Audio.AudioColumns.DATA)));
                    // A MediaStore row can name a path that is gone or unreadable; a missing file
                    // has canRead() false and length 0, so the row is skipped.
                    File file = new File(audioFileInfo.getFilePath());
                    boolean canRead = file.canRead();
                    //跳过不可读或大小为0的文件
                    long fileSize = file.length();
                    if (!canRead || fileSize == 0) {
                        continue;
                    }
                    audioFileInfo.setFileName(audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)));
                    long duration = audioCursor.getLong(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION));
                    // Negative durations are stored as 0, so FileInfo never carries a negative
                    // length.
                    if (duration < 0) {
                        duration = 0;
                    }
                    audioFileInfo.setDuration(duration);
                    audioFileInfo.setType(mediaSelectorParameter.loadType);

                    long date_modified = audioCursor.getLong(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED));
                    audioFileInfo.setModifyDate(date_modified);
                    // Only display names ending in lowercase ".mp3" are kept, so "SONG.MP3" is
                    // dropped; entries dropped here are still logged below.
                    if (audioFileInfo.getFileName() != null && (audioFileInfo.getFileName().endsWith(".mp3"))) {
                        fileInfoList.add(audioFileInfo);
                    }
                    Log.d(TAG, "audioFileInfo = " + audioFileInfo.toString());
                } while (audioCursor.moveToNext());
            }
        } catch (Exception e) {
            // The list returned after this holds the rows accepted before the failure.
            Log.e(TAG, "读取音频文件失败：" + e.toString());
        } finally {
            // Runs after the early null return and after exceptions too, so the cursor is released
            // on every path.
            if (audioCursor != null) {
                audioCursor.close();
            }
        }
        return fileInfoList;
    }

    /**
     * externalContentUri receives either the external or the internal video URI from
     * getFileInfoList().
     */
    private ArrayList<FileInfo> getVideoFileInfoList(MediaSelectorPresenter.MediaSelectorParameter mediaSelectorParameter, Uri externalContentUri) {
        ArrayList<FileInfo> fileInfoList = new ArrayList<>();
        Cursor videoCursor = null;
        try {
            String orderBy = "date_modified  desc";
            int loadNumber = mediaSelectorParameter.loadNumber;
            int loadOffset = mediaSelectorParameter.loadOffset;
            if (loadNumber > 0) {
                orderBy = orderBy + " LIMIT  " + loadNumber + " OFFSET " + loadOffset;
            }
            videoCursor = mContentResolver.query(
                    externalContentUri,
                    mediaVideoColumns,
                    SELECTION_VIDEO_SIZE,
                    new String[]{"video/mp4","1000"},
                    orderBy);
            if (videoCursor == null) {
                return fileInfoList;
            }

            if (videoCursor.moveToFirst()) {
                do {
                    FileInfo videoFileInfo = new FileInfo();
                    videoFileInfo.setFilePath(videoCursor.getString(
                            videoCursor.getColumnIndexOrThrow(
                                    MediaStore.Video.VideoColumns.DATA)));
                    File file = new File(videoFileInfo.getFilePath());
                    boolean canRead = file.canRead();
                    //跳过不可读或大小为0的文件
                    long fileSize = file.length();
                    if (!canRead || fileSize == 0) {
                        continue;
                    }
                    videoFileInfo.setFileName(videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)));
                    long duration = videoCursor.getLong(videoCursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION));
                    if (duration < 0) {
                        duration = 0;
                    }
                    // Limits come from MediaSelectorParameter.setDuration() in milliseconds; the
                    // upper one gets 1000 ms of slack and 0 turns it off. Example: setDuration(5,
                    // 60) gives 5000 and 60000, so a 60800 ms clip is kept while 61500 ms and 4900
                    // ms clips are dropped.
                    if (duration < mediaSelectorParameter.mMinDuration
                            || (duration > mediaSelectorParameter.mMaxDuration + 1000 && mediaSelectorParameter.mMaxDuration != 0)) {
                        continue;
                    }
                    videoFileInfo.setDuration(duration);
                    videoFileInfo.setType(mediaSelectorParameter.loadType);

                    long date_modified = videoCursor.getLong(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED));
                    videoFileInfo.setModifyDate(date_modified);
                    // As with audio, the ".mp4" test is case-sensitive and checks the display
                    // name, not the path.
                    if (videoFileInfo.getFileName() != null && videoFileInfo.getFileName().endsWith(".mp4")) {
                        fileInfoList.add(videoFileInfo);
                    }
                    Log.d(TAG, "videoFileInfo = " + videoFileInfo.toString());
                } while (videoCursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "读取视频文件失败：" + e.toString());
        } finally {
            if (videoCursor != null) {
                videoCursor.close();
            }
        }
        return fileInfoList;
    }

    private ArrayList<FileInfo> getImageFileInfoList(MediaSelectorPresenter.MediaSelectorParameter mediaSelectorParameter) {
        ArrayList<FileInfo> fileInfoList = new ArrayList<>();
        Cursor imageCursor = null;
        try {
            int loadNumber = mediaSelectorParameter.loadNumber;
            int loadOffset = mediaSelectorParameter.loadOffset;
            // minSize is compared with the _size column, which MediaStore stores in bytes.
            int minImageSize = mediaSelectorParameter.minSize;

            String orderBy = "date_modified  desc";
            if (loadNumber > 0) {
                orderBy = orderBy + " LIMIT  " + loadNumber + " OFFSET " + loadOffset;
            }
            String selection = null;
            String[] selectionArgs = null;
            // The type clause is wrapped in parentheses because SQL binds "and" tighter than "or";
            // without them the size test would apply only to the png alternative. The arguments
            // follow placeholder order: jpeg, png, then the size.
            if (minImageSize > 0) {
                selection = "(" + SELECTION_IMAGE_TYPE + ") and (" + SELECTION_IMAGE_SIZE + ")";
                selectionArgs = new String[]{"image/jpeg", "image/png",String.valueOf(minImageSize)};
            } else {
                selection = SELECTION_IMAGE_TYPE;
                selectionArgs = new String[]{"image/jpeg", "image/png"};
            }
            imageCursor = mContentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    mediaImagesColumns,
                    selection,
                    selectionArgs,
                    orderBy);

            if (imageCursor == null) {
                return fileInfoList;
            }
            if (imageCursor.moveToFirst()) {
                do {
                    FileInfo imageFileInfo = new FileInfo();
                    imageFileInfo.setFilePath(imageCursor.getString(
                            imageCursor.getColumnIndexOrThrow(
                                    MediaStore.Images.ImageColumns.DATA)));
                    File file = new File(imageFileInfo.getFilePath());
                    boolean canRead = file.canRead();
                    //跳过不可读或大小为0的文件
                    long fileSize = file.length();
                    if (!canRead || fileSize == 0) {
                        continue;
                    }
                    long date_modified = imageCursor.getLong(imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED));
                    imageFileInfo.setModifyDate(date_modified);
                    imageFileInfo.setType(mediaSelectorParameter.loadType);
                    imageFileInfo.setFileName(imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)));

                    // Accepts ".jpg", ".jpeg" and ".png" names case-sensitively; the query has
                    // already limited mime types to jpeg and png.
                    if (imageFileInfo.getFileName() != null
                            && (imageFileInfo.getFileName().endsWith(".jpg")
                            || imageFileInfo.getFileName().endsWith(".jpeg")
                            || imageFileInfo.getFileName().endsWith(".png"))) {
                        fileInfoList.add(imageFileInfo);
                    }

                    Log.d(TAG, "imageFileInfo = " + imageFileInfo.toString());
                } while (imageCursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "读取图片文件失败：" + e.toString());
        } finally {
            if (imageCursor != null) {
                imageCursor.close();
            }
        }
        return fileInfoList;
    }
}
