/*
 * Shows a video preview with a filmstrip slider, and saves the frame the user picks as a cover
 * image that is reported back to React Native. setInitPath drives setup in order: initCoverView
 * starts playback through a caching proxy and reads the duration from the local file, then
 * getVideoImages extracts 8 thumbnails on a worker thread and hands them to the main thread to
 * build the range slider once. Moving the slider seeks the player, and every completed seek pauses
 * it, so the view always rests on a still frame. getCoverImage(true) grabs the frame at the
 * current position, writes it as a PNG and emits onSelectComplete with the file path.
 */
package com.rentafen.video.view;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rentafen.video.view.rangeSlider.RangeSliderConfig;
import com.rentafen.video.view.rangeSlider.RangeSliderHelp;
import com.rentafen.video.view.rangeSlider.RangeSliderManager;
import com.rentafen.video.view.rangeSlider.VideoProgressView;
import com.rentafen.weiliaoke.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.zenvelor.core.other.ThreadPoolHelper;
import com.zenvelor.playerwrapper.App;
import com.zenvelor.tools.ZenveLorUtils;
import com.zenvelor.videocache.CacheListener;
import com.zenvelor.videocache.HttpProxyCacheServer;
import com.dortefen.wplayer.api.WBPlayerPresenter;
import com.dortefen.wplayer.player.IMediaPlayer;
import com.dortefen.wplayer.widget.WPlayerVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

public class CoverView extends FrameLayout implements CacheListener {
  private long mVideoDuration;
  private String mVideoPath;

  protected Activity currentActivity;
  protected int mWidth,mHeight;
  private WBPlayerPresenter mWBPlayerPresenter;
  private WPlayerVideoView mVideoView;

  private VideoProgressView mVideoProgressView;
  /**
   * Bound to the main looper so that slider creation after the background frame extraction runs on
   * the UI thread.
   */
  private Handler mHandler = new Handler(Looper.getMainLooper());
  private RangeSliderManager mRangeSliderManager;
  private TextView tips;
  private RCTEventEmitter rctEventEmitter;

  /**
   * Only the slider's start time is used: it becomes the seek position for the preview, and
   * endTime is ignored.
   */
  private RangeSliderManager.OnDurationChangeListener mOnDurationChangeListener = new RangeSliderManager.OnDurationChangeListener() {
    @Override
    public void onDurationChange(long startTime, long endTime) {
      Log.v("rnPreview", "onDurationChange" + Long.toString(startTime));

       selectCover(startTime);
    }

    @Override
    public void onSliderError(String message) {
    }
  };


  /**
   * The string held by each constant is the event name passed to receiveEvent in saveImage.
   */
  public enum Events {

    EVENTS_SELECT_COMPLETE("onSelectComplete");

    private final String mName;

    Events(final String name) {
      mName = name;
    }

    @Override
    public String toString() {
      return mName;
    }
  }


  public CoverView(ThemedReactContext context) {
    super(context);
    currentActivity = context.getCurrentActivity();
    // The emitter is kept so saveImage can send events addressed to this view's id.
    rctEventEmitter = context.getJSModule(RCTEventEmitter.class);
    initView(context);

  }

  public void initView(ReactContext context) {
    LayoutInflater.from(context).inflate(R.layout.video_cover_view, this, true);
    mVideoView = (WPlayerVideoView) this.findViewById(R.id.edit_play_preview);

    Resources res = this.getResources();
    DisplayMetrics dm = res.getDisplayMetrics();
    mWidth = dm.widthPixels;
    mHeight = dm.heightPixels;

    mVideoProgressView = (VideoProgressView) findViewById(R.id.video_progress_view);
    tips = (TextView)findViewById(R.id.tips);
  }

  /**
   * Playback follows window focus, so the preview pauses while another window has focus and
   * resumes when focus returns.
   */
  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    if (hasWindowFocus) {
      if (mVideoView != null) {
        mVideoView.start();
      }
    } else {
      if (mVideoView != null) {
        mVideoView.pause();
      }
    }
  }
  public void setInitPath(String path){
    Log.v("rnPreview cover", String.valueOf(path));
    if(path != null){
      mVideoPath = path;
      initCoverView();
      // This must run after initCoverView, because mVideoDuration is only set there and the frame
      // sampling uses it.
      getVideoImages(mVideoPath, 8, mVideoDuration);

    }
  }
  public void initCoverView() {

    mWBPlayerPresenter = new WBPlayerPresenter(currentActivity);
    String versionInfo;
    versionInfo = "VERSION:" + mWBPlayerPresenter.getAppVersionName(currentActivity);
    Log.v("rnPreview", versionInfo);
    mWBPlayerPresenter.initPlayer();
    //此处设置buffsize单位为byte，可根据实际需要调整
    mVideoView.setIsUseBuffing(true, 15 * 1024 * 1024);
    //是否启用mediacodec解码
    mVideoView.setUserMeidacodec(true);
    //设置播放器
    mVideoView.setPlayer(2);
    HttpProxyCacheServer proxy = App.getProxy(getContext());
    // Playback uses the proxy URL so the stream goes through the local cache, while the duration
    // below is read from the raw path.
    proxy.registerCacheListener(this, mVideoPath);
     proxyUrl = proxy.getProxyUrl(mVideoPath);
    Log.v("rnPreview","Use proxy url " + proxyUrl + " instead of original url " + mVideoPath);
    //设置播放url
    mVideoView.setVideoPath(proxyUrl);
    //开始播放
    mVideoView.start();
    //播放完成监听
    mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(IMediaPlayer iMediaPlayer) {

      }
    });
    //播放状态监听：开始播放后短暂停留，再暂停并回到开头
    mVideoView.setOnPlayerStatusListener(new IMediaPlayer.OnPlayerStatusListener() {
      @Override
      public void onMediaPlayerIdle() {

      }

      @Override
      public void onMediaPlayerPreparing(IMediaPlayer iMediaPlayer) {

      }

      @Override
      public void onMediaPlayerPaused(IMediaPlayer iMediaPlayer) {

      }

      @Override
      public void onMediaPlayerPlaying(IMediaPlayer iMediaPlayer) {
        Log.v("onMediaPlayerPlaying", Boolean.toString(mVideoView.isPlaying()));
        // About 400 ms after playback starts, the player is paused and rewound to 0, so the
        // preview shows the opening frame instead of playing on.
        mVideoView.postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                   if (mVideoView.isPlaying() && mVideoView != null) {
                                     mVideoView.pause();
                                     mVideoView.seekTo(0);
                                   }
                                 }
                               }
          , 400);
      }

      @Override
      public void onMediaPlayerRelease() {

      }
    });
    // Every completed seek pauses playback, so a seek from selectCover lands on a still frame and
    // does not keep playing.
    mVideoView.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
      @Override
      public void onSeekComplete(IMediaPlayer iMediaPlayer) {
        if (mVideoView != null) {
          mVideoView.pause();
        }

      }
    });
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    retriever.setDataSource(mVideoPath);//在获取前，设置文件路径（应该只能是本地路径）
   // extractMetadata returns the duration as a millisecond string; if it is missing, Long.valueOf
   // throws, and that is outside the try below.
   mVideoDuration = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
    try {
      retriever.release();
    } catch (Exception e) {
      e.printStackTrace();
    }
    ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
    // The player is sized to the screen height minus 105 px; for example, 1920 gives 1815.
    lp.height = mHeight-105;
    mVideoView.setLayoutParams(lp);
  }

  public void getCoverImage(boolean select){
    if(select){
      int currentTime = mVideoView.getCurrentPosition();
      // A position past the known duration is pulled back to 100 ms before the end; for example,
      // duration 10000 and position 10020 give 9900.
      if(currentTime>mVideoDuration){
        currentTime = (int)mVideoDuration-100;
      }
      Bitmap b =  ZenveLorUtils.getFrameAtTime(mVideoPath,currentTime, mWidth, mHeight);
      saveImage(b);
    }
  }
  public void saveImage(Bitmap bmp){
        if(bmp != null){
          String SAVE_PIC_PATH  =  Environment.getExternalStorageDirectory() + "/videoCover/";
            File appDir = new File(SAVE_PIC_PATH);
            if (!appDir.exists()) {
          appDir.mkdirs();
        }
          // The file is named by the current epoch milliseconds, so two saves in the same
          // millisecond share one name.
          String fileName = new Date().getTime() + "-cover.png";
          File file = new File(SAVE_PIC_PATH, fileName);
          try {
            FileOutputStream out = new FileOutputStream(file);
              bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            // The event is sent only after the PNG is flushed and closed, so the reported
            // imagePath points at a complete file.
            WritableMap event = Arguments.createMap();
            event.putString("imagePath", SAVE_PIC_PATH + fileName);
            Log.v("rnPreview", fileName);
            rctEventEmitter.receiveEvent(getId(),Events.EVENTS_SELECT_COMPLETE.toString(),event);

          } catch (Exception e) {
            e.printStackTrace();
          }
        }
  };

  public void getVideoImages(final String videoPath, final int count, final long videoDuration) {
    if (TextUtils.isEmpty(videoPath)) {

    }
    ThreadPoolHelper.getThreadPool().execute(new Runnable() {
      @Override
      public void run() {
        try {
          // A null list or any extraction failure is caught and only printed, so in that case the
          // slider is never built and the tips text stays visible.
          final List<Bitmap> list = RangeSliderHelp.getVideoFrames(videoPath, count, videoDuration);
          String path = videoPath;
          Log.v("rnPreview", Integer.toString(list.size()));
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              initRangeSlider(list);
              CoverView.this.requestLayout();
            }
          });
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  private void initRangeSlider(List<Bitmap> bitmaps) {
    Log.v("rnPreview", "initRangeSlider");
    // The slider is built only once; later calls with new bitmaps are ignored while
    // mRangeSliderManager exists.
    if (mRangeSliderManager == null) {
      if(bitmaps!=null){
        tips.setVisibility(View.GONE);
      }
      RangeSliderConfig rangeSliderConfig = new RangeSliderConfig();
      rangeSliderConfig.setVideoDuration(mVideoDuration);
      rangeSliderConfig.setBitmaps(bitmaps);
      rangeSliderConfig.setOnDurationChangeListener(mOnDurationChangeListener);
      rangeSliderConfig.setVideoProgressView(mVideoProgressView);
      rangeSliderConfig.setEditType(2);
      rangeSliderConfig.setVideoPath(mVideoPath);
      mRangeSliderManager = new RangeSliderManager();
      mRangeSliderManager.init(getContext(), rangeSliderConfig);
    }
  }
  public void selectCover(long startTime){
    if(mVideoView!=null){
      // The position is cast to int before seeking; the OnSeekCompleteListener then pauses on the
      // target frame.
      mVideoView.seekTo((int)startTime);
    }

  }

  @Override
  public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The cache listener is registered again on reattach, but only once a path has been set by
    // setInitPath.
    if (mVideoPath != null) {
      App.getProxy(getContext()).registerCacheListener(this, mVideoPath);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (mVideoPath != null) {
      App.getProxy(getContext()).unregisterCacheListener(this);
    }
  }
  private String proxyUrl;

  /**
   * Forces an immediate measure and layout at the view's current bounds, so children changed after
   * the first layout pass, such as the slider, get sized and positioned.
   */
  private final Runnable measureAndLayout = new Runnable() {
    @Override
    public void run() {
      measure(
        MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
      layout(getLeft(), getTop(), getRight(), getBottom());
    }
  };

  @Override
  public void requestLayout() {
    super.requestLayout();
    // Runs the standard request and also posts the manual pass, so the layout happens on the next
    // loop turn even if no parent pass follows.
    post(measureAndLayout);
  }
}
