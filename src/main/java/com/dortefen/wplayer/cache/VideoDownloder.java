/*
 * Caches a remote video into a local file while it plays, and resumes across sessions through
 * SharedPreferences. When the key names an mp4 file and no local file exists yet, a background
 * thread walks the top-level boxes over HTTP. If moov follows mdat, it writes a header (ftyp plus
 * moov with shifted chunk offsets) at the start of a .cache file and places the mdat bytes after
 * it, so playback can begin before the tail arrives. Box results, progress and completion travel
 * as Messages to a Handler on the constructing thread, which saves state, switches the video view
 * between the local file and the URL, and calls the DownloadCallback. A task on the thread pool
 * fetches byte ranges into the cache file, which is renamed to the final path once complete.
 * setVideoView must run before startDownload, because several of its paths reach mVideoView.
 */
package com.dortefen.wplayer.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.dortefen.wplayer.api.WBPlayerPresenter;
import com.dortefen.wplayer.widget.WPlayerVideoView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoDownloder {
    private final String TAG = "VIDEOCACHE";
    private final int VIDEO_STATE_UPDATE = 10;
    /**
     * Threshold in bytes (512000). Once the download position passes it, playback switches to the
     * local cache, and a stored resume position above it counts as already playable.
     */
    public static final int CACHE_SIZE = 1024 * 500;

    /**
     * Volatile because the parser and download threads write it while the Handler thread reads it.
     * In the moov-after case it holds the end of mdat in the source file (mdat start plus mdat
     * size), not the content length.
     */
    private volatile long videoTotalSize; // mp4文件的大小
    /**
     * Written only in Handler cases, so only the constructing thread changes it. It is the
     * progress value that cancelDownload saves as the resume position.
     */
    private long videoCacheSize; // 视频已经缓存流的大小

    private String url;

    private String localFilePath;

    private final ArrayList<VideoInfo> vilists = new ArrayList<>();
    /**
     * Runs downloadbyvideoinfo tasks. Each initVideoDownloder call submits a new one.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(5);
    public static final int MSG_DOWNLOADUPDATE = 101;
    public static final int MSG_DOWNLOADFINISH = 102;
    public static final int MSG_DOWNLOAD_SUSPEND = 103;
    public static final int MSG_DOWNLOADFINISH_FLAG = 104;
    public static final int ERR_FILE_NOT_EXIST = 10001;
    public static final int ERR_STORAGE_NOT_ENOUGH = 10002;
    public static final int ERR_CONNECT_TIMEOUT = 10003;
    public static final int ERR_TOTAL_SIZE_ZERO_ERROR = 10004;
    private static final int CACHE_VIDEO_READY = 11;
    private boolean moovProcessEnd = false;
    /**
     * Static, so every instance shares it; the constructor and onStart reset it. While it is true
     * the video view plays the URL directly, and the download loop stops at its next check.
     */
    public static boolean isChangeSource = false;
    private String finishFilePath;
    /**
     * Set from the Handler thread and read in the download loop on a pool thread, hence volatile.
     * It stays true until resumeDownload clears it.
     */
    private volatile boolean cancelDownload = false;
    private boolean needDownload = true;
    private long downLoadStart;
    /**
     * The what-codes 12 to 16 carry box-parse results from the parser thread to the Handler. Their
     * order of arrival decides the field values that the download task reads.
     */
    private final int MP4_FTYPE_AND_MOOV_SIZE = 12;
    private final int MP4_TOTLE_BYTE = 13;
    private final int MP4_MOOV_AFTER_MDAT = 14;
    private final int MP4_MOOV_BEFORE_MDAT = 15;
    private final int OTHER_TYPE = 16;

    /**
     * The bare key stores the resume position in source-file coordinates. The same key with the
     * suffixes below holds the layout and finish flags for this video.
     */
    private String sharedString; // 存储在偏好设置中的key
    private static final String MOOV_AFTER = "_moov_after";
    private static final String TOTAL_SIZE = "_total_size";
    private static final String MDAT_START = "_mdat_start";
    private static final String MOOV_SIZE = "_moov_size";
    private static final String DOWNLOAD_FINISH = "_if_finish";
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor; // sharepreference的编辑器

    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * builds this object. Every case below runs there in arrival order.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case VIDEO_STATE_UPDATE:
                    // 更新UI; after onStop there is no callback and the updates end
                    if (mCallback != null) {
                        mCallback.onDownloadStateUpdate();
                        // The loop re-posts itself every 300 ms for as long as a callback exists.
                        // onStop removes pending posts and nulls the callback, which ends the
                        // loop.
                        mHandler.sendEmptyMessageDelayed(VIDEO_STATE_UPDATE, 300); // 每隔 0.3s发送一次message
                    }
                    break;
                case MSG_DOWNLOADUPDATE:
                    /* 这里每次下载多少桢mdat, 则数据量更新一次, 变量videocachesize改变一次 */
                    if ((long) msg.obj > videoCacheSize) { // 保证缓存功则缓存进度值是递增
                        videoCacheSize = (long) msg.obj;
                    }
                    break;
                case MSG_DOWNLOADFINISH:
                    /* 下载完毕, 下载线程终止 */
                    videoDownloadFinish(msg.obj);
                    break;
                case MSG_DOWNLOAD_SUSPEND:
                    /* 点播时, 中断当前下载, 保存当前cacheSize至数据库; 以后切换回来再读取cacheSize, 继续下载 */
                    videoCacheSize = (long) msg.obj;
                    Log.d(TAG, "MSG_DOWNLOAD_SUSPEND:" + videoCacheSize);

                    // The position goes under the bare key, which is where startDownload,
                    // resumeDownload and seekVideo read it back.
                    editor.putLong(sharedString, videoCacheSize);
                    editor.commit();
                    break;
                case CACHE_VIDEO_READY:
                    videoCacheReady();
                    break;
                // For a moov-after-mdat file the parser sends MP4_MOOV_AFTER_MDAT first, then
                // MP4_FTYPE_AND_MOOV_SIZE, then MP4_TOTLE_BYTE. FIFO handling means startMdat and
                // downLoadStart are set before getHeaderSize starts the download.
                case MP4_FTYPE_AND_MOOV_SIZE:
                    getHeaderSize(msg.arg1);
                    break;
                case MP4_TOTLE_BYTE:
                    getTotalSize(msg.obj);
                    break;
                case MP4_MOOV_AFTER_MDAT:
                    getMdatStartSize(msg.arg1,msg.arg2);
                    break;
                case MP4_MOOV_BEFORE_MDAT:
                    mdatBeforeMoov(msg.arg1);
                    break;
                case OTHER_TYPE:
                    otherType();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    private long startTime;
    private File cacheFile;
    private File finishFile;

    /**
     * @param url
     * @param localFilePath
     * @param sharePreName  需要存储在SharePreference中的key
     */
    public VideoDownloder(Context context, WBPlayerPresenter.DownloadCallback callback, String url, String localFilePath, String sharePreName) {

        isChangeSource = false;
        this.url = url;
        // Example: a localFilePath of /x/v.mp4 gives a working file /x/v.mp4.cache, which
        // videoDownloadFinish later renames to /x/v.mp4.
        this.localFilePath = localFilePath + ".cache";
        this.finishFilePath = localFilePath;
        cacheFile = new File(this.localFilePath);
        finishFile = new File(this.finishFilePath);
        this.mCallback = callback;
        isMp4InfoGet = false;
        initSharePrefer(context, sharePreName);
    }

    /**
     * 初始化偏好设置
     *
     * @param sharedPreferenceName 若为空，则去url的文件名作为偏好设置存储的key
     */
    private void initSharePrefer(Context context, String sharedPreferenceName) {
        // Example: a url ending /a/clip.mp4?t=1 gives the key clip.mp4. The text after the key's
        // last dot also decides whether getMp4Info parses MP4 boxes at all.
        if (TextUtils.isEmpty(sharedPreferenceName)) { // 取url中的文件名作为key
            int paramsIndex = url.indexOf("?");
            String tempUrl = url;
            if (paramsIndex != -1 && paramsIndex < url.length()) {
                tempUrl = url.substring(0, paramsIndex);
            }
            sharedPreferenceName = tempUrl.substring(tempUrl.lastIndexOf("/") + 1);
        }
        this.sharedString = sharedPreferenceName;
        LogUtils.d(TAG, "sharedString:" + this.sharedString);

        // All instances share one preferences file, so the per-video key is what keeps their
        // entries apart.
        sharedPreferences = context.getSharedPreferences("WBPlayerVideoCache", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    /**
     * 重置URL地址
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 设置是否需要下载
     */
    public void setNeedDownload(boolean needDownload) {
        this.needDownload = needDownload;
    }

    public void setVideoView(WPlayerVideoView vv) {
        this.mVideoView = vv;
    }

    private WBPlayerPresenter.DownloadCallback mCallback;
    private WPlayerVideoView mVideoView;
    private int totalSize = 0;
    private int freeLength = 0;
    private boolean isMp4InfoGet = false;

    /**
     * 头部显示快进
     */
    public void seekVideo(int progress) {

        // Requires a non-null callback and video view; after onStop has run, mCallback is null
        // here.
        mCallback.onSeekBefore();
        // Checks whether the cache covers the target plus 5 seconds, measured as a fraction of
        // duration against a fraction of bytes.
        boolean isCached = checkCacheEnough(progress, mVideoView.getDuration(), true);
        LogUtils.d(TAG, "seekVideo isCached:" + isCached);

        if (needDownload) { // 需要缓存功能
            if (isCached) { // 缓存够了
                // The download loop stopped when isChangeSource became true, so returning to the
                // local file also restarts the download from the saved position.
                if (isChangeSource) { // 如果目前正在直接播网络视频，直接播本地缓存视频

                    mVideoView.setIsUseBuffing(false, -1); // 改回本地加载方式
                    mVideoView.setVideoPath(localFilePath); // 直接播本地缓存视频

                    isChangeSource = false;
                    downLoadStart = sharedPreferences.getLong(sharedString, 0);
                    // 重新开启下载
                    initVideoDownloder(downLoadStart, videoTotalSize);
                } else { // 目前是本地缓存播放
                    mVideoView.seekTo(progress);
                    if (!mVideoView.isPlaying()) {
                        mVideoView.start();
                    }
                    mCallback.onSeekAfter();
                }
            } else { // 缓存不够
                if (isChangeSource) { // 如果目前正在直接播网络视频，直接播seek到此进度
                    mVideoView.seekTo(progress);
                    if (!mVideoView.isPlaying()) {
                        mVideoView.start();
                    }
                    mCallback.onSeekAfter();
                } else { // 目前是本地缓存播放
                    // The target lies beyond the cached bytes, so playback moves to the URL.
                    // isChangeSource becoming true makes the running download task exit and save
                    // its position.
                    mVideoView.setIsUseBuffing(true, -1); // 改为网络加载方式
                    isChangeSource = true;
                    mVideoView.setVideoPath(url); // 直接播网上的文件

                }
            }
        } else { // 不需要缓存，直接seek
            mVideoView.seekTo(progress);
            if (!mVideoView.isPlaying()) {
                mVideoView.start();
            }
            mCallback.onSeekAfter();
        }
    }

    /**
     * 只是调用下载接口，不调用播放
     */
    public void startDownload() {
        if (needDownload) { // 需要缓存功能
            long cacheStart = sharedPreferences.getLong(sharedString, 0);
            LogUtils.d(TAG, "shareprefrence start:" + cacheStart);
            // A stored position below 100 KB (102400 bytes) is treated as too little to keep, so
            // the partial file is deleted and parsing starts again from scratch.
            if (cacheStart < 1024 * 100 && cacheFile.exists()) {
                LogUtils.d(TAG, "file exsit，head is not enough");
                FileUtils.deleteFile(cacheFile.getAbsolutePath());
            }

            // downloadThread is a single Thread object and can be started only once, so this
            // branch can run at most once per instance.
            if (!cacheFile.exists() && !finishFile.exists()) {// 如果缓存文件不存在，则重新读文件头
                LogUtils.d(TAG, "file not exist, download direct");
                downloadThread.start();
            } else {
                // A local file already exists, so the box walk is skipped and the layout is
                // restored from the stored keys. The header counts as processed for the ready
                // check in the download loop.
                moovProcessEnd = true;
                boolean is_moov_after = sharedPreferences.getBoolean(sharedString + MOOV_AFTER, false);
                if (is_moov_after) { // MOOV盒子在MDAT后面
                    this.is_moov_after = is_moov_after;
                    // 中断时候的文件大小
                    videoTotalSize = sharedPreferences.getLong(sharedString + TOTAL_SIZE, 0);
                    // These restore the values the download loop needs to map a source offset to a
                    // cache-file offset, as it would after a fresh parse.
                    startMdat = sharedPreferences.getInt(sharedString + MDAT_START, 0);
                    moovsize = sharedPreferences.getLong(sharedString + MOOV_SIZE, 0);
                    // 上次下载的位置
                    downLoadStart = sharedPreferences.getLong(sharedString, 0);

                    // isCached stops the download loop from posting CACHE_VIDEO_READY a second
                    // time.
                    if (downLoadStart > CACHE_SIZE) { // 如果已经缓存大于CACHE_SIZE，更改缓存状态
                        mHandler.sendEmptyMessage(CACHE_VIDEO_READY);
                        isCached = true;
                        LogUtils.d(TAG, "file exist, CACHE_VIDEO_READY");
                    }

                    LogUtils.d(TAG, "file exist, MOOV_AFTER continue download");
                    // 重新开启下载
                    initVideoDownloder(downLoadStart, videoTotalSize);
                } else { // MOOV盒子在MDAT前面
                    this.is_moov_after = is_moov_after;

                    // 中断时候的文件大小
                    videoTotalSize = sharedPreferences.getLong(sharedString + TOTAL_SIZE, 0);
                    // 上次下载的位置
                    downLoadStart = sharedPreferences.getLong(sharedString, 0);

                    if (downLoadStart > CACHE_SIZE) { // 如果已经缓存大于CACHE_SIZE，更改缓存状态
                        mHandler.sendEmptyMessage(CACHE_VIDEO_READY);
                        isCached = true;
                        LogUtils.d(TAG, "file exist, CACHE_VIDEO_READY");
                    }

                    LogUtils.d(TAG, "file exist, MOOV_BEFORE continue download");
                    // 重新开启下载
                    initVideoDownloder(downLoadStart, videoTotalSize);
                }
            }
        } else {
            // Without caching, the view simply streams the URL, and nothing is downloaded or
            // stored.
            mVideoView.setIsUseBuffing(true, -1);
            mVideoView.setVideoPath(url);
        }
    }

    // 判断SD卡上的空余空间
    private long readSDCard() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long blockCount = sf.getBlockCount();
            long availCount = sf.getAvailableBlocks();
            // Free bytes are the available blocks times the block size. An unmounted card gives 0,
            // which getMp4Info reports as too little storage whenever the content length is
            // positive.
            return availCount * blockSize;
        }
        LogUtils.d(TAG, "SD card not enough");
        return 0;
    }

    private long mdat_end_size;

    private byte[] ftyp; // 存储ftyp
    private long moovsize;
    private int startMdat;

    private void getHeaderSize(int size) {
        currentTime = System.currentTimeMillis();
        LogUtils.d(TAG, "download start size:" + size);
        // arg1 is the ftyp size plus the moov size, not moov alone. This is the cache-file offset
        // where mdat data begins.
        moovsize = size;
        LogUtils.d(TAG, "total size = " + size
                + ",time = " + (currentTime - startTime));
        is_moov_after = true;

        // The download starts while the parser thread is still reading moov. moovProcessEnd holds
        // back CACHE_VIDEO_READY until the header is complete.
        initVideoDownloder(moovsize, videoTotalSize);

        editor.putBoolean(sharedString + MOOV_AFTER, true);
        editor.putLong(sharedString + MOOV_SIZE, moovsize);
        editor.commit();
    }

    private long currentTime;

    private void getTotalSize(Object obj) {
        byte[] atom = (byte[]) obj;
        currentTime = System.currentTimeMillis();
        LogUtils.d(TAG, "time = " + (currentTime - startTime));

        // 该MP4文件中moov在mdat后面，
        // 则将moov数据先读到存储空间上
        try {
            videoCacheSize = 0;

            File cahceFile = mkCacheFile();

            // Mode rws writes content and metadata synchronously. The header overwrites the space
            // before offset moovsize, which the download task leaves free for it.
            RandomAccessFile localFile = new RandomAccessFile(
                    cahceFile, "rws"); // 本地RandomAccessFile
            localFile.seek(0);
            try {
                localFile.write(atom, 0, atom.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtils.d(TAG, "videoCacheSize:" + videoCacheSize
                    + ",atom.length:" + atom.length);

            localFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void getMdatStartSize(int mdat_start, int mdat_size) {
        // The download task reads the fields set here: downLoadStart becomes the mdat offset in
        // the source file, so the ranged request starts at the mdat box header.
        mdat_end_size = mdat_size;

        currentTime = System.currentTimeMillis();

        // If the cache file is missing, mkCacheFile first clears the stored keys, so the
        // cacheStart read below is then 0.
        mkCacheFile();

        long cacheStart = sharedPreferences.getLong(sharedString, 0);
        LogUtils.d(TAG, "moov last cacheStart:" + cacheStart);

        startMdat = mdat_start;
        downLoadStart = startMdat;

        LogUtils.d(TAG, "mdat_start = " + mdat_start
                + ",mdat_end_size=" + mdat_end_size
                + ",time = " + (currentTime - startTime));

        // Example: with mdat at offset 40 and size 5,000,000, the total is 5,000,040. The ranged
        // download stops at the end of mdat, because moov was fetched separately.
        videoTotalSize = mdat_start + mdat_end_size;

        editor.putLong(sharedString + TOTAL_SIZE, videoTotalSize);
        editor.putInt(sharedString + MDAT_START, mdat_start);
        editor.commit();
    }


    private void mdatBeforeMoov(int moovBoxSize) {
        videoCacheSize = 0;

        is_moov_after = false;
        editor.putBoolean(sharedString + MOOV_AFTER, false);
        editor.commit();

        moovsize = moovBoxSize;
        // Here moov comes first, and the file is downloaded byte for byte at its own offsets with
        // nothing rewritten. videoTotalSize still holds the HTTP content length.
        mdat_end_size = videoTotalSize - moovsize;

        mkCacheFile();
        long cacheStart = sharedPreferences.getLong(sharedString, 0);
        LogUtils.d(TAG, "moov_before_cacheStart:" + cacheStart);

        // A stored position counts only if it lies past moov and is not below the current
        // cache-file length. Otherwise the download starts over from offset 0.
        if (cacheStart > moovsize) {
            try {
                if (cacheStart >= new RandomAccessFile(cacheFile, "rws").length()) { // 如果该文件被完
                    downLoadStart = cacheStart;
                }
            } catch (FileNotFoundException e) {
                downLoadStart = 0;
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            downLoadStart = 0;
        }
        // The arguments are not read: the task started here uses the downLoadStart field chosen
        // above.
        initVideoDownloder(0, videoTotalSize);
        editor.putLong(sharedString + TOTAL_SIZE, videoTotalSize);
        editor.commit();
    }

    private void otherType() {
        LogUtils.d(TAG, "=====otherType======");
        videoCacheSize = 0;

        is_moov_after = false;

        mkCacheFile();

        // For files other than mp4 the download resumes at the stored position in a one-to-one
        // byte copy. videoTotalSize is the content length from getMp4Info.
        downLoadStart = sharedPreferences.getLong(sharedString, 0);
        initVideoDownloder(0, videoTotalSize);

        editor.putLong(sharedString + TOTAL_SIZE, videoTotalSize);
        editor.commit();
    }

    private void videoCacheReady() {
        try {
            // Neither file exists, so every stored key for this video is cleared. This way the
            // next startDownload begins with a fresh parse rather than stale offsets.
            if (!cacheFile.exists() && !finishFile.exists()) {
                // do some clear
                editor.remove(sharedString);

                editor.remove(sharedString + MOOV_SIZE);
                editor.remove(sharedString + MDAT_START);
                editor.remove(sharedString + MOOV_AFTER);
                editor.remove(sharedString + DOWNLOAD_FINISH);
                editor.remove(sharedString + TOTAL_SIZE);
                editor.commit();
                LogUtils.d(TAG, "=====CACHE_VIDEO_READY ERROR======");
                mCallback.onError(ERR_FILE_NOT_EXIST, "file not exist");
            } else {
                // The .cache file is preferred, since it exists until the rename in
                // videoDownloadFinish.
                mVideoView.setIsUseBuffing(false, -1);
                if (cacheFile.exists()) {
                    mVideoView.setVideoPath(localFilePath);
                } else if (finishFile.exists()) {
                    mVideoView.setVideoPath(finishFilePath);
                }
                LogUtils.d(TAG, "=====CACHE_VIDEO_READY======");
                mCallback.onCacheReady();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void videoDownloadFinish(Object obj) {
        // Setting progress to the total first makes cancelDownload save the full size as the
        // resume position, so a later startDownload goes straight to the finished branch.
        videoCacheSize = videoTotalSize;

        cancelDownload();

        // Only the already-complete case carries the flag. Playback is then switched to the local
        // file here, because the download loop never posted CACHE_VIDEO_READY.
        if ((obj != null) && (int) obj == MSG_DOWNLOADFINISH_FLAG) {
            mHandler.sendEmptyMessage(CACHE_VIDEO_READY);
            mHandler.sendEmptyMessage(VIDEO_STATE_UPDATE); // 通知更新UI
        }

        // 当下载完毕时候，将文件.cache扩展名改回来
        cacheFile.renameTo(finishFile);
        // isFinish reads this flag, so it stays true even if the rename failed.
        editor.putBoolean(sharedString + DOWNLOAD_FINISH, true);
        editor.commit();
        LogUtils.d(TAG, "download finish, load finish callback");
        if (mCallback != null) { // null once onStop has run
            mCallback.onDownloadFinish(videoTotalSize, finishFilePath);
        }
    }

    private void getMp4Info() {
        try {
            URL videoUrl = new URL(this.url);
            HttpURLConnection conn = (HttpURLConnection) videoUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Any status other than 200 (a 206 response included) is reported as a timeout without
            // reading the body.
            int code = conn.getResponseCode();
            if (code == 200) {
                InputStream in = conn.getInputStream();
                int lens = conn.getContentLength();
                // getContentLength returns -1 when the length is unknown. With storage at 0 the
                // check below passes (0 < -1 is false), and then the size check throws, which is
                // reported as ERR_TOTAL_SIZE_ZERO_ERROR.
                videoTotalSize = lens;

                long avalABLE_SIZE = readSDCard();
                if (avalABLE_SIZE < lens) {
                    mCallback.onError(ERR_STORAGE_NOT_ENOUGH, "存储空间不够");
                } else {
                    // 遍历整个文件流，获取此文件的所有盒子
                    if (lens <= 0) {
                        throw new RuntimeException("can not know the file's size");
                    }
                    if (in == null) {
                        throw new RuntimeException("stream is null");
                    }

                    // The type comes from the preferences key, not from the response, so a custom
                    // key without an mp4 extension sends even an MP4 down the OTHER_TYPE path.
                    String fileType = (String) sharedString.subSequence(
                            sharedString.lastIndexOf(".") + 1,
                            sharedString.length());
                    if (fileType.equals("mp4")) {
                        // fileOffset sums the ftyp and free boxes seen before mdat, so when mdat
                        // appears it equals mdat's start offset. mdatowner marks that the stream
                        // now continues after mdat.
                        int fileOffset = 0;
                        boolean mdatowner = false;
                        while (true) {
                            byte[] size = new byte[8];
                            int result = in.read(size);
                            if (result == -1) {
                                break;
                            }
                            // a read may return part of the header; read the rest of it
                            for (int more; result < 8 && (more = in.read(size, result, 8 - result)) != -1; ) {
                                result += more;
                            }
                            /**************************************************************
                             * @param header header[0-3]储存盒子大小 header[4-7]储存盒子类型
                             *                 
                             **************************************************************/
                            byte[] type = new byte[4];
                            byte[] header = new byte[4];
                            for (int i = 0; i < 4; i++) { // 0,1,2,3
                                header[i] = size[i];
                            }
                            for (int i = 4; i < 8; i++) { // 4,5,6,7
                                type[i - 4] = size[i];
                            }

                            /**********************************************************
                             * @param typeString 盒子类型
                             * @param BoxSize    盒子大小
                             **********************************************************/
                            String typeString = convertHexToString(byteArr2HexStr(
                                    type, 0));
                            // The box size is big-endian. A value of 2^31 or more does not fit in
                            // an int, so parseInt throws, and the outer catch reports it.
                            int boxSize = Integer.parseInt(byteArr2HexStr(
                                    header, 0), 16);

                            LogUtils.i(TAG, "size = " + boxSize + ",type = "
                                    + typeString);

                            if (typeString.equals("mdat")) {
                                // Only the first mdat is handled. A header read after that is
                                // skipped without consuming its payload.
                                if (mdatowner) {
                                    continue;
                                }
                                if (boxSize == 1) { // 64-bit size next; a file below 2 GB has it in the low 4 bytes
                                    byte[] extsize = new byte[8];
                                    new DataInputStream(in).readFully(extsize);
                                    boxSize = Integer.parseInt(byteArr2HexStr(
                                            extsize, 4), 16);
                                }

                                // arg1 is the mdat start and arg2 its size. Both are ints, so
                                // offsets must stay below 2^31.
                                Message msg = new Message();
                                msg.what = MP4_MOOV_AFTER_MDAT;
                                msg.arg1 = fileOffset;
                                msg.arg2 = boxSize;
                                mHandler.sendMessage(msg);

                                HttpURLConnection conn2 = (HttpURLConnection) videoUrl
                                        .openConnection();
                                // This jumps past the mdat payload so the next header read meets
                                // the box that follows mdat. Example: mdat at 40 with size
                                // 5,000,000 gives the range 5000040 to lens-1.
                                conn2.setRequestProperty("Range", "bytes="
                                        + (fileOffset + boxSize) + "-" + (lens - 1));
                                in = conn2.getInputStream();
                                mdatowner = true;
                            } else if (typeString.equals("moov")) {
                                // Meeting moov before any mdat means moov comes first. No
                                // rewriting is needed, so parsing stops here.
                                if (!mdatowner) {
                                    Message msg = new Message();
                                    msg.what = MP4_MOOV_BEFORE_MDAT;
                                    msg.arg1 = boxSize;
                                    mHandler.sendMessage(msg);
                                    break;
                                }
                                // The bound keeps the byte array allocation below from being
                                // negative or larger than the file.
                                if (boxSize < 8 || boxSize > lens) {
                                    LogUtils.e(TAG, "bad moov box size");
                                    break;
                                }
                                // totalSize now equals the ftyp size plus the moov size, which is
                                // the length of the rebuilt header.
                                totalSize += boxSize;

                                Message msg = new Message();
                                msg.what = MP4_FTYPE_AND_MOOV_SIZE;
                                msg.arg1 = totalSize;
                                mHandler.sendMessage(msg);

                                /**********************************************************
                                 * @param moovbox : 存储着和moov盒子
                                 * @param partBoxTemp1 为ftyp和moov盒子数据之和 ftyp total mdat moov
                                 **********************************************************/
                                byte[] partBoxTemp1 = new byte[totalSize];

                                // ftyp盒子实际数据
                                int ptr = 0;
                                // The header is laid out as ftyp, then the 8-byte moov header
                                // already read into size, then the moov payload. Free boxes are
                                // left out.
                                for (int i = 0; i < ftyp.length; i++) {
                                    partBoxTemp1[ptr++] = ftyp[i];
                                }

                                // moov盒子实际大小和名字
                                for (int i = 0, offset = 0; i < 8; i++, offset++) {
                                    partBoxTemp1[ptr++] = size[offset];
                                }

                                // moov盒子实际数据
                                byte[] moovbox = new byte[boxSize - 8];

                                int moovlens = boxSize - 8;
                                // read may return fewer bytes than asked for, so the loop copies
                                // each part and continues until the moov payload is complete or
                                // the stream ends.
                                while (moovlens > 0 && (result = in.read(moovbox, 0, moovlens)) != -1) {
                                    for (int i = 0; i < result; i++) {
                                        partBoxTemp1[ptr++] = moovbox[i];
                                    }

                                    moovlens = moovlens - result;
                                }

                                // The scan starts at the ftyp length plus 11, which lies inside
                                // the moov copy, past its 8-byte header.
                                processMoovBox(partBoxTemp1, totalSize - boxSize + 12 - 1);

                                // The buffer is patched before it is sent, so getTotalSize writes
                                // the shifted offsets at cache offset 0.
                                Message message = new Message();
                                message.what = MP4_TOTLE_BYTE;
                                message.obj = partBoxTemp1;
                                mHandler.sendMessage(message);
                                // Once this is set, the download loop may post CACHE_VIDEO_READY
                                // in the moov-after case.
                                moovProcessEnd = true;
                                break;
                            } else if (typeString.equals("ftyp")) {
                                if (boxSize < 8 || boxSize > lens) {
                                    LogUtils.e(TAG, "bad ftyp box size");
                                    break;
                                }
                                totalSize += boxSize;
                                // fileOffset advances only for boxes before mdat, so it ends at
                                // mdat's start offset.
                                fileOffset += boxSize;

                                ftyp = new byte[boxSize];
                                int ptr = 0;
                                // result is 8 after the header loop, so the header bytes fill the
                                // start of ftyp.
                                for (int i = 0; i < result; i++) {
                                    ftyp[ptr++] = size[i];
                                }

                                // read the remain part of ftyp header, which may take several reads
                                while (ptr < boxSize) {
                                    // Reads continue until boxSize bytes are in place, or the
                                    // stream ends early.
                                    byte[] remainPart = new byte[boxSize - ptr];
                                    result = in.read(remainPart);
                                    if (result == -1) {
                                        break;
                                    }
                                    for (int i = 0; i < result; i++) {
                                        ftyp[ptr++] = remainPart[i];
                                    }
                                }

                            } else if (typeString.equals("free")) {
                                if (boxSize > lens) {
                                    LogUtils.e(TAG, "bad free box size");
                                    break;
                                }
                                // Only free boxes before mdat shift the mdat position, so only
                                // those count toward freeLength, which processMoovBox subtracts.
                                if (!mdatowner) {
                                    freeLength += boxSize;
                                    fileOffset += boxSize;
                                }
                                // The payload of a free box is read and discarded so the next
                                // header read is in step with the box structure.
                                for (int remain = boxSize - 8; remain > 0; remain -= result) {
                                    result = in.read(new byte[remain]);
                                    if (result == -1) {
                                        break;
                                    }
                                }
                            }
                        }
                        in.close();
                        LogUtils.i(TAG, "getMp4Info end");
                        isMp4InfoGet = true;
                    } else {
                        // Files other than mp4 skip box parsing: OTHER_TYPE downloads the whole
                        // file in its own byte order.
                        mHandler.sendEmptyMessage(OTHER_TYPE);
                    }
                }
            } else {
                mCallback.onError(ERR_CONNECT_TIMEOUT, "connect time out");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mCallback != null) { // null once onStop has run
                // An IOException is reported as a connection timeout. Any other failure, such as
                // the size check above or a parse error, is reported as ERR_TOTAL_SIZE_ZERO_ERROR.
                mCallback.onError(e instanceof IOException ? ERR_CONNECT_TIMEOUT : ERR_TOTAL_SIZE_ZERO_ERROR, String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * 如果对应的.cache文件不存在，则删除share中相关的缓存
     */
    private File mkCacheFile() {
        try {
            // A missing cache file makes the stored positions and layout meaningless, so they are
            // cleared before an empty file is created. MOOV_SIZE is the one suffix key not removed
            // here.
            if (!cacheFile.exists()) {
                // do some clear
                editor.remove(sharedString);

                editor.remove(sharedString + MDAT_START);
                editor.remove(sharedString + MOOV_AFTER);
                editor.remove(sharedString + TOTAL_SIZE);
                editor.remove(sharedString + DOWNLOAD_FINISH);
                editor.commit();

                File parent = cacheFile.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                cacheFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cacheFile;
    }

    /**
     * 处理Moov盒子，修改里面STCO/CO64数据
     *
     * @param buffer
     * @param moovStartPoint
     */
    private void processMoovBox(byte[] buffer, int moovStartPoint) {
        int streamByte = 0;
        int len = buffer.length;
        int ftyplen = ftyp.length;
        // Despite its name this is the buffer length minus ftyp, which is the moov box size. Each
        // chunk offset therefore moves by the moov size minus the free bytes dropped before mdat.
        int mdatLength = len - ftyplen;
        try {
            int s = 0;
            // i points at a candidate 4-byte type tag. The size of that box sits in the 4 bytes
            // before it.
            for (int i = moovStartPoint; i < len - 4; i++) {
                int temp = i;
                byte[] atombyte;
                s = 0;
                atombyte = new byte[4];
                for (int j = i; j < i + 4; j++) {// mdat the fourth byte
                    atombyte[s] = buffer[j];
                    s++;
                }

                String atom = convertHexToString(byteArr2HexStr(atombyte, 0));

                // In stco, the 8 bytes after the tag are skipped (the tag and the version/flags),
                // then comes a 4-byte entry count, then one 4-byte offset per entry.
                if (atom.equals("stco")) {
                    s = 0;

                    byte[] atomsize = new byte[4];
                    for (int j = i - 4; j < i - 4 + 4; j++) {// the fourth byte
                        atomsize[s] = buffer[j];
                        s++;
                    }

                    streamByte += 8;
                    int atom_sizecountsize = Integer.parseInt(byteArr2HexStr(
                            atomsize, 0), 16);

                    temp += (atom_sizecountsize - 4);
                    // A box whose stated size runs past the buffer ends the scan. Offsets patched
                    // up to then stay as they are.
                    if ((temp) > len) {
                        LogUtils.e(TAG, "bad atom size");
                        break;
                    }

                    // 访问位移0-3为flag，这里略过
                    s = 0;
                    byte[] chunkbyte = new byte[4]; // 4-8是entry count
                    for (int j = i + streamByte; j < i + streamByte + 4; j++) {
                        chunkbyte[s] = buffer[j];
                        s++;
                    }
                    streamByte += 4;

                    int chunk = Integer.parseInt(byteArr2HexStr(chunkbyte, 0), 16);

                    for (int n = 0; n < chunk; n++) {

                        byte[] b = new byte[4];
                        for (int j = i + streamByte + n * 4; j < i + streamByte + n * 4 + 4; j++) {
                            b[j - (i + streamByte + n * 4)] = buffer[j];
                        }

                        int getChunk = Integer.parseInt(byteArr2HexStr(b, 0), 16);

                        // Example: ftyp 32, free 8, mdat at 40, moov 1000. A source offset of 48
                        // becomes 48 + 1000 - 8 = 1040, which is 1032 (the header length) plus 8
                        // into mdat, matching the download task's seek formula.
                        getChunk += (mdatLength - freeLength);

                        b[0] = (byte) (getChunk >> 24 & 0xFF);
                        b[1] = (byte) (getChunk >> 16 & 0xFF);
                        b[2] = (byte) (getChunk >> 8 & 0xFF);
                        b[3] = (byte) (getChunk >> 0 & 0xFF);

                        buffer[i + streamByte + n * 4 + 0] = b[0];
                        buffer[i + streamByte + n * 4 + 1] = b[1];
                        buffer[i + streamByte + n * 4 + 2] = b[2];
                        buffer[i + streamByte + n * 4 + 3] = b[3];

                    }

                    // Jumps to the end of this box so its entries are not read as tags. The for
                    // loop's i++ then continues the scan.
                    i = i + atom_sizecountsize - 4;
                    streamByte = 0;
                    continue;
                } else if (atom.equals("co64")) {
                    s = 0;

                    byte[] atomsize = new byte[4];
                    for (int j = i - 4; j < i - 4 + 4; j++) {// the fourth byte
                        atomsize[s] = buffer[j];
                        s++;
                    }

                    streamByte += 8;
                    int atom_sizecountsize = Integer.parseInt(byteArr2HexStr(
                            atomsize, 0), 16);

                    temp += (atom_sizecountsize - 4);
                    if ((temp) > len) {
                        LogUtils.e(TAG, "bad atom size");
                        break;
                    }

                    // 访问位移0-3为flag，这里略过
                    s = 0;
                    byte[] chunkbyte = new byte[4]; // 4-8是entry count
                    for (int j = i + streamByte; j < i + streamByte + 4; j++) {
                        chunkbyte[s] = buffer[j];
                        s++;
                    }
                    streamByte += 4;

                    int chunk = Integer.parseInt(byteArr2HexStr(chunkbyte, 0), 16);

                    for (int n = 0; n < chunk; n++) {

                        byte[] b = new byte[8];
                        for (int j = i + streamByte + n * 8; j < i + streamByte + n * 8 + 8; j++) {
                            b[j - (i + streamByte + n * 8)] = buffer[j];
                        }

                        // The 8-byte entry is read as two 4-byte hex strings joined into 16
                        // digits. A value with the top bit set overflows parseLong, and the catch
                        // below then ends the scan.
                        long getChunk = Long.parseLong(byteArr2HexStr(b, 0) + byteArr2HexStr(b, 4), 16);

                        // The same shift as for stco, applied to 64-bit offsets and written back
                        // big-endian below.
                        getChunk += (mdatLength - freeLength);

                        b[0] = (byte) (getChunk >> 56 & 0xFF);
                        b[1] = (byte) (getChunk >> 48 & 0xFF);
                        b[2] = (byte) (getChunk >> 40 & 0xFF);
                        b[3] = (byte) (getChunk >> 32 & 0xFF);
                        b[4] = (byte) (getChunk >> 24 & 0xFF);
                        b[5] = (byte) (getChunk >> 16 & 0xFF);
                        b[6] = (byte) (getChunk >> 8 & 0xFF);
                        b[7] = (byte) (getChunk >> 0 & 0xFF);

                        buffer[i + streamByte + n * 8 + 0] = b[0];
                        buffer[i + streamByte + n * 8 + 1] = b[1];
                        buffer[i + streamByte + n * 8 + 2] = b[2];
                        buffer[i + streamByte + n * 8 + 3] = b[3];
                        buffer[i + streamByte + n * 8 + 4] = b[4];
                        buffer[i + streamByte + n * 8 + 5] = b[5];
                        buffer[i + streamByte + n * 8 + 6] = b[6];
                        buffer[i + streamByte + n * 8 + 7] = b[7];

                    }
                    i = i + atom_sizecountsize - 4;
                    streamByte = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String byteArr2HexStr(byte[] arrB, int offset)
            throws Exception {
        int iLen = 4;
        // Always reads exactly 4 bytes from offset, so the array must hold offset+4 bytes.
        // Example: bytes 0, 0, 1, 44 give "0000012c", which is 300.
        StringBuffer sb = new StringBuffer(iLen * 2);
        for (int i = offset; i < offset + iLen; i++) {
            // A signed byte such as -1 is lifted to 255 so it prints as "ff" rather than with a
            // minus sign.
            int intTmp = arrB[i];
            while (intTmp < 0) {
                intTmp = intTmp + 256;
            }
            if (intTmp < 16) {
                sb.append("0");
            }
            sb.append(Integer.toString(intTmp, 16));
        }
        return sb.toString();
    }

    private String convertHexToString(String hex) { // 16进制转为ASCII码的方法
        StringBuilder sb = new StringBuilder();
        // Each pair of hex digits becomes one char, so 8 digits give the 4-character box type
        // compared against the names above. An odd trailing digit is dropped.
        for (int i = 0; i < hex.length() - 1; i += 2) {
            String output = hex.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            sb.append((char) decimal);
        }
        return sb.toString();
    }

    /**
     * Runs the box walk once. startDownload starts it only when neither the cache file nor the
     * finished file exists.
     */
    private Thread downloadThread = new Thread(new Runnable() {

        @Override
        public void run() {
            getMp4Info();
        }
    });

    private boolean isCached = false;

    public void onStart() {
        if (needDownload) {
            isChangeSource = false;
            // isready is set only in onPrepared, and only for layouts where moov does not follow
            // mdat. Other layouts restart UI updates only through onPrepared.
            if (isready) {
                mHandler.removeMessages(VIDEO_STATE_UPDATE);
                mHandler.sendEmptyMessageDelayed(VIDEO_STATE_UPDATE, 300);
            }
        }
    }

    /**
     * Stops the UI loop and pending ready messages and nulls the callback. A download task already
     * on the pool keeps running until cancelDownload, isChangeSource or the end of the stream
     * stops it.
     */
    public void onStop() {

        if (needDownload) {
            mHandler.removeMessages(VIDEO_STATE_UPDATE);
        }

        if (mHandler != null) {
            mHandler.removeMessages(CACHE_VIDEO_READY);
        }

        // interrupt only sets the thread's flag; the parser's stream reads do not check it.
        if (downloadThread != null && !downloadThread.isInterrupted()) {
            downloadThread.interrupt();
        }
        if (mCallback != null) {
            mCallback = null;
        }
    }

    /**
     * prepare
     */
    public void onPrepared() {
        if (needDownload) {
            // The check lets the ready flag be set at most once. Each call still posts a new
            // VIDEO_STATE_UPDATE.
            if (!is_moov_after && !isready) {
                isready = true;
                LogUtils.d(TAG, "videoTotalSize:" + videoTotalSize);
            }
            // This starts the 300 ms UI loop in handleMessage.
            mHandler.sendEmptyMessage(VIDEO_STATE_UPDATE);
        }

    }

    /**
     * 检查视频此时点是否缓存足够
     *
     * @param startTime  毫秒
     * @param allTime    毫秒
     * @param needUpdate true: 检查缓存是否足够  false: 检查缓存是否不够
     * @return needUpdate为true时, true: 缓存够  false: 缓存不够; needUpdate为false时结果相反
     */
    public boolean checkCacheEnough(int startTime, int allTime,
                                    boolean needUpdate) {
        if (!needUpdate) {
            // Looks 5 seconds ahead, capped at the duration. Example: start 10000, all 60000 gives
            // 0.25; with 3 of 10 MB cached (0.3) the needUpdate result is true.
            int time = startTime + 5000;
            time = time > allTime ? allTime : time;
            float value = ((float) time) / ((float) allTime);
            // Float division does not throw: a total size of 0 gives Infinity or NaN. With NaN
            // both comparisons are false, so either mode returns false.
            float valueb = ((float) videoCacheSize) / ((float) videoTotalSize);
            if (value > valueb) {
                return true;
            }
        } else {
            int time = startTime + 5000;
            time = time > allTime ? allTime : time;
            float value = ((float) time) / ((float) allTime);
            float valueb = ((float) videoCacheSize) / ((float) videoTotalSize);
            if (value <= valueb) {
                return true;
            }
        }
        return false;
    }

    private boolean isinitok = false;
    private boolean is_moov_after = false;
    private boolean isready = false;

    /**
     * 初始化下载器
     */
    public void initVideoDownloder(long startpoint, long endpoint) {
        // Nothing shown sets isinitok, so each call submits a new download task.
        if (isinitok) {
            return;
        }
        LogUtils.d(TAG, "======initVideoDownloder======downLoadStart:" + downLoadStart);
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The task reads the downLoadStart field when it runs, not the startpoint
                    // argument. Callers must therefore set downLoadStart first.
                    downloadbyvideoinfo(downLoadStart);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 取消下载
     */
    public void cancelDownload() {
        if (needDownload) {
            // The running loop checks this flag after each read and exits, and the data from that
            // read is not written.
            cancelDownload = true;

            LogUtils.d(TAG, "mp4 info get, store videoCacheSize");
            // Saves the Handler-side progress as the resume position; resumeDownload reads it back
            // from the same key.
            editor.putLong(sharedString, videoCacheSize);
            editor.commit();
        }
    }

    /**
     * 恢复下载
     */
    public void resumeDownload() {
        if (needDownload) {
            cancelDownload = false;
            // Clearing the flag before submitting keeps the new task's loop from stopping at once.
            downLoadStart = sharedPreferences.getLong(sharedString, 0);
            initVideoDownloder(downLoadStart, videoTotalSize);
        }
    }

    private void downloadbyvideoinfo(long currloadsize) throws IOException {
        LogUtils.d(TAG, "download -> " + currloadsize);
        LogUtils.d(TAG, "videoTotalSize -> " + videoTotalSize);
        // A size of 0 or less is reported and nothing is fetched. Parsing or stored state must set
        // videoTotalSize before a task runs.
        if (videoTotalSize <= 0) {
            mCallback.onError(ERR_TOTAL_SIZE_ZERO_ERROR, "total size is error");
        } else if (currloadsize < videoTotalSize) {
            long threshold = CACHE_SIZE; // 缓存超过CACHE_SIZE后开始播放，否则先缓存该段视频再播
            URL u = new URL(url);
            RandomAccessFile raf = new RandomAccessFile(cacheFile, "rws");
            HttpURLConnection conn;
            // startIndex is in source-file coordinates. It is what gets reported and saved, while
            // the file position may differ.
            long startIndex = currloadsize;
            long endIndex = videoTotalSize - 1;

            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(3000);

            // Without a rewritten header the file offset equals the source offset. In the
            // moov-after case the cache offset is moovsize + startIndex - startMdat: with moovsize
            // 1032 and startMdat 40, source 40 maps to 1032 and 5040 to 6032.
            if (!is_moov_after) {
                endIndex = videoTotalSize - 1;
                raf.seek(startIndex);
            } else {
                endIndex = videoTotalSize - 1;
                raf.seek(moovsize + startIndex - startMdat);
            }

            LogUtils.d(TAG, "Range, bytes=" + startIndex + "-" + endIndex);
            // The range end is inclusive, so videoTotalSize - 1 is the last byte.
            conn.setRequestProperty("Range", "bytes=" + startIndex + "-" + endIndex);

            InputStream is = null;
            byte[] buffer = new byte[15 * 1024];

            int index;
            try {
                is = conn.getInputStream();
                // The loop stops on a switch to network playback, at end of stream, or on cancel.
                // isChangeSource and the read are checked before cancelDownload, so the chunk read
                // just before a cancel is dropped.
                while (!isChangeSource && (index = is.read(buffer)) != -1 && !cancelDownload) {
                    raf.write(buffer, 0, index);
                    startIndex += index;

                    /* 发送下载进度update消息, 主线程显示 */
                    Message msg = mHandler.obtainMessage();
                    // startIndex counts from the source offset, so in the moov-after case the
                    // bytes before mdat count toward the threshold. isCached limits the ready
                    // message to one across restarts.
                    if (startIndex > threshold && !isCached) {
                        if (is_moov_after) {
                            if (moovProcessEnd) { //MOOV后置,且moov已处理完毕
                                isCached = true;
                                msg.what = CACHE_VIDEO_READY;
                            } else {
                                msg.what = MSG_DOWNLOADUPDATE;
                                msg.obj = startIndex;
                                LogUtils.d(TAG, "is_moov_after downloadsize" + startIndex);
                            }
                        } else {
                            isCached = true;
                            msg.what = CACHE_VIDEO_READY;
                        }
                    } else {
                        msg.what = MSG_DOWNLOADUPDATE;
                        msg.obj = startIndex;
                        LogUtils.d(TAG, "downloadsize" + startIndex);
                    }
                    // A fresh Message goes out for every buffer written, and the Handler keeps
                    // only increasing positions.
                    mHandler.sendMessage(msg);
                }
            } catch (IOException e) { // the connection dropped or timed out: the position is saved below as on a suspend
                e.printStackTrace();
                if (mCallback != null) { // null once onStop has run
                    mCallback.onError(ERR_CONNECT_TIMEOUT, "connect time out");
                }
            }

            Message msg = mHandler.obtainMessage();
            // Reaching the total means the range was fully received. Any earlier exit (switch,
            // cancel or error) is saved as a suspend so the next start resumes from startIndex.
            if (startIndex >= videoTotalSize) { // 下载完毕
                msg.what = MSG_DOWNLOADFINISH;
                mHandler.sendMessage(msg);
                LogUtils.d(TAG, "download -> end");
            } else { // 文件没下完，但被中断了
                msg.what = MSG_DOWNLOAD_SUSPEND;
                msg.obj = startIndex;
                mHandler.sendMessage(msg);
                LogUtils.d(TAG, "download -> suspend");
            }
            if (is != null) {
                is.close();
            }
            raf.close();
        } else {
            // The start position already reaches the total: the flag tells videoDownloadFinish to
            // switch playback to the local file and refresh the UI.
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_DOWNLOADFINISH;
            msg.obj = MSG_DOWNLOADFINISH_FLAG;
            mHandler.sendMessage(msg);
            LogUtils.d(TAG, "has been downloaded");
        }
    }

    /**
     * 得到当前已经缓存的文件大小
     */
    public long getVideoCacheSize() {
        return videoCacheSize;
    }

    /**
     * 得到视频总大小
     */
    public long getVideoTotalSize() {
        return videoTotalSize;
    }

    class VideoInfo {
        double timestart;
        long offsetstart;
        long offsetend;
        long startMdat;
        long downloadsize;
        DownloadStatus status;

        public VideoInfo() {
            status = DownloadStatus.NOTSTART;
        }

        @Override
        public String toString() {
            return "beginTime: <" + timestart + ">," + " fileoffset(" + offsetstart + " -> " + offsetend + "), "
                    + "isfinish: " + status;
        }
    }

    /**
     * 返回MOOV是否在后
     */
    public boolean isMoovAfter() {
        return is_moov_after;
    }

    /**
     * 视频是否已经缓存完毕
     */
    public boolean isFinish() {
        // Reads the flag that videoDownloadFinish stores, so the answer survives across instances
        // and restarts.
        return sharedPreferences.getBoolean(sharedString + DOWNLOAD_FINISH, false);
    }

    /**
     * 返回当前的播放地址
     *
     * @return
     */
    public boolean ifChangeSource() {
        return isChangeSource;
    }

    /**
     * 改变播放地址
     */
    public void setChangeSource(boolean isChange) {
        // Sets the shared static flag. Choosing the URL also makes any running download task stop
        // at its next loop check.
        isChangeSource = isChange;
        if (!isChangeSource) {
            mVideoView.setVideoPath(localFilePath);
        } else {
            mVideoView.setVideoPath(url);
        }
    }

    enum DownloadStatus {NOTSTART, DOWNLOADING, FINISH}

}
